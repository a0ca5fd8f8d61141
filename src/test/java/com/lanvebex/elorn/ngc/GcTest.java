/*
 * Checks the drawing-context layer. GcBounds gathers the transformed, clipped extent of fills and
 * strokes, and TextDrawer places paragraph lines. It also checks where PathBuilder shapes land,
 * that CompositeGc forwards calls, that Html5GeneratorGc writes canvas script, and how CSS
 * colours, units and font sizes are parsed. The scene method is one fixed call sequence shared by
 * the composite and HTML5 checks.
 */
package com.lanvebex.elorn.ngc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.lanvebex.elorn.ngc.impl.TextGc;
import com.lanvebex.elorn.ngc.style.Colors;
import com.lanvebex.elorn.ngc.style.CssUnit;
import com.lanvebex.elorn.ngc.style.Fonts;
import com.lanvebex.elorn.ngc.text.TextDrawer;
import com.lanvebex.elorn.ngc.text.TextLine;

public class GcTest {

	/**
	 * One save/restore block holding a path with line, arc and cubic segments, a fill, a bold
	 * stroke and centred text, so any Gc can be fed identical calls.
	 */
	public static void scene(Gc gc) {
		gc.save();
		gc.translate(10, 20);
		gc.beginPath();
		gc.moveTo(0, 0);
		gc.lineTo(10, 0);
		gc.arc(5, 5, 5, 5, 0, (float) (2 * Math.PI));
		gc.cubicTo(1, 2, 3, 4, 5, 6);
		gc.closePath();
		gc.fill(0xff0000);
		gc.stroke(0x00ff00, StrokeAttrs.SQUARE_BOLD);
		gc.text("Hi", 1, 2, 0x0000ff, Gc.H_ALIGN_CENTER, Gc.V_ALIGN_BASELINE, -1, new TextAttrs("Arial", 10));
		gc.restore();
	}

	@Test
	void boundsOfATransformedClippedDrawing() {
		GcBounds gc = new GcBounds(null);
		gc.save();
		gc.translate(10, 20);
		gc.scale(2, 2);
		gc.beginPath();
		gc.rect(0, 0, 10, 10);
		gc.clip();
		gc.beginPath();
		gc.rect(-5, -5, 30, 10);
		gc.fill(0);
		// The rectangle spans x -5..25, y -5..5. The clip keeps x 0..10, y 0..5, and scale 2 plus
		// the (10, 20) move turns that into 10..30, 20..30, read as minX, minY, maxX, maxY.
		assertArrayEquals(new float[] { 10, 20, 30, 30 }, gc.getBounds());
		gc.restore();

		gc.save();
		gc.rotate(Math.PI / 2);
		gc.beginPath();
		gc.rect(0, 0, 10, 5);
		gc.fill(0);
		gc.restore();
		// A quarter turn maps (x, y) to (-y, x), so the 10 x 5 rectangle covers x -5..0, y 0..10.
		// The union with the earlier box is -5, 0, 30, 30, and restore has dropped the clip.
		assertArrayEquals(new float[] { -5, 0, 30, 30 }, gc.getBounds(), 1e-5f);

		gc.beginPath();
		gc.moveTo(40, 40);
		gc.lineTo(50, 40);
		gc.stroke(0, new StrokeAttrs(4, StrokeAttrs.CAP_FLAT, StrokeAttrs.JOIN_MITER));
		// The box grows by half the width of 2 around the line from (40, 40) to (50, 40), to x
		// 38..52 and y 38..42, so the maxima become 52 and 42.
		assertArrayEquals(new float[] { -5, 0, 52, 42 }, gc.getBounds(), 1e-5f);
	}

	@Test
	void centredParagraphRectangle() {
		TextLine wide = line("wide line", 40, 10);
		TextLine narrow = line("x", 10, 10);
		// The widest line, 40, sets the width, 100 ± 20 = 80..120. Two spacings plus one 10-high
		// line give a height of 50, so 25..75; the empty line still takes its slot.
		float[] rect = TextDrawer.getParagraphRectangle(new TextAttrs("Arial", 10), Arrays.asList(wide, line("", 0, 10), narrow), 100, 50, -1, 20);
		// three lines 20 apart centred on (100, 50): the first line's top at 50 - 20 - 5
		assertArrayEquals(new float[] { 80, 25, 120, 75 }, rect);

		StringBuilder trace = new StringBuilder();
		// The last line, 10 high, ends at 50 and is traced at y 40; the first is one spacing of 20
		// higher, at 20. Left alignment keeps x at 100.
		TextDrawer.drawParagraph(new TextGc(trace), new TextAttrs("Arial", 10), 0, Arrays.asList(wide, narrow), 100, 50, 3, 20);
		// code 3 is bottom left: the last line's bottom at y
		assertTrue(trace.toString().startsWith("text str: 'wide line', x: 100.0, y: 20.0"), trace.toString());
		assertTrue(trace.toString().contains("text str: 'x', x: 100.0, y: 40.0"), trace.toString());
	}

	/**
	 * Builds a TextLine with only the fields these layouts are given.
	 */
	static TextLine line(String text, float width, float height) {
		TextLine line = new TextLine();
		line.text = text;
		line.width = width;
		line.height = height;
		return line;
	}

	@Test
	void pathBuilderShapesReachTheirBounds() {
		GcBounds gc = new GcBounds(null);
		gc.beginPath();
		PathBuilder.roundedRectangle(gc, 10, 20, 100, 50, 8, 8);
		gc.fill(0);
		PathBuilder.ellipse(gc, -20, 0, 10, 30);
		gc.fill(0);
		// The rounded rectangle is x, y, width, height, so it reaches 110, 70; the ellipse at
		// (-20, 0) sets the minimum. No beginPath comes between the shapes, and the bounds are a
		// union either way.
		assertArrayEquals(new float[] { -20, 0, 110, 70 }, gc.getBounds());
	}

	@Test
	void diamondLiesItsHeightAlongTheDirection() {
		GcBounds gc = new GcBounds(null);
		gc.beginPath();
		PathBuilder.diamond(gc, 10, 10, 4, 8, new float[] { 1, 0 });
		gc.fill(0);
		// With direction (1, 0) the diamond's length of 8 runs along x from 2 to the given point
		// at 10. Its width of 4 spans y 8..12.
		assertArrayEquals(new float[] { 2, 8, 10, 12 }, gc.getBounds());
	}

	@Test
	void compositeGcHandsEveryCallToEachTarget() {
		StringBuilder first = new StringBuilder();
		StringBuilder second = new StringBuilder();
		StringBuilder direct = new StringBuilder();
		// Both targets of the composite must log exactly what a lone TextGc logs for the same
		// scene, in the same order.
		scene(new CompositeGc(new TextGc(first), new TextGc(second)));
		scene(new TextGc(direct));
		assertEquals(direct.toString(), first.toString());
		assertEquals(direct.toString(), second.toString());
	}

	@Test
	void html5GeneratorWritesCanvasScript() {
		StringBuilder out = new StringBuilder();
		// The translate is written as a full transform, and the arc with equal radii is written as
		// one canvas arc of radius 5 ending at 2π as a float. The stroke's attributes give
		// lineWidth 3, and baseline alignment becomes "alphabetic".
		scene(new Html5GeneratorGc(out));
		String js = out.toString();
		assertTrue(js.contains("c.save();\nc.transform(1,0,0,1,10,20);\nc.beginPath();\nc.moveTo(0,0);\nc.lineTo(10,0);\n"
				+ "c.arc(5,5,5,0,6.2831855,false);\nc.bezierCurveTo(1,2,3,4,5,6);\nc.closePath();\n"
				+ "c.fillStyle = \"#ff0000\";\nc.fill('nonzero');\nc.lineWidth = 3;"), js);
		assertTrue(js.contains("c.strokeStyle = \"#00ff00\";\nc.stroke();"), js);
		assertTrue(js.contains("c.font = \"10.0pt Arial\";\nc.fillStyle = \"#0000ff\";\nc.textAlign = \"center\";\n"
				+ "c.textBaseline = \"alphabetic\";\nc.fillText(\"Hi\",1,2);\nc.restore();"), js);
	}

	@Test
	void cssColoursUnitsAndFontSizes() {
		// Named, short-hex (each digit doubled), padded long-hex and rgb() forms all parse to
		// 0xRRGGBB; an unknown name or a 2-digit hex gives -1.
		assertEquals(0xff0000, Colors.parseCssColor("red"));
		assertEquals(0xaabbcc, Colors.parseCssColor("#abc"));
		assertEquals(0x123456, Colors.parseCssColor(" #123456 "));
		assertEquals(0x010203, Colors.parseCssColor("rgb(1, 2, 3)"));
		assertEquals(-1, Colors.parseCssColor("nocolor"));
		assertEquals(-1, Colors.parseCssColor("#12"));
		assertEquals("#ff8000", Colors.toCSSColor(0xff8000));

		// Lengths go to px at 96 per inch: 12pt = 12 * 96 / 72 = 16 and 1in = 96. 2em gives 32, so
		// one em counts as 16 px here, and a bare number is taken as px.
		assertEquals(16f, CssUnit.parseValueUnit("12pt", "px"));
		assertEquals(96f, CssUnit.parseValueUnit("1in", "px"));
		assertEquals(32f, CssUnit.parseValueUnit("2em", "px"));
		assertEquals(7f, CssUnit.parseValueUnit("7", "px"));

		// "larger" raises the base of 10 to 12, and 16px is 16 * 72 / 96 = 12pt. The keyword
		// "large" gives 12 whatever the base of 30.
		assertEquals(12f, Fonts.parseFontSize("larger", 10, "pt"));
		assertEquals(12f, Fonts.parseFontSize("16px", 10, "pt"));
		assertEquals(12f, Fonts.parseFontSize("large", 30, "pt"));
		assertEquals("bold 10.0pt Arial", Fonts.cssFontValue(new TextAttrs("Arial", 10, true, false)));
	}
}

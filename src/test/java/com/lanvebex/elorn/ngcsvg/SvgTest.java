/*
 * Covers writing SVG through SvgGc as text and SvgDomGc as a DOM with bounds, reading SVG through
 * SvgReader and SvgRenderer, and the path and transform scanners. Most checks compare substrings
 * of the trace that TextGc records for each call, so the expected strings depend on its exact
 * wording and indentation. scene draws one shared drawing, render runs markup through SvgRenderer
 * into a trace, and parse both reads generated markup and fails if it isn't well-formed XML.
 */
package com.lanvebex.elorn.ngcsvg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.lanvebex.elorn.imagemisc.BaseImageResolver;
import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.GcBounds;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.elorn.ngc.impl.TextGc;
import com.lanvebex.elorn.ngcawt.AwtTextMetric;

class SvgTest {

	/**
	 * A 200 by 100 viewport over a viewBox of 100 by 50, so one user unit spans two viewport
	 * units; the renderer test reads both values back.
	 */
	static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink' width='200' height='100' viewBox='0 0 100 50'>";

	/**
	 * Combines a transform, a clip, a gradient fill, a stroke and text containing '<', which the
	 * writers must escape, all inside one save and restore.
	 */
	static void scene(Gc gc) {
		gc.save();
		gc.translate(10, 20);
		gc.beginPath();
		gc.rect(0, 0, 50, 30);
		gc.clip();
		gc.beginPath();
		gc.rect(-5, -5, 100, 100);
		gc.fillLinearGradient(0xff0000, 0, 0, 0x0000ff, 50, 0);
		gc.stroke(0x00ff00, StrokeAttrs.SQUARE_BOLD);
		gc.text("a < b", 5, 15, 0x000000, Gc.H_ALIGN_LEFT, Gc.V_ALIGN_BASELINE, -1, new TextAttrs("Arial", 10));
		gc.restore();
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Keeps the parser from fetching external DTDs, so parsing needs no network access.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	static String render(String svg) throws Exception {
		StringBuilder trace = new StringBuilder();
		new SvgRenderer(new TextGc(trace)).readAndDisplay(svg);
		return trace.toString();
	}

	@Test
	void svgGcWritesWellFormedSvg() throws Exception {
		StringBuilder out = new StringBuilder();
		SvgGc gc = new SvgGc(out);
		gc.begin("scene", null, new float[] { 0, 0, 100, 100 }, "UTF-8", true);
		scene(gc);
		gc.end();

		Document doc = parse(out.toString());
		assertEquals("svg", doc.getDocumentElement().getLocalName());
		// The single clip call must produce exactly one clipPath element.
		assertEquals(1, doc.getElementsByTagName("clipPath").getLength(), out.toString());
		Element gradient = (Element) doc.getElementsByTagName("linearGradient").item(0);
		assertEquals("50.0", gradient.getAttribute("x2"));
		assertEquals("a < b", doc.getElementsByTagName("text").item(0).getTextContent());
		// The translation may be written either as translate or as an equivalent matrix, so both
		// forms are accepted.
		assertTrue(out.toString().contains("translate(10.0,20.0)") || out.toString().contains("matrix(1.0,0.0,0.0,1.0,10.0,20.0)"), out.toString());
	}

	@Test
	void svgDomGcBuildsTheDrawingWithItsBounds() throws Exception {
		SvgDomGc gc = new SvgDomGc(new BaseImageResolver());
		scene(gc);
		Document doc = gc.getDocument();

		assertEquals(1, doc.getElementsByTagName("linearGradient").getLength());
		assertEquals("a < b", doc.getElementsByTagName("text").item(0).getTextContent());
		// the 100 unit square is clipped to the 50 x 30 rectangle at (10, 20)
		assertArrayEquals(new float[] { 10, 20, 60, 50 }, gc.getBounds(), 0.01f);
		assertEquals("10.0 20.0 50.0 30.0", doc.getDocumentElement().getAttribute("viewBox"));
		parse(gc.toStringContent());
	}

	@Test
	void svgReaderReadsStylesAndUseFromTextAndFromADomNode() throws Exception {
		String svg = SVG + "<style>.red { fill: #ff0000 }</style><defs><rect id='r' width='3' height='4'/></defs>"
				+ "<rect class='red' x='1' y='2' width='3' height='4'/><use xlink:href='#r' x='10' y='20'/></svg>";
		String expected = "rect x: 1.0, y: 2.0, width: 3.0, height: 4.0\n  fill color: #ff0000";
		// A use element becomes a translation by its x and y around a nested block in which the
		// referenced rectangle is drawn at its own position.
		String used = "translate tx: 10.0, ty: 20.0\n  {\n    beginPath\n    rect x: 0.0, y: 0.0, width: 3.0, height: 4.0";

		StringBuilder fromText = new StringBuilder();
		SvgReader reader = new SvgReader(new TextGc(fromText), new BaseImageResolver());
		reader.read(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)));
		assertTrue(fromText.toString().contains(expected), fromText.toString());
		assertTrue(fromText.toString().contains(used), fromText.toString());
		assertArrayEquals(new float[] { 0, 0, 100, 50 }, reader.getViewBox());

		StringBuilder fromDom = new StringBuilder();
		new SvgReader(new TextGc(fromDom), new BaseImageResolver()).read(parse(svg));
		// Reading an already parsed DOM must give the same trace as reading the bytes.
		assertEquals(fromText.toString(), fromDom.toString());
	}

	@Test
	void rendererAppliesStyleSheetsAttributesViewBoxSwitchAndAnchors() throws Exception {
		SvgRenderer renderer = new SvgRenderer(new TextGc(new StringBuilder()));
		// The renderer's bounds come from the viewBox and its viewport width from the width
		// attribute.
		renderer.readAndDisplay(SVG + "<rect width='1' height='1'/></svg>");
		assertArrayEquals(new float[] { 0, 0, 100, 50 }, renderer.getBounds());
		assertEquals(200, renderer.getViewPort().width);

		// The sheet mixes an @import, a class rule, an id rule, a descendant selector and an
		// @media print block; the assertions show that the rectangle at (9, 9) keeps the default
		// black fill, so the print rule's yellow is not applied.
		String out = render(SVG + "<style>@import url(other.css);\n.red { fill: #ff0000 } #blue { fill: blue } g rect { stroke: green }"
				+ " @media print { rect { fill: yellow } }</style>"
				+ "<rect class='red' x='1' y='2' width='3' height='4'/>"
				+ "<g><rect id='blue' x='5' y='6' width='7' height='8' style='stroke-width: 3'/></g>"
				+ "<rect x='9' y='9' width='1' height='1'/>"
				+ "<g fill='#ff00ff'><switch><rect requiredFeatures='x' width='1' height='1'/><rect x='10' y='10' width='5' height='5'/></switch></g>"
				+ "<svg x='20' y='0' width='40' height='20' viewBox='0 0 20 10'><rect width='20' height='10'/></svg>"
				+ "<text x='50' y='40' text-anchor='middle' font-size='10'>Hi</text></svg>");

		assertTrue(out.contains("rect x: 1.0, y: 2.0, width: 3.0, height: 4.0\nfill color: #ff0000"), out);
		// blue and green are CSS colour names, giving #0000ff and #008000; the stroke comes from
		// the descendant rule and its width of 3 from the style attribute.
		assertTrue(out.contains("rect x: 5.0, y: 6.0, width: 7.0, height: 8.0\nfill color: #0000ff, fillRule: 'nonzero'\nstroke color: #008000, lineWidth: 3.0"), out);
		// A rectangle that no rule matches is filled black with the nonzero rule, and the next
		// beginPath follows at once, so it gets no stroke.
		assertTrue(out.contains("rect x: 9.0, y: 9.0, width: 1.0, height: 1.0\nfill color: #000000, fillRule: 'nonzero'\nbeginPath"), out);
		// Inside switch, the child carrying requiredFeatures is skipped and the next one is drawn
		// with the fill inherited from the enclosing g.
		assertTrue(out.contains("rect x: 10.0, y: 10.0, width: 5.0, height: 5.0\nfill color: #ff00ff"), out);
		// A nested svg is clipped to its own rectangle, moved to its x and y, and scaled by 40 /
		// 20 and 20 / 10 to map its viewBox into its size.
		assertTrue(out.contains("rect x: 20.0, y: 0.0, width: 40.0, height: 20.0\n  clip\n  translate tx: 20.0, ty: 0.0\n  scale sx: 2.0, sy: 2.0"), out);

		// The expected x uses the width of "Hi" measured at 7.5, not the font-size of 10;
		// text-anchor middle must be turned into a left-aligned x of 50 minus half that width.
		float width = new AwtTextMetric().getStringWidth(new TextAttrs("Arial", 7.5f), "Hi");
		assertTrue(out.contains("text str: 'Hi', x: " + (50 - width / 2) + ", y: 40.0, color: #000000, halign: H_ALIGN_LEFT"), out);
	}

	@Test
	void malformedStyleAttributeIsReportedAndTheRestIsDrawn() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		String out;
		try {
			System.setErr(new PrintStream(report, true, "UTF-8"));
			// The style value has no ':', which CssParser rejects with a message that starts
			// "Error in" followed by the input name; the rest of the document must still be drawn.
			out = render(SVG + "<rect x='1' y='1' width='2' height='2' fill='red' style='stroke green'/><circle cx='5' cy='5' r='1'/></svg>");
		} finally {
			System.setErr(err);
		}
		assertTrue(report.toString("UTF-8").contains("Error in style"), report.toString("UTF-8"));
		assertTrue(out.contains("rect x: 1.0, y: 1.0, width: 2.0, height: 2.0\nfill color: #ff0000"), out);
		// The circle of radius 1 at (5, 5) starts at its leftmost point, x = 5 - 1.
		assertTrue(out.contains("moveTo x: 4.0, y: 5.0"), out);
	}

	@Test
	void pathScannerTurnsAnArcIntoCurves() throws Exception {
		StringBuilder trace = new StringBuilder();
		// The arc runs from (10, 0) to (20, 0) with radius 5, so it is a half circle around (15,
		// 0) through (15, -5). It comes out as two quarter curves whose control points sit 5 ×
		// 0.5523 ≈ 2.7614 from each end; the last y is a rounding residue rather than exactly 0,
		// and the expected text pins it.
		new PathScanner().interpretPath("M 0 0 L 10 0 A 5 5 0 0 1 20 0 z", new TextGc(trace));
		assertEquals("moveTo x: 0.0, y: 0.0\nlineTo x: 10.0, y: 0.0\n"
				+ "cubicTo cp1x: 10.0, cp1y: -2.7614238, cp2x: 12.238576, cp2y: -5.0, x: 15.0, y: -5.0\n"
				+ "cubicTo cp1x: 17.761423, cp1y: -5.0, cp2x: 20.0, cp2y: -2.7614238, x: 20.0, y: -1.2246468E-15\n"
				+ "closePath\n", trace.toString());
	}

	@Test
	void readerUsesOnlyTheCurrentDocumentsRulesAndAStartAnchor() throws Exception {
		StringBuilder trace = new StringBuilder();
		SvgReader reader = new SvgReader(new TextGc(trace), new BaseImageResolver());
		reader.read(new ByteArrayInputStream((SVG + "<style>.c { fill: #ff0000 }</style><rect class='c' width='1' height='1'/></svg>").getBytes(StandardCharsets.UTF_8)));
		// Clearing the trace leaves only the second document's calls, whose blue rule must win
		// over the red rule read before.
		trace.setLength(0);
		reader.read(new ByteArrayInputStream((SVG + "<style>.c { fill: #0000ff }</style><rect class='c' width='1' height='1'/>"
				+ "<g text-anchor='middle'><text x='50' y='40' text-anchor='start'>Hi</text></g></svg>").getBytes(StandardCharsets.UTF_8)));
		assertTrue(trace.toString().contains("fill color: #0000ff"), trace.toString());
		// The text's own text-anchor of start overrides middle on its g and gives H_ALIGN_LEFT.
		assertTrue(trace.toString().contains("halign: H_ALIGN_LEFT"), trace.toString());
	}

	@Test
	void styleSheetRulesOverridePresentationAttributes() throws Exception {
		// The style sheet's blue replaces the red presentation attribute.
		String out = render(SVG + "<style>rect { fill: blue }</style><rect fill='red' width='1' height='1'/></svg>");
		assertTrue(out.contains("fill color: #0000ff"), out);
	}

	@Test
	void gradientFillAndItsStrokeShowTheOpacityOnce() throws Exception {
		SvgDomGc gc = new SvgDomGc(new BaseImageResolver());
		gc.opacity(0.5f);
		gc.beginPath();
		gc.rect(0, 0, 10, 10);
		gc.fillLinearGradient(0xff0000, 0, 0, 0x0000ff, 10, 0);
		gc.stroke(0x000000, StrokeAttrs.SQUARE_BOLD);
		// The element following the gradient's parent is taken as the drawn path.
		Element path = (Element) gc.getDocument().getElementsByTagName("linearGradient").item(0).getParentNode().getNextSibling();
		assertEquals("0.5", path.getAttribute("opacity"));
		// The 0.5 opacity sits on the path alone and not also on its parent, so it is applied only
		// once.
		assertEquals("", ((Element) path.getParentNode()).getAttribute("opacity"));
	}

	@Test
	void transformScannerComposesTheListInOrder() {
		String list = "translate(10 0) rotate(90 5 5) matrix(2,0,0,2,0,0) skewX(45)";
		// Composed left to right: translate(10 0) with rotate(90 5 5), which is [0 1 -1 0 10 0],
		// gives [0 1 -1 0 20 0]; the matrix doubles that to [0 2 -2 0 20 0]; skewX(45) then adds
		// the first column to the second, giving c = -2 and d = 2.
		float[] expected = { 0, 2, -2, 2, 20, 0 };
		assertArrayEquals(expected, new TransformScanner().interpret(list), 1e-5f);

		GcBounds gc = new GcBounds(null);
		// The overload taking a Gc must leave the same matrix as that Gc's current transform.
		new TransformScanner().interpret(list, gc);
		assertArrayEquals(expected, gc.getCurrentTransform(), 1e-5f);

		// skewY(45) puts tan 45° = 1 into b.
		assertArrayEquals(new float[] { 1, 1, 0, 1, 0, 0 }, new TransformScanner().interpret("skewY(45)"), 1e-5f);
	}

	@Test
	void numbersAfterACloseOrAtTheStartOfAPathAreASyntaxError() throws Exception {
		// The first path has numbers after Z and the third has numbers with no command before
		// them; the second and fourth are valid.
		String svg = SVG + "<path d='M0 0 L10 10 Z 5 5'/><path d='M1 1 L2 2'/><path d='3 3'/><path d='M7 8 L9 9'/></svg>";
		StringBuilder trace = new StringBuilder();
		PrintStream err = System.err;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		try {
			System.setErr(new PrintStream(report, true, "UTF-8"));
			SvgReader reader = new SvgReader(new TextGc(trace), new BaseImageResolver());
			// The read must finish within five seconds, so a parse that stops making progress
			// fails the test rather than hanging.
			assertTimeoutPreemptively(Duration.ofSeconds(5), () -> reader.read(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8))));
		} finally {
			System.setErr(err);
		}
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of error reports: one for each bad path.
		assertEquals(2, report.toString("UTF-8").split("Error in path syntax", -1).length - 1, report.toString("UTF-8"));
		assertFalse(trace.toString().contains("lineTo x: 3.0"), trace.toString());
		assertTrue(trace.toString().contains("moveTo x: 7.0, y: 8.0\n  lineTo x: 9.0, y: 9.0"), trace.toString());
	}

	@Test
	void gradientNestedSvgAndUseDefaultsArePlacedAtZero() throws Exception {
		String out = render(SVG + "<linearGradient id='g'><stop offset='0' stop-color='red'/><stop offset='1' stop-color='blue'/></linearGradient>"
				+ "<rect x='10' y='20' width='30' height='40' fill='url(#g)'/>"
				+ "<svg x='120' y='10' width='50' height='50'><circle cx='10' cy='10' r='5'/></svg></svg>");
		// The gradient has no x1 or x2 and spans the rectangle's box, from x 10 to 10 + 30 = 40 at
		// y 20.
		assertTrue(out.contains("x0: 10.0, y0: 20.0, color1: #0000ff, x1: 40.0, y1: 20.0"), out);
		// The nested svg has no viewBox, so it is only clipped and translated, with no scale.
		assertTrue(out.contains("rect x: 120.0, y: 10.0, width: 50.0, height: 50.0\n  clip\n  translate tx: 120.0, ty: 10.0"), out);

		StringBuilder trace = new StringBuilder();
		new SvgReader(new TextGc(trace), new BaseImageResolver()).read(parse(SVG
				+ "<defs><rect id='r' x='1' width='3' height='4'/></defs><use xlink:href='#r' x='10'/></svg>"));
		// With only x given, the use element translates by y 0, and the referenced rectangle keeps
		// its own x of 1 and a y of 0.
		assertTrue(trace.toString().contains("translate tx: 10.0, ty: 0.0\n  {\n    beginPath\n    rect x: 1.0, y: 0.0"), trace.toString());
	}
}

/*
 * Tests ScrollHandler on a 100 by 100 TestCanvas with 10-unit steps and 300 by 400 content. The
 * scroll offset is read from entries 4 and 5 of the canvas transformation, its x and y
 * translation.
 */
package com.lanvebex.elorn.canvas.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvebex.elorn.canvas.TestCanvas;
import com.lanvebex.elorn.ngc.impl.TextGc;

class ScrollHandlerTest {

	private final TestCanvas canvas = new TestCanvas(100, 100);
	private final ScrollHandler scroll = new ScrollHandler(canvas);

	ScrollHandlerTest() {
		scroll.setVerticalScrollStep(10);
		scroll.setHorizontalScrollStep(10);
		scroll.setDrawBounds(new float[] { 0, 0, 300, 400 });
	}

	@Test
	void scrollsByWholeStepsAndStopsAtTheContentEdge() {
		scroll.scrollVertically(-70);
		assertEquals(-70, canvas.transformation[5]);
		scroll.scrollVertically(-1000);
		float bottom = canvas.transformation[5];
		assertEquals(0, bottom % 10, 0);
		// A 10-unit bar along the bottom leaves 90 device units, so the content's bottom edge at
		// ty + 400 must end at or above 90.
		assertTrue(bottom + 400 <= 90, "the content's bottom reaches the area above the bar");
		scroll.scrollVertically(-70);
		assertEquals(bottom, canvas.transformation[5]);
		scroll.scrollVertically(1000);
		assertEquals(0, canvas.transformation[5], 0);

		scroll.scrollHorizontally(-1000);
		// The vertical bar takes the last 10 of the 100 units, so the 300-wide content ends at 90:
		// 90 - 300 = -210.
		assertEquals(-210, canvas.transformation[4], "the content's right edge at the vertical bar");
		scroll.scrollHorizontally(-70);
		assertEquals(-210, canvas.transformation[4]);
		scroll.scrollHorizontally(75);
		// From -210, a delta of 75 would give -135; the test expects -130, a whole multiple of the
		// step.
		assertEquals(-130, canvas.transformation[4]);
	}

	@Test
	void contentAwayFromTheOriginStartsAtTheAreaEdge() {
		scroll.setDrawBounds(new float[] { 50, 60, 350, 460 });
		assertEquals(-50, canvas.transformation[4]);
		assertEquals(-60, canvas.transformation[5]);
	}

	@Test
	void displayDrawsBothBarsInDeviceCoordinates() {
		assertTrue(canvas.drawCallbacks.contains(scroll));
		canvas.transformation[5] = -100;
		StringBuilder trace = new StringBuilder();
		scroll.display(new TextGc(trace), canvas.getDisplayArea());

		String out = trace.toString();
		// The bars are drawn under the inverse of the canvas translation, cancelling its ty of
		// -100, so they stay fixed on the device. Either sign of zero is accepted for tx.
		assertTrue(out.contains("sy: 1.0, tx: -0.0, ty: 100.0") || out.contains("sy: 1.0, tx: 0.0, ty: 100.0"), out);
		// vertical pane and slider: 90 high track, content 400 with 100 hidden above
		assertTrue(out.contains("rect x: 90.0, y: 0.0, width: 10.0, height: 90.0"), out);
		// 100 of the 400 content units lie above the view, so the slider starts at 90 * 100 / 400
		// = 22.5. Its length is the visible 90 of 400, scaled to the track: 90 * 90 / 400 = 20.25.
		assertTrue(out.contains("rect x: 90.0, y: 22.5, width: 10.0, height: 20.25"), out);
		assertTrue(out.contains("rect x: 0.0, y: 90.0, width: 90.0, height: 10.0"), out);
		// Exactly two shapes use this grey fill.
		assertEquals(2, out.split("fill color: #999999").length - 1);
	}
}

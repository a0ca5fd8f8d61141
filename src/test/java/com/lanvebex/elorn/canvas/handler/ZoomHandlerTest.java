/*
 * Tests ZoomHandler on a 100 by 100 TestCanvas by driving it with synthetic wheel, drag and touch
 * events. Each test advances the animation with frames, then checks getScale and where drawing
 * points land through toDevice. Points that should stay under the pointer or fingers are compared
 * before and after, which checks the zoom's fixed point rather than the raw transformation
 * entries.
 */
package com.lanvebex.elorn.canvas.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvebex.elorn.canvas.TestCanvas;
import com.lanvebex.elorn.event.device.MouseEvent;
import com.lanvebex.elorn.event.device.TouchEvent;
import com.lanvebex.elorn.geometry.Transformation;

class ZoomHandlerTest {

	private final TestCanvas canvas = new TestCanvas(100, 100);
	private final ZoomHandler zoom = new ZoomHandler(canvas);

	@Test
	void wheelZoomsAboutThePointer() {
		int[] events = new int[1];
		// Counts ZoomChangeEvents; the test expects more than one, one per animated frame.
		zoom.getEventSubscriber().addListener(ZoomChangeEvent.Type, e -> events[0]++);
		float[] before = canvas.toDevice(30, 60);

		MouseEvent wheel = canvas.mouse(MouseEvent.MouseWheelType, 30, 60, false, -5);
		// 40 frames of 16 ms give the animation 640 ms to settle before the scale is read.
		canvas.frames(40);

		assertTrue(wheel.isConsumed());
		assertEquals(2f, zoom.getScale(), 1e-4f);
		assertArrayEquals(before, canvas.toDevice(30, 60), 1e-3f);
		// With scale 2 about the fixed point (30,60), drawing point (40,40) lands at 30 + 2 * 10 =
		// 50 and 60 + 2 * (-20) = 20.
		assertArrayEquals(new float[] { 50, 20 }, canvas.toDevice(40, 40), 1e-3f);
		assertTrue(events[0] > 1, "a ZoomChangeEvent for each animated frame");
	}

	@Test
	void wheelDeltasBelowTheFactorLeaveTheScale() {
		canvas.mouse(MouseEvent.MouseWheelType, 30, 60, false, 0);
		// Wheel deltas of 0 and 1 are expected to leave the scale at exactly 1.
		canvas.mouse(MouseEvent.MouseWheelType, 30, 60, false, 1);
		canvas.frames(40);

		assertEquals(1f, zoom.getScale(), 1e-6f);
	}

	@Test
	void dragPans() {
		canvas.mouse(MouseEvent.MouseDownType, 50, 50, false, 0);
		canvas.mouse(MouseEvent.MouseMoveType, 60, 45, false, 0);
		canvas.frames(1);
		canvas.mouse(MouseEvent.MouseUpType, 60, 45, false, 0);
		// This move comes after the mouse up and must not pan any further.
		canvas.mouse(MouseEvent.MouseMoveType, 90, 90, false, 0);
		canvas.frames(1);

		// The drag from (50,50) to (60,45) shifts the view by (10,-5), so drawing point (50,50)
		// now appears at (60,45).
		assertArrayEquals(new float[] { 60, 45 }, canvas.toDevice(50, 50), 1e-4f);
		assertEquals(1f, zoom.getScale(), 1e-6f);
	}

	@Test
	void pinchZoomsAboutTheMiddleOfTheTouches() {
		canvas.touch(TouchEvent.TouchStartType, 40, 50, 60, 50);
		// The touches spread from 20 to 40 apart about their middle (50,50), which doubles the
		// scale about that point.
		canvas.touch(TouchEvent.TouchMoveType, 30, 50, 70, 50);
		canvas.frames(1);
		// a further move at the same screen points, now (40, 50) and (60, 50) in the drawing, keeps the zoom
		canvas.touch(TouchEvent.TouchMoveType, 40, 50, 60, 50);
		canvas.frames(1);

		assertEquals(2f, zoom.getScale(), 1e-4f);
		assertArrayEquals(new float[] { 50, 50 }, canvas.toDevice(50, 50), 1e-4f);
	}

	@Test
	void pinchFollowsTheFingersFromFrameToFrame() {
		TestCanvas wide = new TestCanvas(400, 300);
		ZoomHandler pinch = new ZoomHandler(wide);
		wide.touch(TouchEvent.TouchStartType, 180, 150, 220, 150);
		for (int spread = 80; spread <= 160; spread += 40) {
			float[] fingers = { 200 - spread / 2, 150, 200 + spread / 2, 150 };
			// The handler receives touch positions as given, so device finger positions are mapped
			// back through the current transformation on each frame.
			wide.touch(TouchEvent.TouchMoveType, Transformation.inverseTransform(wide.transformation, fingers, fingers));
			wide.frames(1);
			// From a start 40 apart, spreads of 80, 120 and 160 give scales 2, 3 and 4.
			assertEquals(spread / 40f, pinch.getScale(), 1e-4f);
		}
	}

	@Test
	void focusOnDrawFitsTheDrawBounds() {
		zoom.setDrawBounds(new float[] { 0, 0, 200, 100 });
		zoom.focusOnDraw(false);
		canvas.frames(1);

		// a 20 unit margin on each side: 240 units fill the 100 device units, centred vertically
		assertArrayEquals(new float[] { 100 * 20 / 240f, 50 - 50 * 100 / 240f }, canvas.toDevice(0, 0), 1e-3f);
		assertArrayEquals(new float[] { 100 * 220 / 240f, 50 + 50 * 100 / 240f }, canvas.toDevice(200, 100), 1e-3f);
	}

	@Test
	void zoomCenterOutsideTheDrawBoundsCentresTheProjectedPoint() {
		zoom.setDrawBounds(new float[] { 0, 0, 560, 260 });
		// The centre x 900 lies beyond the 560 right edge, so the test expects the projected point
		// (560,100) at the device middle (50,50).
		zoom.setZoomCenter(2, 900, 100, false);
		canvas.frames(1);

		assertEquals(2f, zoom.getScale(), 1e-4f);
		assertArrayEquals(new float[] { 50, 50 }, canvas.toDevice(560, 100), 1e-3f);
	}
}

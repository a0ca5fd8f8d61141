/*
 * Tests HoverHandler, SelectionHandler and MoveHandler on a diagram of two boxes, a at (10,10) and
 * b at (50,10), on a 200 by 200 TestCanvas. BoxRenderer takes every optional renderer role and
 * records decoration, begin and end calls in calls. handleRenderer hit-tests the selection handle
 * that each box's decoration places at its top left corner. The root element's renderer walks the
 * boxes in list order, so later boxes come later in hits and are the topmost. Tests post mouse or
 * touch events, then check selections, decoration layers, the canvas cursor, box coordinates and
 * the recorded calls.
 */
package com.lanvebex.elorn.diagram.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvebex.elorn.canvas.TestCanvas;
import com.lanvebex.elorn.canvas.handler.ZoomHandler;
import com.lanvebex.elorn.diagram.CursorChangerRenderer;
import com.lanvebex.elorn.diagram.DecoratingRenderer;
import com.lanvebex.elorn.diagram.Element;
import com.lanvebex.elorn.diagram.MovingRenderer;
import com.lanvebex.elorn.diagram.Renderer;
import com.lanvebex.elorn.diagram.SelectingRenderer;
import com.lanvebex.elorn.event.device.MouseEvent;
import com.lanvebex.elorn.event.device.TouchEvent;
import com.lanvebex.elorn.geometry.Transformation;

class DiagramHandlersTest {

	/** A box of a diagram: the model object. */
	static class Box {
		/**
		 * Each box is 20 by 20, so a covers 10..30 and b covers 50..70 horizontally.
		 */
		float x, y, w = 20, h = 20;
		boolean locked;

		Box(float x, float y) {
			this.x = x;
			this.y = y;
		}

		/**
		 * Inclusive overlap test against the detection rectangle r, so a rectangle touching an
		 * edge still hits.
		 */
		boolean contains(float[] r) {
			return r[2] >= x && r[0] <= x + w && r[3] >= y && r[1] <= y + h;
		}
	}

	/** The selection handle of a box, drawn as a decoration at its top left corner. */
	static class Handle {
		final Box box;

		Handle(Box box) {
			this.box = box;
		}

		@Override
		public boolean equals(Object o) {
			// Handles are equal when they belong to the same box, so a handle built afresh during
			// hover or selection equals one the test builds.
			return o instanceof Handle && ((Handle) o).box == box;
		}

		@Override
		public int hashCode() {
			return box.hashCode();
		}
	}

	final List<String> calls = new ArrayList<>();

	final SelectingRenderer<Handle> handleRenderer = new SelectingRenderer<Handle>() {
		@Override
		public void hitTesting(Handle handle, int mode, float[] point, float[] rect, List<Element<?>> hits) {
			// Hits within 2 units of the box's top left corner, so the point (51,11) hits b's
			// handle.
			if (rect[2] >= handle.box.x - 2 && rect[0] <= handle.box.x + 2 && rect[3] >= handle.box.y - 2 && rect[1] <= handle.box.y + 2)
				hits.add(new Element<>(handle, this));
		}

		@Override
		public void computeBounds(Handle handle, float[] bounds) {
		}

		@Override
		public boolean select(Handle handle, float x, float y) {
			calls.add("handle " + x + "," + y);
			// Returning true takes the click; the test then checks that the selection keeps its
			// single element.
			return true;
		}
	};

	class BoxRenderer implements DecoratingRenderer<Box>, MovingRenderer<Box>, CursorChangerRenderer<Box> {
		@Override
		public void hitTesting(Box box, int mode, float[] point, float[] rect, List<Element<?>> hits) {
			if (box.contains(rect))
				hits.add(new Element<>(box, this));
		}

		@Override
		public void computeBounds(Box box, float[] bounds) {
		}

		@Override
		public void getDecorations(Box box, int mode, List<Element<?>> out) {
			calls.add("decorations " + mode);
			// A new Element is built on each call. Element equality on model object and renderer
			// lets the test compare it with one it builds itself.
			out.add(new Element<>(new Handle(box), handleRenderer));
		}

		@Override
		public int getCursor(Box box, float[] point) {
			// The same cursor id 5 for any point on a box.
			return 5;
		}

		@Override
		public float[] beginMove(Box box, boolean primary) {
			calls.add("begin " + primary);
			// A locked box refuses the move by returning null. Otherwise the anchor is the box's
			// origin, which move then sets.
			return box.locked ? null : new float[] { box.x, box.y };
		}

		@Override
		public void move(Box box, float x, float y, boolean primary) {
			// Sets the box's origin to the anchor position that the handler passes in.
			box.x = x;
			box.y = y;
		}

		@Override
		public void endMove(Box box, boolean primary) {
			calls.add("end " + primary);
		}
	}

	final BoxRenderer boxRenderer = new BoxRenderer();
	final Box a = new Box(10, 10);
	final Box b = new Box(50, 10);
	/** The diagram: boxes in ascending z-order, each hit built afresh. */
	final Element<List<Box>> root = new Element<>(Arrays.asList(a, b), new Renderer<List<Box>>() {
		@Override
		public void hitTesting(List<Box> boxes, int mode, float[] point, float[] rect, List<Element<?>> hits) {
			// Boxes are walked in list order, so b's hit is appended after a's and is the topmost.
			for (Box box : boxes)
				boxRenderer.hitTesting(box, mode, point, rect, hits);
		}

		@Override
		public void computeBounds(List<Box> boxes, float[] bounds) {
		}
	});
	final TestCanvas canvas = new TestCanvas(200, 200);

	@Test
	void hoverDecoratesAndSetsTheCursor() {
		HoverHandler hover = new HoverHandler();
		hover.setRoot(root);
		hover.initCanvas(canvas);

		canvas.mouse(MouseEvent.MouseMoveType, 15, 15, false, 0);
		// Hovering over a at (15,15) gives a's single handle decoration, requested in mode 1, the
		// hovering mode.
		assertEquals(Collections.singletonList(new Element<>(new Handle(a), handleRenderer)), hover.getDecorationLayer());
		assertEquals(Collections.singletonList("decorations 1"), calls);
		assertEquals(5, canvas.cursor);

		canvas.mouse(MouseEvent.MouseMoveType, 100, 100, false, 0);
		assertTrue(hover.getDecorationLayer().isEmpty());
		// Over empty space the decorations are cleared and the cursor is set to 0.
		assertEquals(0, canvas.cursor);

		// a layer above the root: its element's cursor wins over the root's
		hover.addLayer(Collections.singletonList(new Element<>(new Box(10, 10), new BoxRenderer() {
			@Override
			public int getCursor(Box box, float[] point) {
				return 7;
			}
		})));
		canvas.mouse(MouseEvent.MouseMoveType, 15, 15, false, 0);
		assertEquals(7, canvas.cursor);
	}

	@Test
	void clicksSelectToggleAndReachSelectingRenderers() {
		SelectionHandler selection = new SelectionHandler();
		selection.setRoot(root);
		selection.initCanvas(canvas);

		// The press on a is consumed and selects a, requesting decorations in mode 0, the
		// selection mode.
		assertTrue(canvas.mouse(MouseEvent.MouseDownType, 15, 15, false, 0).isConsumed());
		assertEquals(Collections.singletonList(new Element<>(a, boxRenderer)), selection.getSelection());
		assertEquals(Collections.singletonList("decorations 0"), calls);
		assertTrue(selection.isSelected(a, boxRenderer));

		// Shift-click on b adds it and makes it primary. The later shift-click at (25,25), inside
		// a's 10..30 span, removes a again.
		canvas.mouse(MouseEvent.MouseDownType, 55, 15, true, 0);
		assertEquals(2, selection.getSelection().size());
		assertSame(b, selection.getPrimarySelection().modelObject);
		canvas.mouse(MouseEvent.MouseDownType, 25, 25, true, 0);
		assertEquals(Collections.singletonList(new Element<>(b, boxRenderer)), selection.getSelection());

		// the handle at b's corner lies over b: the decoration takes the click
		canvas.mouse(MouseEvent.MouseDownType, 51, 11, false, 0);
		// The point (51,11) lies in both b and its handle. The handle decoration takes the click
		// and receives the drawing coordinates.
		assertEquals("handle 51.0,11.0", calls.get(calls.size() - 1));
		assertEquals(1, selection.getSelection().size());

		MouseEvent empty = canvas.mouse(MouseEvent.MouseDownType, 150, 150, false, 0);
		assertTrue(selection.getSelection().isEmpty());
		// A click on empty space clears the selection but leaves the event unconsumed.
		assertFalse(empty.isConsumed());
		assertNull(selection.getPrimarySelection());

		calls.clear();
		selection.setSelection(Arrays.asList(new Element<>(a, boxRenderer), new Element<>(b, boxRenderer)));
		assertEquals(2, selection.getDecorationLayer().size());
		// Setting the selection directly requests decorations once per element.
		assertEquals(Arrays.asList("decorations 0", "decorations 0"), calls);
	}

	@Test
	void dragMovesTheSelectionKeepingTheGrabOffset() {
		SelectionHandler selection = new SelectionHandler();
		selection.setRoot(root);
		// the move handler listens first, the selection handler then takes the press
		MoveHandler move = new MoveHandler(selection);
		move.initCanvas(canvas);
		selection.initCanvas(canvas);
		// Only b is selected at first, yet the press on a at (15,15) makes a the one that moves
		// while b stays in place.
		selection.setSelection(Collections.singletonList(new Element<>(b, boxRenderer)));

		canvas.mouse(MouseEvent.MouseDownType, 15, 15, false, 0);
		canvas.mouse(MouseEvent.MouseMoveType, 20, 18, false, 0);
		canvas.mouse(MouseEvent.MouseMoveType, 35, 25, false, 0);
		canvas.mouse(MouseEvent.MouseUpType, 40, 30, false, 0);

		// The press at (15,15) grabs a 5,5 from its origin (10,10), so the release at (40,30)
		// leaves the origin at (35,25).
		assertEquals(35, a.x);
		assertEquals(25, a.y);
		assertEquals(50, b.x, "only the selection moves");
		assertTrue(calls.containsAll(Arrays.asList("begin true", "end true")), calls.toString());

		// A locked box returns null from beginMove, so the drag moves nothing and endMove is not
		// called.
		a.locked = true;
		calls.clear();
		canvas.mouse(MouseEvent.MouseDownType, 40, 30, false, 0);
		canvas.mouse(MouseEvent.MouseMoveType, 80, 80, false, 0);
		canvas.mouse(MouseEvent.MouseUpType, 80, 80, false, 0);
		assertEquals(35, a.x);
		// After the decoration request, the next recorded call is the begin for the primary box a.
		assertEquals(Collections.singletonList("begin true"), calls.subList(1, 2));
		assertFalse(calls.contains("end true"));
	}

	@Test
	void touchDragOnASelectedElementMovesItAndNotTheView() {
		ZoomHandler zoom = new ZoomHandler(canvas);
		SelectionHandler selection = new SelectionHandler();
		selection.setRoot(root);
		MoveHandler move = new MoveHandler(selection);
		move.initCanvas(canvas);
		selection.initCanvas(canvas);

		canvas.touch(TouchEvent.TouchStartType, 15, 15);
		// One finger moving from (15,15) to (25,30), a shift of (10,15), moves a from (10,10) to
		// (20,25).
		canvas.touch(TouchEvent.TouchMoveType, 25, 30);
		canvas.frames(1);
		canvas.touch(TouchEvent.TouchEndType, 25, 30);
		canvas.frames(1);

		assertEquals(20, a.x);
		assertEquals(25, a.y);
		// The view transformation stays the identity and the zoom scale stays 1 after the drag.
		assertArrayEquals(Transformation.createIdentity(), canvas.getTransformation());
		assertEquals(1f, zoom.getScale());
	}
}

/*
 * Test implementation of Canvas that records what handlers ask of it instead of drawing. It keeps
 * a public transformation array that handlers replace through setTransformation and tests read or
 * write directly. It also counts invalidations, stores the last cursor and the registered draw and
 * animation callbacks, and routes synthetic mouse and touch events through a
 * DefaultEventDispatcher. Tests post events with mouse or touch, advance animations with frames,
 * and then check where drawing points land on the device with toDevice.
 */
package com.lanvebex.elorn.canvas;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.elorn.event.DefaultEventDispatcher;
import com.lanvebex.elorn.event.EventSubscriber;
import com.lanvebex.elorn.event.EventType;
import com.lanvebex.elorn.event.device.MouseEvent;
import com.lanvebex.elorn.event.device.Touch;
import com.lanvebex.elorn.event.device.TouchEvent;
import com.lanvebex.elorn.geometry.Transformation;

/**
 * A canvas as an embedding program implements it, for the tests: a live transformation array, a
 * device area and the matching display area in drawing coordinates, a DefaultEventDispatcher.
 */
public class TestCanvas implements Canvas {
	/**
	 * getTransformation returns this array itself, not a copy. A handler that edits the returned
	 * array changes the canvas, and tests may set entries such as transformation[5] directly.
	 */
	public float[] transformation = Transformation.createIdentity();
	/**
	 * Device coordinates {0,0,width,height}, which getDisplayArea maps back through the inverse
	 * transformation.
	 */
	public final float[] deviceArea;
	public final DefaultEventDispatcher dispatcher = new DefaultEventDispatcher();
	public final List<AnimationDrawCallback> animations = new ArrayList<>();
	public final List<DisplayElement> drawCallbacks = new ArrayList<>();
	public int invalidations;
	public int cursor;
	/**
	 * Milliseconds handed to the animation callbacks. It is never reset, so successive frames
	 * calls continue the same clock.
	 */
	private double time;

	public TestCanvas(float width, float height) {
		deviceArea = new float[] { 0, 0, width, height };
	}

	/** Runs the animation callbacks for frames 16 ms apart. */
	public void frames(int count) {
		for (int i = 0; i < count; i++) {
			// The clock advances before each prepare, so the first frame reports 16 ms, not 0;
			// three frames report 16, 32 and 48.
			time += 16;
			for (AnimationDrawCallback a : animations) {
				a.prepare(time);
			}
		}
	}

	/** Where a drawing point appears on the device. */
	public float[] toDevice(float x, float y) {
		// A fresh two-element output array leaves the transformation and the inputs untouched.
		return Transformation.transform(transformation, new float[] { x, y }, new float[2]);
	}

	public MouseEvent mouse(EventType<MouseEvent> type, float x, float y, boolean shift, float deltaY) {
		TestMouseEvent e = new TestMouseEvent(type, new float[] { x, y }, shift, deltaY);
		// The event is returned so tests can check afterwards whether a listener consumed it.
		dispatcher.postEvent(e);
		return e;
	}

	public TouchEvent touch(EventType<TouchEvent> type, float... xy) {
		Touch[] touches = new Touch[xy.length / 2];
		for (int i = 0; i < touches.length; i++) {
			float[] p = { xy[2 * i], xy[2 * i + 1] };
			// Each touch captures its own pair and hands out a clone, so a listener writing to the
			// returned position cannot move the touch.
			touches[i] = () -> p.clone();
		}
		// The same touches are reported both as current and as changed touches.
		TestTouchEvent e = new TestTouchEvent(type, touches);
		dispatcher.postEvent(e);
		return e;
	}

	@Override
	public float[] getDisplayArea() {
		// The four device values are taken as two corner points. With scale 2 and translation
		// (10,0), the device area 0,0,100,100 becomes -5..45 by 0..50 in drawing units.
		return Transformation.inverseTransform(transformation, deviceArea, new float[4]);
	}

	@Override
	public float[] getDeviceDisplayArea() {
		return deviceArea.clone();
	}

	@Override
	public void invalidate(float[] area) {
		invalidations++;
	}

	@Override
	public void invalidateAll() {
		invalidations++;
	}

	@Override
	public void invalidate(BoundedElement bound) {
		// Bounds go into a scratch array that is then dropped; the element's computeBounds still
		// runs.
		bound.computeBounds(new float[4]);
		invalidations++;
	}

	@Override
	public void invalidate(Iterable<? extends BoundedElement> bounds) {
		for (BoundedElement b : bounds) {
			// Counts one invalidation per element.
			invalidate(b);
		}
	}

	@Override
	public void setTransformation(float[] transformation) {
		this.transformation = transformation;
	}

	@Override
	public float[] getTransformation() {
		return transformation;
	}

	@Override
	public void setBackgroundColor(int color, int opacity) {
	}

	@Override
	public void setCursor(int cursor) {
		this.cursor = cursor;
	}

	@Override
	public void addDrawCallback(DisplayElement element) {
		drawCallbacks.add(element);
	}

	@Override
	public void removeDrawCallback(DisplayElement element) {
		drawCallbacks.remove(element);
	}

	@Override
	public void addAnimationDrawCallback(AnimationDrawCallback element) {
		animations.add(element);
	}

	@Override
	public void removeAnimationDrawCallback(AnimationDrawCallback element) {
		animations.remove(element);
	}

	@Override
	public EventSubscriber getEventSubscriber() {
		return dispatcher;
	}

	static class TestMouseEvent implements MouseEvent {
		final EventType<MouseEvent> type;
		final float[] position;
		final boolean shift;
		final float deltaY;
		boolean consumed;

		TestMouseEvent(EventType<MouseEvent> type, float[] position, boolean shift, float deltaY) {
			this.type = type;
			this.position = position;
			this.shift = shift;
			this.deltaY = deltaY;
		}

		@Override
		public Object getSource() {
			return null;
		}

		@Override
		public EventType<MouseEvent> getType() {
			return type;
		}

		@Override
		public float[] getPosition() {
			// Cloned so that a listener editing the position cannot change what later listeners
			// read.
			return position.clone();
		}

		@Override
		public Button getButton() {
			// Every test mouse event uses the main button, with control and alt never pressed.
			return Button.main;
		}

		@Override
		public boolean isConsumed() {
			return consumed;
		}

		@Override
		public void consume() {
			consumed = true;
		}

		@Override
		public float getDeltaY() {
			return deltaY;
		}

		@Override
		public Object getTarget() {
			return null;
		}

		@Override
		public boolean getShiftKey() {
			return shift;
		}

		@Override
		public boolean getCtrlKey() {
			return false;
		}

		@Override
		public boolean getAltKey() {
			return false;
		}
	}

	static class TestTouchEvent implements TouchEvent {
		final EventType<TouchEvent> type;
		final Touch[] touches;
		boolean consumed;

		TestTouchEvent(EventType<TouchEvent> type, Touch[] touches) {
			this.type = type;
			this.touches = touches;
		}

		@Override
		public Object getSource() {
			return null;
		}

		@Override
		public EventType<TouchEvent> getType() {
			return type;
		}

		@Override
		public Touch[] getTouches() {
			return touches;
		}

		@Override
		public Touch[] getChangedTouches() {
			return touches;
		}

		@Override
		public boolean isConsumed() {
			return consumed;
		}

		@Override
		public void consume() {
			consumed = true;
		}
	}
}

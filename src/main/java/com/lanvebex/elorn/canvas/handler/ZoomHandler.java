package com.lanvebex.elorn.canvas.handler;

import com.lanvebex.elorn.canvas.AnimationDrawCallback;
import com.lanvebex.elorn.canvas.Canvas;
import com.lanvebex.elorn.event.DefaultEventDispatcher;
import com.lanvebex.elorn.event.EventListener;
import com.lanvebex.elorn.event.EventSubscriber;
import com.lanvebex.elorn.event.device.MouseEvent;
import com.lanvebex.elorn.event.device.Touch;
import com.lanvebex.elorn.event.device.TouchEvent;
import com.lanvebex.elorn.geometry.Geometry;
import com.lanvebex.elorn.geometry.Transformation;
import com.lanvebex.elorn.ngc.Gc;

/**
 * Zoom and pan service for a {@link Canvas}. It registers itself as animation draw callback of the canvas and listens
 * to the mouse and touch events of the canvas. Listeners added through {@link #getEventSubscriber()} are notified
 * with a {@link ZoomChangeEvent} whenever the zoom window changes.
 *
 * <pre>
 *     ZoomHandler handler = new ZoomHandler(canvas, 0.5f, 10.f)
 * </pre>
 *
 */
public class ZoomHandler implements AnimationDrawCallback {
    protected Canvas canvas;
    /**
     * Zoom window before any zoom occurs when world coordinates are between 0 and 100.
     */
    public static float[] ORIGINAL_WINDOW = new float[] {0f, 0f, 100f, 100f};

    /**
     * Zoom window at current time, moves step by step towards expectedWindow.
     */
    protected float[] window = Geometry.copyPoints(ORIGINAL_WINDOW);

    /**
     * Cache which avoid allocating new float[].
     */
    protected float[] transitionalWindow = new float[4];

    /**
     * Zoom window after animation duration, set by user's actions.
     **/
    protected float[] expectedWindow = Geometry.copyPoints(ORIGINAL_WINDOW);

    /**
     * Copy of expectedWindow taken when a move starts.
     */
    protected float[] windowCapture;

    /**
     * Zoom factor when mouse is used.
     **/
    protected float mouseZoomFactor = 0.4f;

    /**
     * In ms, How long does the transition between 2 zoom position takes.
     **/
    protected double animationDuration = 300;

    /**
     * In ms, How long since last animationDuration triggering.
     **/
    protected double currentAnimationDuration = animationDuration + 1.0;

    /**
     * In ms, previous time stamp
     **/
    protected double previousTimeStamp;

    /**
     * Mouse position at the beginning of a move, null when no move occurs.
     **/
    protected float[] startMove;

    /**
     * Center of the latest zoom operation
     **/
    protected float[] zoomCenter = new float[] {0f, 0f};

    /**
     * Dispatches the zoom change events
     **/
    protected DefaultEventDispatcher eventDispatcher = new DefaultEventDispatcher();

    /**
     * bounding rectangle of the object to be displayed in this canvas. Useful to fit the draw to the all displayable
     * area
     */
    protected float[] drawBounds;

    /**
     * min scale relative to the fit scale. Used to avoid the zoom change to small or too large
     **/
    protected float relativeMinScale = 0.1f;
    /**
     * max scale relative to the fit scale. Used to avoid the zoom change to small or too large
     **/
    protected float relativeMaxScale = 1000.f;

    /**
     * Scale before the latest window update
     */
    protected float previousScale = 1.f;

    /**
     * When true, mouse events already consumed elsewhere are still handled, including the wheel
     * and not only translation.
     */
    protected boolean translationEvenIfMouseIsConsumed = false;

    /**
     * Min and max are multiples of getFitScale(). Only focusOnPoint checks them.
     */
    public ZoomHandler(Canvas canvas, float relativeMinScale, float relativeMaxScale) {
        this(canvas);
        this.relativeMinScale = relativeMinScale;
        this.relativeMaxScale = relativeMaxScale;
    }

    public ZoomHandler(Canvas canvas) {
        initCanvas(canvas);
    }

    public void setTranslationEvenIfMouseIsConsumed(boolean translationEvenIfMouseIsConsumed) {
        this.translationEvenIfMouseIsConsumed = translationEvenIfMouseIsConsumed;
    }

    public void initCanvas(final Canvas canvas) {
        this.canvas = canvas;
        canvas.addAnimationDrawCallback(this);
        EventListener<MouseEvent> mouseListener = new EventListener<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) throws Exception {
                handleMouse(mouseEvent);
            }
        };
        EventListener<TouchEvent> touchListener = new EventListener<TouchEvent>() {
            @Override
            public void handle(TouchEvent touchEvent) throws Exception {
                handlePointer(touchEvent);
            }
        };
        canvas.getEventSubscriber().addListener(MouseEvent.Type, mouseListener);
        canvas.getEventSubscriber().addListener(TouchEvent.Type, touchListener);
        // Until setDrawBounds is called, wheel and pinch centers are clamped to the device display
        // area.
        drawBounds = canvas.getDeviceDisplayArea();

    }

    public EventSubscriber getEventSubscriber() {
        return this.eventDispatcher;
    }

    @Override
    public void prepare(double timeStamp) {

        // Animation state: values up to animationDuration mean an animation is running, and
        // animationDuration + 1 means idle. Handlers set 0 to start the damped animation, or
        // exactly animationDuration so that the next frame takes the snap branch and jumps
        // straight to expectedWindow.
        if (currentAnimationDuration <= animationDuration) {
            // This branch is reached once the elapsed time has been clamped to animationDuration,
            // or when a handler set exactly that value. The window then snaps to expectedWindow
            // and the animation stops.
            if (currentAnimationDuration > animationDuration - 1.0) {// remove the empty
                                                                     // transitions
                currentAnimationDuration = animationDuration + 1.0;
                transitionalWindow = Geometry.copyPoints(this.expectedWindow);
            } else {
                currentAnimationDuration += timeStamp - previousTimeStamp;
                if (currentAnimationDuration > animationDuration) {
                    currentAnimationDuration = animationDuration;
                }

                // fraction of the remaining distance covered at each step
                float dampingFactor = 0.3f;

                // Each frame covers 30% of the remaining distance. For example, going from 0
                // toward 50 gives 15, then 25.5, then 32.85, and the final snap closes the gap.
                transitionalWindow[0] = this.window[0] + (this.expectedWindow[0] - window[0]) * dampingFactor;
                transitionalWindow[1] = this.window[1] + (this.expectedWindow[1] - window[1]) * dampingFactor;
                transitionalWindow[2] = this.window[2] + (this.expectedWindow[2] - window[2]) * dampingFactor;
                transitionalWindow[3] = this.window[3] + (this.expectedWindow[3] - window[3]) * dampingFactor;
            }
            // all point in [cornerLowX, cornerLowY, cornerMaxX, cornerMaxY]
            previousScale = getScale();
            // vn is built from the old and new windows and composed onto the canvas
            // transformation. The transformation therefore accumulates every window change since
            // the last reset, so window and the canvas transformation must be reset together, as
            // setZoomCenter does.
            float[] vn = Transformation.create(transitionalWindow, window);

            float[] view = canvas.getTransformation();

            // apply the window change to the canvas transformation
            Transformation.compose(view, vn, view);
            canvas.invalidateAll(); // repaint all
            // window is replaced only after vn is built, because vn needs the old window.
            window = Geometry.copyPoints(transitionalWindow);

            try {
                // An event is posted on every animated frame. Listener exceptions are printed so
                // that one failing listener does not stop the animation.
                eventDispatcher.postEvent(new ZoomChangeEvent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This is updated on idle frames too, so the first step of a new animation measures one
        // frame gap rather than the whole idle time.
        previousTimeStamp = timeStamp;
    }

    @Override
    public void draw(Gc graphicContext, double timeStamp) {}

    // ====================================================================//
    // HANDLER //
    // ====================================================================//
    // pinch operation
    protected float originalDistanceSquared;

    protected void handlePointer(TouchEvent e) {
        if (!translationEvenIfMouseIsConsumed && e.isConsumed()) {
            return;
        }
        e.consume();

        Touch[] touches = e.getTouches();

        float[] dt;// vector of translation given by the touch screen.
        if (touches.length == 1) {
            if (e.getType() == TouchEvent.TouchStartType) {// pressing down
                startMove = e.getTouches()[0].getPosition();

                Transformation.transform(canvas.getTransformation(), startMove, startMove);
                // During the drag, offsets are applied relative to this copy, not to the live
                // expectedWindow.
                windowCapture = Geometry.copyPoints(expectedWindow);
            } else if (e.getType() == TouchEvent.TouchEndType) {// released
                // Clearing the pan start means later moves do nothing until a new press.
                startMove = null;
            } else if (e.getType() == TouchEvent.TouchMoveType && startMove != null) {// while
                                                                                      // touching
                float[] view = canvas.getTransformation();
                float[] mousePosition = e.getTouches()[0].getPosition();
                Transformation.transform(view, mousePosition, mousePosition);
                // dt is the pointer offset since the press, converted back to window units. Adding
                // it to windowCapture rather than to the live window keeps successive move events
                // from accumulating.
                dt = new float[] {startMove[0] - mousePosition[0], startMove[1] - mousePosition[1]};
                Transformation.vectorInverseTransform(view, dt, dt);
                // Adding the same offset to both corners moves the window without resizing it, so
                // the scale is unchanged.
                expectedWindow[0] = windowCapture[0] + dt[0];
                expectedWindow[1] = windowCapture[1] + dt[1];
                expectedWindow[2] = windowCapture[2] + dt[0];
                expectedWindow[3] = windowCapture[3] + dt[1];
                // Setting animationDuration makes the next prepare jump straight to
                // expectedWindow, so the content follows the finger without lag.
                currentAnimationDuration = animationDuration;
            }
        } else if (touches.length > 1) {
            float[] point0 = touches[0].getPosition();
            float[] point1 = touches[1].getPosition();
            // The spreads are measured on the device, so that a spread keeps its meaning after
            // the view has changed.
            float[] view = canvas.getTransformation();
            float[] devicePoint0 = Transformation.transform(view, point0, new float[2]);
            float[] devicePoint1 = Transformation.transform(view, point1, new float[2]);
            e.consume();
            if (e.getType() == TouchEvent.TouchStartType) {
                // init
                zoomCenter[0] = (point0[0] + point1[0]) / 2;
                zoomCenter[1] = (point0[1] + point1[1]) / 2;
                originalDistanceSquared = Geometry.distanceSquared(devicePoint0, devicePoint1);
                windowCapture = Geometry.copyPoints(expectedWindow);
            } else if (e.getType() == TouchEvent.TouchEndType) {
                // A two-finger end also clears any pending single-finger pan.
                startMove = null;
            } else if (e.getType() == TouchEvent.TouchMoveType) {
                float distSquared = Geometry.distanceSquared(devicePoint0, devicePoint1);
                // Spreading the fingers to twice the starting distance gives 0.5, which halves the
                // window around zoomCenter and zooms in 2x.
                float scale = ((float) Math.sqrt(originalDistanceSquared / distSquared));

                float[] matrix = Transformation.createIdentity();
                // This is problematic since dragging will cause a wrong zoom point.
                if (drawBounds != null && !Geometry.rectangleContainsPoint(drawBounds, zoomCenter)) {
                    Geometry.projectPointOnRectangle(zoomCenter, drawBounds); // zoom center is updated
                }
                // Translate, scale, then translate back: this scales about zoomCenter. Changing
                // the order would scale about the origin instead.
                Transformation.composeTranslation(matrix, zoomCenter[0], zoomCenter[1], matrix);
                Transformation.composeScale(matrix, scale, scale, matrix);
                Transformation.composeTranslation(matrix, -zoomCenter[0], -zoomCenter[1], matrix);
                // The four window values are transformed as two corner points, from the window at
                // the start of the pinch so that successive moves do not compound.
                Transformation.transform(matrix, windowCapture, expectedWindow);

                currentAnimationDuration = animationDuration;
            }
        }
    }

    public void handleMouse(MouseEvent e) {
        if (!translationEvenIfMouseIsConsumed && e.isConsumed()) {
            // if mouse event has already been consumed we do not process it. It doesnt matter if it is wheel or button
            return;
        }
        if (e.getType() == MouseEvent.MouseWheelType) // wheel event...zoom
        {
            e.consume();
            float deltaScroll = e.getDeltaY();// scrolling step

            // For example, deltaY 5 gives 2, which doubles the window around the cursor and zooms
            // out. deltaY -5 gives 0.5 and zooms in. A scale below 1 would reverse the direction,
            // so small deltas (and 0) leave the window as it is.
            float zoomScale = Math.max(1, this.mouseZoomFactor * Math.abs(deltaScroll));

            if (deltaScroll < 0) {
                zoomScale = 1 / zoomScale;
            }

            float[] matrix = Transformation.createIdentity();
            float[] position = e.getPosition();

            // This is problematic since dragging will cause a wrong zoom point.
            if (drawBounds != null && !Geometry.rectangleContainsPoint(drawBounds, position)) {
                Geometry.projectPointOnRectangle(position, drawBounds);
            }
            zoomCenter[0] = position[0];
            zoomCenter[1] = position[1];
            Transformation.composeTranslation(matrix, position[0], position[1], matrix);
            Transformation.composeScale(matrix, zoomScale, zoomScale, matrix);
            Transformation.composeTranslation(matrix, -position[0], -position[1], matrix);
            Transformation.transform(matrix, expectedWindow, expectedWindow);

            // Setting 0 starts the damped animation in prepare.
            currentAnimationDuration = 0; // apply changes.

        } else if (e.getType() == MouseEvent.MouseDownType) // mouse pressed callback
        {
            if (e.getButton() == MouseEvent.Button.main) {
                // Only the main button starts a pan. With any other button startMove stays null,
                // so later moves are ignored.
                startMove = e.getPosition();
                Transformation.transform(canvas.getTransformation(), startMove, startMove);
                windowCapture = Geometry.copyPoints(expectedWindow);
                e.consume();
            }
        } else if (e.getType() == MouseEvent.MouseUpType) // when button is released
        {
            if (e.getButton() == MouseEvent.Button.main) {
                startMove = null;
                e.consume();
            }
        } else if (e.getType() == MouseEvent.MouseMoveType && startMove != null) // with button down
        {
            float[] view = canvas.getTransformation();
            float[] mousePosition = e.getPosition();
            Transformation.transform(view, mousePosition, mousePosition);
            // dt is measured from the press point and added to windowCapture, so move events do
            // not compound.
            float[] dt = new float[] {startMove[0] - mousePosition[0], startMove[1] - mousePosition[1]};
            Transformation.vectorInverseTransform(view, dt, dt);
            expectedWindow[0] = windowCapture[0] + dt[0];
            expectedWindow[1] = windowCapture[1] + dt[1];
            expectedWindow[2] = windowCapture[2] + dt[0];
            expectedWindow[3] = windowCapture[3] + dt[1];
            // Setting animationDuration makes the next prepare jump straight to the new window
            // while dragging.
            currentAnimationDuration = animationDuration;
            e.consume();
        }
    }

    /**
     * Returns the center of the latest zoom, set by the latest wheel event, 2-fingers pinch or focus call.
     *
     * @return the latest zoom center.
     */
    public float[] getZoomCenter() {
        // The internal array is returned, and most methods write into it in place.
        return zoomCenter;
    }

    /**
     * @return the scale before the latest window update.
     */
    public float getPreviousScale() {
        return previousScale;
    }

    public float getScale() {
        return (ORIGINAL_WINDOW[2] - ORIGINAL_WINDOW[0]) / (window[2] - window[0]);
    }

    /**
     * Sets the bounds of the draw.
     *
     * @param drawBounds rectangle bounding box of draw
     */
    public void setDrawBounds(float[] drawBounds) {
        this.drawBounds = drawBounds;
    }

    public float[] getDrawBounds() {
        return this.drawBounds;
    }

    /**
     * Returns a factor to get the area of the canvas filled with draw, using setDrawBounds().
     *
     * @return adimentional scale
     */
    public float getFitScale() {
        // This returns 1 when there are no bounds or the area is degenerate, so the min and max
        // scales stay at the raw relative values.
        if (drawBounds == null) {
            return 1.f;
        }
        float[] drawArea = canvas.getDeviceDisplayArea();
        float deltaX = drawArea[2] - drawArea[0];
        float deltaY = drawArea[3] - drawArea[1];
        float deltaDraw_X = drawBounds[2] - drawBounds[0];
        float deltaDraw_Y = drawBounds[3] - drawBounds[1];
        if (deltaX > 0 && deltaY > 0 && deltaDraw_X > 0 && deltaDraw_Y > 0) {
            float scaleY = deltaY / deltaDraw_Y;
            float scaleX = deltaX / deltaDraw_X;
            // The smaller ratio makes the whole draw fit. For example, a 800x600 display and a
            // 400x400 draw give 2 and 1.5, so the result is 1.5.
            float min = scaleX < scaleY ? scaleX : scaleY; // fills
            return min;
        } else {
            return 1.f;
        }
    }

    public float getMinScale() {
        return relativeMinScale * getFitScale();
    }

    public float getMaxScale() {
        return relativeMaxScale * getFitScale();
    }

    /**
     * Sets the min scale relative to the fit scale.
     */
    public void setRelativeMinScale(float relativeMinScale) {
        this.relativeMinScale = relativeMinScale;
    }

    public void setRelativeMaxScale(float relativeMaxScale) {
        this.relativeMaxScale = relativeMaxScale;
    }

    /**
     * Sets the draw to be centered on a given world coordinate point without changing the current scale.
     *
     * @param x X coord of the point which will be centered
     * @param y Y coord of the point which will be centered
     * @param increaseSpeedToZero true to animate the transition, false to apply it at the next execution of the
     *            handler
     */
    public void setZoomCenter(float x, float y, boolean increaseSpeedToZero) {
        // getScale() is evaluated before the overload resets window, so the current scale is kept.
        setZoomCenter(getScale(), x, y, increaseSpeedToZero);
    }

    /**
     * Sets the draw to have a given scale and to be centered on a given world coordinate point.
     *
     * @param scale the final desired scale value for the draw
     * @param x X coord of the point which will be centered
     * @param y Y coord of the point which will be centered
     * @param increaseSpeedToZero true to animate the transition, false to apply it at the next execution of the
     *            handler
     */
    public void setZoomCenter(float scale, float x, float y, boolean increaseSpeedToZero) {
        // Resetting the canvas transformation and window together restores the state where window
        // is ORIGINAL_WINDOW and nothing has been composed. expectedWindow below can then be set
        // in absolute terms.
        canvas.setTransformation(Transformation.createIdentity());
        window = Geometry.copyPoints(ORIGINAL_WINDOW);

        float[] newCenter = new float[] {x, y};

        if (!Geometry.rectangleContainsPoint(drawBounds, newCenter)) {
            Geometry.projectPointOnRectangle(newCenter, drawBounds);
        }
        // calculate where to center the zoom context (so that the projected zoom center is in the middle of the canvas).
        float[] displayArea = canvas.getDeviceDisplayArea();
        float dx = newCenter[0] - (displayArea[0] + displayArea[2]) / 2;
        float dy = newCenter[1] - (displayArea[1] + displayArea[3]) / 2;
        zoomCenter[0] = dx;
        zoomCenter[1] = dy;

        expectedWindow[0] = ORIGINAL_WINDOW[0] + dx;
        expectedWindow[1] = ORIGINAL_WINDOW[1] + dy;
        expectedWindow[2] = ORIGINAL_WINDOW[2] + dx;
        expectedWindow[3] = ORIGINAL_WINDOW[3] + dy;

        // and now scaling by inverse transforming the expected windows
        float[] matrix = Transformation.createIdentity();
        Transformation.composeTranslation(matrix, newCenter[0], newCenter[1], matrix);
        Transformation.composeScale(matrix, scale, scale, matrix);
        Transformation.composeTranslation(matrix, -newCenter[0], -newCenter[1], matrix);
        // Inverse scaling about newCenter shrinks the 100-wide window to 100 / scale, so getScale()
        // ends at scale. For example, scale 4 gives a width of 25.
        Transformation.inverseTransform(matrix, expectedWindow, expectedWindow);

        currentAnimationDuration = increaseSpeedToZero ? 0 : animationDuration;
    }

    /**
     * Force a focus on a given center position and scale.
     *
     * @param scale The scale at which to zoom
     * @param pivotPosition the point on which the zoom will happen
     * @param instant to go through the animation
     */
    public void focusOnPoint(float scale, float[] pivotPosition, boolean instant) {
        // Out-of-range requests are ignored, not clamped. Within this class, the min and max
        // scales are checked only here.
        if (scale < getMinScale() || scale > getMaxScale()) {
            return;
        }

        // 100 is the width of ORIGINAL_WINDOW. Measured on expectedWindow, this is the scale the
        // current animation is heading to; for example, a width of 50 gives 2.
        float currentScale = 100f / (expectedWindow[2] - expectedWindow[0]);

        // When the target scale is already reached, nothing changes and the pivot is not applied
        // either.
        if (Transformation.fequals(scale, currentScale)) {
            return;
        }

        float[] matrix = Transformation.createIdentity();

        zoomCenter[0] = pivotPosition[0];
        zoomCenter[1] = pivotPosition[1];

        Transformation.composeTranslation(matrix, pivotPosition[0], pivotPosition[1], matrix);
        // The factor is relative to the current scale. Going from scale 2 to 4 shrinks the window
        // by 2 around the pivot, so a width of 50 becomes 25.
        Transformation.composeScale(matrix, scale / currentScale, scale / currentScale, matrix);
        Transformation.composeTranslation(matrix, -pivotPosition[0], -pivotPosition[1], matrix);
        Transformation.inverseTransform(matrix, expectedWindow, expectedWindow);

        currentAnimationDuration = instant ? 0 : animationDuration;
    }

    public void focusOnDraw(boolean instant) {
        focusOnDraw(instant, -1);
    }

    /**
     * focus on the draw area.
     *
     * @param instant to go through the animation
     * @param scale if the scale calculated from the draw content is lower than this value, it will be used instead
     */
    public void focusOnDraw(boolean instant, float scale) {
        if (drawBounds != null) {
            // margin of 20 around the draw bounds
            float[] framedDraw = new float[4];
            framedDraw = Geometry.expandRectangle(drawBounds, 20, 20, framedDraw);
            focusOnRectangle(framedDraw, -1, scale, instant);
        }
    }

    public void focusOnRectangle(float[] rect, int align, boolean instant) {
        focusOnRectangle(rect, align, -1, instant);
    }

    public void focusOnRectangle(float[] rect, int align, float minScale, boolean instant) {
        float[] displayBounds = canvas.getDisplayArea();
        float deltaDisplay_X = displayBounds[2] - displayBounds[0];
        float deltaDisplay_Y = displayBounds[3] - displayBounds[1];

        // This guards the divisions below.
        if (deltaDisplay_Y == 0 || deltaDisplay_X == 0) {
            return;
        }

        float deltaRectangle_X = rect[2] - rect[0];
        float deltaRectangle_Y = rect[3] - rect[1];

        // get the zoom so that the draw fills exactly all the draw area
        float scaleY = deltaRectangle_Y / deltaDisplay_Y;
        float scaleX = deltaRectangle_X / deltaDisplay_X;
        // This ratio is window units per display unit, and the larger one makes the whole rect
        // fit. For example, a 400x600 rect on an 800x600 display gives 0.5 and 1, so the result is
        // 1.
        float scale = scaleX > scaleY ? scaleX : scaleY; // max

        // A positive minScale sets a floor on the ratio, which limits how far a small rect is
        // magnified. Passing -1 disables it.
        if (scale < minScale && minScale > 0) {
            scale = minScale;
        }

        // This is the leftover room; for example, |400 - 800 * 1| = 400 horizontally. The switch
        // decides how much of it goes before the rect, with center taking half.
        float deltaY = Math.abs(deltaRectangle_Y - (deltaDisplay_Y * scale));
        float deltaX = Math.abs(deltaRectangle_X - (deltaDisplay_X * scale));

        // other values keep the full offsets
        switch (align) {
            case 5: { // top left
                deltaX = 0;
                deltaY = 0;
                break;
            }
            case 3: { // bottom left
                deltaX = 0;
                break;
            }
            case 2: { // bottom center
                deltaX = deltaX / 2;
                break;
            }
            case 0: { // right
                deltaY = deltaY / 2;
                break;
            }
            case 7: { // top right
                deltaY = 0;
                break;
            }
            case 6: { // top center
                deltaX = deltaX / 2;
                deltaY = 0;
                break;
            }
            case 4: { // left
                deltaX = 0;
                deltaY = deltaY / 2;
                break;
            }
            case -1: { // center
                deltaX = deltaX / 2;
                deltaY = deltaY / 2;
                break;
            }
        }

        // translation
        deltaX = rect[0] - displayBounds[0] * scale - deltaX;
        deltaY = rect[1] - displayBounds[1] * scale - deltaY;

        float[] matrix = new float[] {scale, 0f, 0f, scale, deltaX, deltaY};
        Transformation.transform(matrix, window, expectedWindow);

        // This replaces the array instead of writing into it, so an array obtained earlier from
        // getZoomCenter keeps the old center.
        zoomCenter = Geometry.getRectanglePoint(rect, -1);

        currentAnimationDuration = instant ? 0.f : animationDuration;
    }

    // ====================================================================//
    // UTILS //
    // ====================================================================//

    public static float delinearize(float scale, float minScale, float maxScale) {
        // The denominator is zero when maxScale equals minScale, and 0 is returned in that case.
        double denom = Math.log(maxScale / minScale);
        if (denom == 0) {
            return 0;
        }
        // For example, scale 10, min 1 and max 100 give ln(10) / ln(100) = 0.5.
        return (float) (Math.log(scale / minScale) / denom);
    }

    /**
     * Returns t * (scale / t) raised to speedFactor; inverse of {@link #delinearize(float, float, float)}.
     */
    public static float linearize(float t, float scale, float speedFactor) {
        // speedFactor 0 gives t, 1 gives scale, and 0.5 their geometric mean, as in linearize(2,
        // 8, 0.5) = 4.
        return (float) (t * java.lang.Math.pow(scale / t, speedFactor));
    }
}

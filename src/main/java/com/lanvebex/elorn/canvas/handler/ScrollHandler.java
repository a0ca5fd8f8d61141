/*
 * Draws vertical and horizontal scrollbars over a canvas and scrolls the content by changing the
 * translation part of the canvas transformation. The constructor hooks the handler into the canvas
 * as draw callback, animation callback, mouse listener and resize listener. setDrawBounds gives
 * the content rectangle, which the scrolling and drawing code maps through the current
 * transformation into device coordinates. Wheel, press and drag events turn into a length that
 * internalScrollVertically or internalScrollHorizontally clamps to the content edges and snaps to
 * the scroll step before writing the transformation back. avoidOutOfDisplay realigns the content
 * after a resize or new bounds.
 */
package com.lanvebex.elorn.canvas.handler;

import com.lanvebex.elorn.canvas.AnimationDrawCallback;
import com.lanvebex.elorn.canvas.Canvas;
import com.lanvebex.elorn.canvas.DisplayElement;
import com.lanvebex.elorn.event.EventListener;
import com.lanvebex.elorn.event.device.MouseEvent;
import com.lanvebex.elorn.event.logical.ResizeEvent;
import com.lanvebex.elorn.geometry.Transformation;
import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.StrokeAttrs;

public class ScrollHandler
    implements
      DisplayElement,
      AnimationDrawCallback,
      EventListener<MouseEvent> {
  /**
   * Default for size, the width of the vertical bar and the height of the horizontal one, in
   * device units.
   */
  public static final float DEFAULT_SIZE = 10;
  
  /**
   * Default stroke attributes
   */
  protected StrokeAttrs strokeAttr = new StrokeAttrs(0.5f, 2, 0);
  
  protected Canvas canvas;
  
  /**
   * Thickness of each bar; it is also taken off the right and bottom edges when clamping, paging
   * and reporting the display area.
   */
  protected float size;
  
  /**
   * Content rectangle {xmin,ymin,xmax,ymax} before the canvas transformation; only setDrawBounds
   * assigns it, and the scroll and draw computations read it.
   */
  protected float[] drawBounds;
  /**
   * Device-coordinate position of the last main-button press, the fixed origin from which drags
   * measure their distance.
   */
  protected float[] mousePosition = new float[2];
  /**
   * Set by a press on a slider and cleared by the next mouse-up; while set, mouse moves drag that
   * bar.
   */
  protected boolean moveVBar = false;
  protected boolean moveHBar = false;
  /**
   * Translation component captured when a scroll starts; the new translation is this value plus
   * the requested length, so a drag measures from the press rather than adding up per move.
   */
  protected float translation;
  /**
   * Grid that the vertical translation snaps to, and the multiplier for wheel deltas.
   */
  protected float vscrollStep = 1;
  protected float hscrollStep = 1;
  
  /**
   * Scrollbar handler constructor with default size.
   * @param canvas
   */
  public ScrollHandler(final Canvas canvas) {
    this(canvas, DEFAULT_SIZE);
  }
  
  /**
   * 
   * @param canvas
   * @param size
   */
  public ScrollHandler(final Canvas canvas, final float size) {
    this.canvas = canvas;
    this.size = size;
    canvas.addAnimationDrawCallback(this);
    // The four mouse types handled below, plus resizes, which re-run avoidOutOfDisplay so the
    // content is realigned when the device area changes.
    canvas.getEventSubscriber().addListener(MouseEvent.MouseDownType, this);
    canvas.getEventSubscriber().addListener(MouseEvent.MouseUpType, this);
    canvas.getEventSubscriber().addListener(MouseEvent.MouseMoveType, this);
    canvas.getEventSubscriber().addListener(MouseEvent.MouseWheelType, this);
    canvas.getEventSubscriber().addListener(ResizeEvent.Type,
        new EventListener<ResizeEvent>() {
          @Override
          public void handle(final ResizeEvent event) throws Exception {
            avoidOutOfDisplay();
          }
        });
    // The bars are painted in display, so the handler must also be registered as a draw callback.
    canvas.addDrawCallback(this);
  }
  
  public void setVerticalScrollStep(final float step) {
    vscrollStep = step;
  }
  
  public void setHorizontalScrollStep(final float step) {
    hscrollStep = step;
  }
  
  public void setDrawBounds(final float[] bounds) {
    // The array is kept as given; avoidOutOfDisplay then realigns the transformation to the new
    // bounds.
    this.drawBounds = bounds;
    avoidOutOfDisplay();
  }
  
  /**
   * Maps drawBounds to device coordinates, classifies each edge against the usable area (device
   * area minus size on the right and bottom) and, if any edge lies outside, rewrites the
   * translation. Needs drawBounds to have been set.
   */
  protected void avoidOutOfDisplay() {
    final float[] deviceDisplayArea = canvas.getDeviceDisplayArea();
    final float[] transformation = canvas.getTransformation();
    final float[] bounds =
        Transformation.transform(transformation, drawBounds, new float[4]);
    // Each result is -1 when the edge lies inside the usable range, otherwise the side code from
    // horizontalPosition or verticalPosition.
    int hStart =
        horizontalPosition(bounds[0], deviceDisplayArea[0],
            deviceDisplayArea[2] - size);
    int hEnd =
        horizontalPosition(bounds[2], deviceDisplayArea[0],
            deviceDisplayArea[2] - size);
    int vStart =
        verticalPosition(bounds[1], deviceDisplayArea[1],
            deviceDisplayArea[3] - size);
    int vEnd =
        verticalPosition(bounds[3], deviceDisplayArea[1],
            deviceDisplayArea[3] - size);
    
    boolean changed = false;
    
    // Example with identity transformation, device area {0,0,200,100} and size 10: ymin -50 gives
    // vStart 6 and ymax 80 gives vEnd -1, so the last branch sets ty = 100 - 0 - 10 - 80 = 10,
    // putting the bottom at 90. With both edges out on one side, or only the bottom out, the top
    // is aligned instead; when they are out on opposite sides ty is kept.
    if ((vStart != -1) || (vEnd != -1)) {
      if (vStart == vEnd) {
        transformation[5] = -drawBounds[1];
      } else if (vStart == -1) {
        transformation[5] = -drawBounds[1];
      } else if (vEnd == -1) {
        transformation[5] =
            deviceDisplayArea[3] - deviceDisplayArea[1] - size - drawBounds[3];
      }
      // Set even when ty is kept, so the snapping below still runs.
      changed = true;
    }
    if ((hStart != -1) || (hEnd != -1)) {
      if (hEnd == hStart) {
        transformation[4] = -drawBounds[0];
      } else if (hStart == -1) {
        transformation[4] = -drawBounds[0];
      } else if (hEnd == -1) {
        transformation[4] =
            deviceDisplayArea[2] - deviceDisplayArea[0] - size - drawBounds[2];
      }
      changed = true;
    }
    
    if (changed) {
      // Half a step is subtracted before rounding: with step 10, 17 becomes round(1.2)*10 = 10 and
      // 7 becomes 0. Both axes are snapped whenever either one changed.
      transformation[4] = near(transformation[4] - hscrollStep / 2, hscrollStep);
      transformation[5] = near(transformation[5] - vscrollStep / 2, vscrollStep);
      canvas.setTransformation(transformation);
    }
  }
  
  /**
   * Returns 6 below minY, 2 above maxY and -1 within the range; callers only compare results with
   * each other and with -1.
   */
  protected int verticalPosition(final float vpos, final float minY,
      final float maxY) {
    if (vpos < minY)
      return 6;// SOUTH
    else if (vpos > maxY) return 2;// NORTH
    return -1;
  }
  
  /**
   * Returns 4 left of minX, 0 right of maxX and -1 within the range.
   */
  protected int horizontalPosition(final float hpos, final float minX,
      final float maxX) {
    if (hpos < minX)
      return 4;// WEST
    else if (hpos > maxX) return 0;// EAST
    return -1;
  }
  
  /**
   * Gets the width (for vertical scroll bar) and the height (for horizontal scroll bar)
   * @return size
   */
  public float getSize() {
    return size;
  }
  
  @Override
  public void prepare(final double dt) {
    // NOP
  }
  
  @Override
  public void display(final Gc gc, final float[] area) {
    final float[] deviceDisplayArea = canvas.getDeviceDisplayArea();
    final float[] transformation = canvas.getTransformation();
    try {
      System.out.println("drawScroll"); // DEBUG
      gc.save();
      final float[] inverted =
          Transformation.invert(transformation, Transformation.create());
      gc.transform(inverted[0], inverted[1], inverted[2], inverted[3],
          inverted[4], inverted[5]);
      final float[] bounds =
          Transformation.transform(transformation, drawBounds, new float[4]);
      
      // Panes are requested shortened so the two strips do not overlap in the corner.
      if (bounds[3] - bounds[1] > deviceDisplayArea[3] - deviceDisplayArea[1]) {
        final float[] vScrollpaneBounds =
            getVScrollpaneBounds(deviceDisplayArea, true);
        drawScrollBar(gc, vScrollpaneBounds,
            getVScrollbarBounds(vScrollpaneBounds, bounds));
      }
      if (bounds[2] - bounds[0] > deviceDisplayArea[2] - deviceDisplayArea[0]) {
        final float[] hScrollpaneBounds =
            getHScrollpaneBounds(deviceDisplayArea, true);
        drawScrollBar(gc, hScrollpaneBounds,
            getHScrollbarBounds(hScrollpaneBounds, bounds));
      }
    } finally {
      gc.restore();
    }
  }

  /**
   * Nothing to animate; all painting happens in display.
   */
  @Override
  public void draw(final Gc gc, double t) {
  }
  
  /**
   * Draws a scroll pane and its slider.
   */
  protected void drawScrollBar(Gc gc, float[] scrollpaneBounds,
      float[] barBounds) {
    // The pane is filled white, then a new path holds only the slider, so the grey fill and the
    // darker stroke apply to the slider alone.
    gc.beginPath();
    gc.rect(scrollpaneBounds[0], scrollpaneBounds[1], scrollpaneBounds[2]
        - scrollpaneBounds[0], scrollpaneBounds[3] - scrollpaneBounds[1]);
    gc.fill(0xffffff);
    gc.beginPath();
    gc.rect(barBounds[0], barBounds[1], barBounds[2] - barBounds[0],
        barBounds[3] - barBounds[1]);
    gc.fill(0x999999);
    gc.stroke(0x666666, strokeAttr);
  }
  
  @Override
  public void handle(final MouseEvent event) {
    // Events already consumed are ignored; each branch consumes only the events it acts on.
    if (event.isConsumed()) return;
    if (event.getType() == MouseEvent.MouseWheelType) {
      // Example: deltaY 3 with vscrollStep 10 gives length -30, lowering the vertical translation
      // by 30 before clamping and snapping.
      float length = -(event.getDeltaY() * vscrollStep);
      scrollVertically(length);
      event.consume();
    } else if (event.getType() == MouseEvent.MouseDownType) {
      if (event.getButton() == MouseEvent.Button.main) {
        final float[] deviceDisplayArea = canvas.getDeviceDisplayArea();
        final float[] transformation = canvas.getTransformation();
        // The press point is mapped through the canvas transformation so it can be compared with
        // the device-coordinate panes and sliders; it stays as the drag origin.
        mousePosition = event.getPosition();
        Transformation.transform(transformation, mousePosition, mousePosition);
        final float[] vScrollpaneBounds =
            getVScrollpaneBounds(deviceDisplayArea, true);
        final float[] hScrollpaneBounds =
            getHScrollpaneBounds(deviceDisplayArea, true);
        // The vertical pane is tested first, so a press matching both the vertical x range and the
        // horizontal y range goes to the vertical bar.
        if (mousePosition[0] >= vScrollpaneBounds[0]
            && mousePosition[0] <= vScrollpaneBounds[2]) {
          final float[] bounds =
              Transformation.transform(transformation, drawBounds, new float[4]);
          final float[] vBarBounds =
              getVScrollbarBounds(vScrollpaneBounds, bounds);
          // Captured here because both dragging and paging compute the new translation from it.
          translation = transformation[5];
          if (mousePosition[1] >= vBarBounds[1]
              && mousePosition[1] <= vBarBounds[3]) moveVBar = true;
          else {
            // Outside the slider a press pages by the slider length scaled from device to content
            // size: slider 22.5, content 360 and device 100 high give 81, added when pressing
            // above the slider and subtracted below.
            float increments =
                (vBarBounds[3] - vBarBounds[1])
                    * (bounds[3] - bounds[1])
                    / (deviceDisplayArea[3] - deviceDisplayArea[1]);
            if (mousePosition[1] < vBarBounds[1])
              internalScrollVertically(transformation, increments);
            else internalScrollVertically(transformation, -increments);
          }
          event.consume();
        } else if (mousePosition[1] >= hScrollpaneBounds[1]
            && mousePosition[1] <= hScrollpaneBounds[3]) {
          final float[] bounds =
              Transformation.transform(transformation, drawBounds, new float[4]);
          final float[] hBarBounds =
              getHScrollbarBounds(hScrollpaneBounds, bounds);
          translation = transformation[4];
          if (mousePosition[0] >= hBarBounds[0]
              && mousePosition[0] <= hBarBounds[2]) moveHBar = true;
          else {
            float increments =
                (hBarBounds[2] - hBarBounds[0])
                    * (bounds[2] - bounds[0])
                    / (deviceDisplayArea[2] - deviceDisplayArea[0]);
            if (mousePosition[0] < hBarBounds[0])
              internalScrollHorizontally(transformation, increments);
            else internalScrollHorizontally(transformation, -increments);
          }
          event.consume();
        }
      }
    } else if (event.getType() == MouseEvent.MouseUpType) {
      // Mouse-up is consumed only when it ends a drag, so other listeners still see ordinary
      // releases.
      if (moveVBar || moveHBar) {
        moveHBar = moveVBar = false;
        event.consume();
      }
    } else if (event.getType() == MouseEvent.MouseMoveType) {
      if (moveVBar) {
        final float[] transformation = canvas.getTransformation();
        final float[] position = event.getPosition();
        Transformation.transform(transformation, position, position);
        float[] deviceDisplayArea = canvas.getDeviceDisplayArea();
        float[] bounds =
            Transformation.transform(transformation, drawBounds, new float[4]);
        // The distance from the press point is scaled by content height over device height;
        // dragging down 10 with content 360 and device 100 gives -36, applied to the translation
        // captured at the press.
        float increments =
            (mousePosition[1] - position[1]) * (bounds[3] - bounds[1])
                / (deviceDisplayArea[3] - deviceDisplayArea[1]);
        internalScrollVertically(transformation, increments);
        event.consume();
      } else if (moveHBar) {
        final float[] transformation = canvas.getTransformation();
        final float[] position = event.getPosition();
        Transformation.transform(transformation, position, position);
        float[] deviceDisplayArea = canvas.getDeviceDisplayArea();
        float[] bounds =
            Transformation.transform(transformation, drawBounds, new float[4]);
        float increments =
            (mousePosition[0] - position[0]) * (bounds[2] - bounds[0])
                / (deviceDisplayArea[2] - deviceDisplayArea[0]);
        internalScrollHorizontally(transformation, increments);
        event.consume();
      }
    }
  }
  
  /**
   * Rounds pos to the nearest multiple of step, e.g. near(23,10) = round(2.3)*10 = 20. A step of 0
   * makes the quotient infinite or NaN, which rounds and multiplies to 0.
   */
  protected float near(float pos, float step) {
    return Math.round(pos / step) * step;
  }
  
  /**
   * Strip size wide along the right edge; shortened ends it size before ymax, so the bottom-right
   * corner belongs to neither pane.
   */
  protected float[] getVScrollpaneBounds(float[] deviceDisplayArea,
      boolean shortened) {
    return new float[]{deviceDisplayArea[2] - size, deviceDisplayArea[0],
        deviceDisplayArea[2],
        shortened ? deviceDisplayArea[3] - size : deviceDisplayArea[3]};
  }
  
  /**
   * Strip size high along the bottom edge; shortened stops it size before xmax.
   */
  protected float[] getHScrollpaneBounds(float[] deviceDisplayArea,
      boolean shortened) {
    return new float[]{deviceDisplayArea[0], deviceDisplayArea[3] - size,
        shortened ? deviceDisplayArea[2] - size : deviceDisplayArea[2],
        deviceDisplayArea[3]};
  }
  
  /**
   * Same x range as getHScrollbarBounds, since standardBounds[2] - standardBounds[0] equals
   * dcenter, but spanning the size-high strip at the bottom of standardBounds.
   */
  protected float[] getHScrollpaneBounds(float[] standardBounds,
      float[] bounds) {
    float d = bounds[2] - bounds[0];
    float dcenter = standardBounds[2] - standardBounds[0];
    float xinf = dcenter * (standardBounds[0] - bounds[0]) / d;
    float xsup = xinf + dcenter * (standardBounds[2] - standardBounds[0]) / d;
    if (xinf > dcenter) xinf = dcenter;
    if (xsup > dcenter) xsup = dcenter;
    return new float[]{xinf, standardBounds[3] - size, xsup,
        standardBounds[3]};
  }
  
  /**
   * Slider start is the share of content above the pane scaled to the pane height, slider length
   * is pane height squared over content height, and both ends are capped at the pane height. Pane
   * 0..90, content -90..270: yinf = 90*90/360 = 22.5, ysup = 22.5 + 8100/360 = 45.
   */
  protected float[] getVScrollbarBounds(float[] standardBounds, float[] bounds) {
    float d = bounds[3] - bounds[1];
    float dcenter = standardBounds[3] - standardBounds[1];
    float yinf = dcenter * (standardBounds[1] - bounds[1]) / d;
    float ysup = yinf + dcenter * dcenter / d;
    if (yinf > dcenter) yinf = dcenter;
    if (ysup > dcenter) ysup = dcenter;
    return new float[]{standardBounds[0], yinf, standardBounds[2], ysup};
  }
  
  /**
   * Horizontal counterpart of getVScrollbarBounds, keeping the pane's y range.
   */
  protected float[] getHScrollbarBounds(float[] standardBounds, float[] bounds) {
    float d = bounds[2] - bounds[0];
    float dcenter = standardBounds[2] - standardBounds[0];
    float xinf = dcenter * (standardBounds[0] - bounds[0]) / d;
    float xsup = xinf + dcenter * dcenter / d;
    if (xinf > dcenter) xinf = dcenter;
    if (xsup > dcenter) xsup = dcenter;
    return new float[]{xinf, standardBounds[1], xsup, standardBounds[3]};
  }
  
  /**
   * Captures the current translation first, so the scroll direction is the sign of length.
   */
  public void scrollHorizontally(float length) {
    final float[] transformation = canvas.getTransformation();
    translation = transformation[4];
    internalScrollHorizontally(transformation, length);
  }
  
  /**
   * Moves only if the target translation + length lies on a side that canScrollLeft or
   * canScrollRight allows, then clamps length at the content edges and snaps the result to
   * hscrollStep.
   */
  protected void internalScrollHorizontally(final float[] transformation,
      float length) {
    float[] deviceDisplayArea = canvas.getDeviceDisplayArea();
    // Reserving the vertical bar's width makes the clamps below stop the content at the bar rather
    // than at the device edge.
    deviceDisplayArea[2] -= size;
    final float[] bounds =
        Transformation.transform(transformation, drawBounds, new float[4]);
    // direction => length sgn ; length growing ...
    if ((transformation[4] > translation + length && canScrollLeft(
        deviceDisplayArea, bounds)
        || transformation[4] < translation + length && canScrollRight(
            deviceDisplayArea, bounds))) {
      if (transformation[4] < translation + length) {
        // Example from scrollHorizontally, where transformation[4] equals translation: left edge
        // -30 and length 50 give -50 < -30, so length becomes 30.
        if (transformation[4] - translation - length < bounds[0]) length =
            transformation[4] - translation - bounds[0];
      } else {
        // Likewise with usable width 190, right edge 250 and length -100: 100 > 60, so length
        // becomes -60.
        if (transformation[4] - translation - length > bounds[2]
            - (deviceDisplayArea[2] - deviceDisplayArea[0])) length =
            transformation[4] - translation
                - (bounds[2] - (deviceDisplayArea[2] - deviceDisplayArea[0]));
      }
      // Snapped from translation, so a drag snaps the total offset from the press.
      transformation[4] = near(translation + length, hscrollStep);
      canvas.setTransformation(transformation);
    }
  }
  
  public void scrollVertically(float length) {
    final float[] transformation = canvas.getTransformation();
    translation = transformation[5];
    internalScrollVertically(transformation, length);
  }
  
  /**
   * Vertical counterpart of internalScrollHorizontally, taking the horizontal bar's height off the
   * device area and snapping to vscrollStep.
   */
  protected void internalScrollVertically(float[] transformation, float length) {
    final float[] deviceDisplayArea = canvas.getDeviceDisplayArea();
    deviceDisplayArea[3] -= size;
    final float[] bounds =
        Transformation.transform(transformation, drawBounds, new float[4]);
    // direction => length sgn ; length growing ...
    if ((transformation[5] > translation + length && canScrollDown(
        deviceDisplayArea, bounds)
        || transformation[5] < translation + length && canScrollUp(
            deviceDisplayArea, bounds))) {
      if (transformation[5] < translation + length) {
        if (transformation[5] - translation - length < bounds[1]) length =
            transformation[5] - translation - bounds[1];
      } else {
        if (transformation[5] - translation - length > bounds[3]
            - (deviceDisplayArea[3] - deviceDisplayArea[1])) length =
            transformation[5] - translation
                - (bounds[3] - (deviceDisplayArea[3] - deviceDisplayArea[1]));
      }
      transformation[5] = near(translation + length, vscrollStep);
      canvas.setTransformation(transformation);
    }
  }
  
  /**
   * False whenever the usable width holds the whole content; otherwise true if the content's left
   * edge is right of the area's left or its right edge lies beyond the area's right.
   */
  protected boolean canScrollLeft(float[] deviceDisplayArea, float[] bounds) {
    if (deviceDisplayArea[2] - deviceDisplayArea[0] >= bounds[2] - bounds[0]) return false;
    return deviceDisplayArea[0] < bounds[0]
        || deviceDisplayArea[2] < bounds[2];
  }
  
  /**
   * Same width test; then true if the content's right edge is left of the area's right or the
   * area's left is right of the content's left.
   */
  protected boolean canScrollRight(float[] deviceDisplayArea, float[] bounds) {
    if (deviceDisplayArea[2] - deviceDisplayArea[0] >= bounds[2] - bounds[0]) return false;
    return deviceDisplayArea[2] > bounds[2]
        || deviceDisplayArea[0] > bounds[0];
  }
  
  /**
   * Vertical forms of the same tests, on ymin and ymax.
   */
  protected boolean canScrollDown(float[] deviceDisplayArea, float[] bounds) {
    if (deviceDisplayArea[3] - deviceDisplayArea[1] >= bounds[3] - bounds[1]) return false;
    return deviceDisplayArea[1] < bounds[1]
        || deviceDisplayArea[3] < bounds[3];
  }
  
  protected boolean canScrollUp(float[] deviceDisplayArea, float[] bounds) {
    if (deviceDisplayArea[3] - deviceDisplayArea[1] >= bounds[3] - bounds[1]) return false;
    return deviceDisplayArea[3] > bounds[3]
        || deviceDisplayArea[1] > bounds[1];
  }
  
  /**
   * Canvas display area with size taken off xmax and ymax.
   */
  public float[] getDisplayArea() {
    float[] result = canvas.getDisplayArea();
    // exclude the vertical and horizontal scroll bars
    result[2] -= size;
    result[3] -= size;
    return result;
  }
}

package com.lanvebex.elorn.canvas;

import com.lanvebex.elorn.event.EventSubscriber;
import com.lanvebex.elorn.geometry.Geometry;

public interface Canvas {
  /**
   * Shared array filled once; arrays stay mutable, so writing into it changes it for every caller.
   */
  static final float[] INFINITE_RECTANGLE = Geometry.setInfiniteRectangle(new float[4]);
  
  /**
   * Gets display area.
   * @return {xmin,ymin,xmax,ymax} 
   */
  float[] getDisplayArea();
  
  /**
   * Gets device display area.
   * @return {xmin,ymin,xmax,ymax} 
   */
  float[] getDeviceDisplayArea();
  
  /**
   * Request to redraw the canvas for a given area.
   * @param area in screen coordinates.
   */
  void invalidate(final float[] area);
  
  /**
   * Request to redraw the whole canvas.
   */
  void invalidateAll();
  
  /**
   * Request to redraw a specified rectangle bounds.
   * @param bound
   */
  void invalidate(final BoundedElement bound);
  
  /**
   * Request to redraw specified rectangles bounds.
   * @param bounds
   */
  void invalidate(final Iterable<? extends BoundedElement> bounds);
  
  /**
   * Defines a transformation matrix for drawing
   * @param transformation
   */
  void setTransformation(final float[] transformation);
  
  /**
   * Gets current transformation matrix.
   * @return the transformation
   */
  float[] getTransformation();
  
  /**
   * Sets background color
   */
  void setBackgroundColor(final int color, final int opacity);
  
  /**
   * Sets cursor
   */
  void setCursor(final int cursor);
  
  /**
   * Elements registered here get display calls; ScrollHandler registers itself to paint its bars.
   */
  void addDrawCallback(final DisplayElement element);
  
  void removeDrawCallback(final DisplayElement element);
  
  void addAnimationDrawCallback(final AnimationDrawCallback element);
  
  void removeAnimationDrawCallback(final AnimationDrawCallback element);
  
  /**
   * ScrollHandler subscribes its mouse and resize listeners through this.
   */
  EventSubscriber getEventSubscriber();
}

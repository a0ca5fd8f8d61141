package com.lanvebex.elorn.canvas;

/**
 * Elements that Canvas.invalidate can use to compute an area to redraw.
 */
public interface BoundedElement {
  
  /**
   * 
   * @param bounds an array of four floats to be filled
   */
  void computeBounds(final float[] bounds);
  
}

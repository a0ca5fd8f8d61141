/*
 * Draw callback that paints with a Gc, given an area array.
 */
package com.lanvebex.elorn.canvas;

import com.lanvebex.elorn.ngc.Gc;

public interface DisplayElement {
  void display(Gc gc, float[] area);
}

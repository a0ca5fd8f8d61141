/*
 * Animation hook: prepare takes a time step, draw paints at t.
 */
package com.lanvebex.elorn.canvas;

import com.lanvebex.elorn.ngc.Gc;

public interface AnimationDrawCallback {
  void prepare(double dt);
  
  void draw(Gc gc, double t);
}

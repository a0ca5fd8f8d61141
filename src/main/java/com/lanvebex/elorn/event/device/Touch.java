package com.lanvebex.elorn.event.device;

/**
 * One contact point, as returned by TouchEvent's getters.
 */
public interface Touch {

  /**
   * @return The position of the event as a [x, y] array
   */
  float[] getPosition();

}

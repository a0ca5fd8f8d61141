/*
 * Declares touch events: a parent kind under the root with start, move, end and cancel children,
 * and access to current and changed touches.
 */
package com.lanvebex.elorn.event.device;

import com.lanvebex.elorn.event.Event;
import com.lanvebex.elorn.event.EventType;

public interface TouchEvent extends Event {
  EventType<TouchEvent> Type = new EventType<TouchEvent>("touchevent", Event.Type);
  EventType<TouchEvent> TouchStartType = new EventType<TouchEvent>("touchstart", Type);
  EventType<TouchEvent> TouchMoveType = new EventType<TouchEvent>("touchmove", Type);
  EventType<TouchEvent> TouchEndType = new EventType<TouchEvent>("touchend", Type);
  /**
   * Each child's supertype is Type, so touchcancel events also reach touchevent and event
   * listeners.
   */
  EventType<TouchEvent> TouchCancelType =
      new EventType<TouchEvent>("touchcancel", Type);

  /**
   * @return the current touches
   */
  Touch[] getTouches();

  /**
   * @return the changed touches
   */
  Touch[] getChangedTouches();

  boolean isConsumed();

  void consume();

}

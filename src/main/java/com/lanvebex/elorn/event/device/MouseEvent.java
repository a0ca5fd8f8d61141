/*
 * Declares mouse events: a parent kind under the root and seven child kinds, plus accessors for
 * position, button, wheel delta, target and modifier keys.
 */
package com.lanvebex.elorn.event.device;

import com.lanvebex.elorn.event.Event;
import com.lanvebex.elorn.event.EventType;

public interface MouseEvent extends Event {
  EventType<MouseEvent> Type = new EventType<MouseEvent>("mouseevent", Event.Type);
  EventType<MouseEvent> MouseDownType = new EventType<MouseEvent>("mousedown", Type);
  EventType<MouseEvent> MouseUpType = new EventType<MouseEvent>("mouseup", Type);
  EventType<MouseEvent> MouseMoveType = new EventType<MouseEvent>("mousemove", Type);
  /**
   * Listeners are stored by name string, so this enter kind registers under mouseover and the exit
   * kind below under mouseout.
   */
  EventType<MouseEvent> MouseEnterType = new EventType<MouseEvent>("mouseover", Type);
  EventType<MouseEvent> MouseExitType = new EventType<MouseEvent>("mouseout", Type);
  EventType<MouseEvent> MouseWheelType = new EventType<MouseEvent>("mousewheel", Type);
  EventType<MouseEvent> MouseDoubleClickType =
      new EventType<MouseEvent>("dblclick", Type);

  /**
   * @return The position of the event as a [x, y] array
   */
  float[] getPosition();

  /**
   * @return the button struck
   */
  Button getButton();

  boolean isConsumed();

  void consume();

  float getDeltaY();

  Object getTarget();

  boolean getShiftKey();

  boolean getCtrlKey();

  boolean getAltKey();

  /**
   * Three buttons only; ordinals follow declaration order, main first.
   */
  enum Button {
    main, secondary, third
  }
}

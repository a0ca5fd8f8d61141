/*
 * Declares keyboard events: a parent kind under the root, with keydown, keyup and keypress as its
 * children.
 */
package com.lanvebex.elorn.event.device;

import com.lanvebex.elorn.event.Event;
import com.lanvebex.elorn.event.EventType;

public interface KeyEvent extends Event {
  EventType<KeyEvent> Type = new EventType<KeyEvent>("keyevent", Event.Type);
  /**
   * Posting with keydown reaches listeners for keydown, keyevent and event, in that order.
   */
  EventType<KeyEvent> KeyDownType = new EventType<KeyEvent>("keydown", Type);
  EventType<KeyEvent> KeyUpType = new EventType<KeyEvent>("keyup", Type);
  EventType<KeyEvent> KeyPressType = new EventType<KeyEvent>("keypress", Type);

  /**
   * @return The key code.
   */
  int getKeyCode();

  int getCharCode();

  boolean isConsumed();

  void consume();
}

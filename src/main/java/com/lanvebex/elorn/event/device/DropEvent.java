package com.lanvebex.elorn.event.device;

import com.lanvebex.elorn.event.EventType;

/**
 * Drop event
 */
public interface DropEvent extends DNDEvent {
  /**
   * Listeners on DNDEvent.Type also receive drop events.
   */
  EventType<DropEvent> Type = new EventType<DropEvent>("drop", DNDEvent.Type);

/**
 * run when drop is completed
 */
void done();
}

package com.lanvebex.elorn.event.device;

import com.lanvebex.elorn.event.EventType;

/**
 * Drag over event
 */
public interface DragOverEvent extends DNDEvent {
  /**
   * Dispatched to "dragover", then "dndevent", then "event" listeners.
   */
  EventType<DragOverEvent> Type = new EventType<DragOverEvent>("dragover", DNDEvent.Type);

  /**
   * accepts the drag
   */
  void accept();
}

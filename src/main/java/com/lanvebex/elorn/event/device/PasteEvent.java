package com.lanvebex.elorn.event.device;

import com.lanvebex.elorn.event.Event;
import com.lanvebex.elorn.event.EventType;

/**
 * Paste event
 */
public interface PasteEvent extends Event {
  /**
   * Hangs under Event.Type, not DNDEvent.Type, so drag-and-drop listeners do not receive pastes.
   */
  EventType<PasteEvent> Type = new EventType<PasteEvent>("paste", Event.Type);

  /**
   * @return the supported formats
   */
  String[] getFormats();

  /**
   * gets the data from the paste event
   * @param format the format
   * 
   * @return the data to be pasted
   */
  String getData(String format);
}

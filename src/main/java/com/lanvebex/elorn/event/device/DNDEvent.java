package com.lanvebex.elorn.event.device;

import com.lanvebex.elorn.event.Event;
import com.lanvebex.elorn.event.EventType;

/**
 * Drag and drop event
 */
public interface DNDEvent extends Event {
   /**
    * Parent of the "dragover" and "drop" types; a listener here receives both.
    */
   EventType<DNDEvent> Type = new EventType<DNDEvent>("dndevent", Event.Type);

   /**
    * @return the position of the event as a [x, y] array
    */
   float[] getPosition();

   /**
    * @return the supported formats
    */
   String[] getFormats();

   /**
    * gets the data from the dnd event
    * @param format the format
    * 
    * @return the data to be dropped
    */
   String getData(String format);
}

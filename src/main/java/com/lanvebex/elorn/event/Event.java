package com.lanvebex.elorn.event;

import java.io.Serializable;

public interface Event extends Serializable {
   /**
    * Root of every type chain; its null supertype ends the walks in postEvent and isAssignable.
    */
   EventType<Event> Type = new EventType<Event>("event", null);

   /**
    * The source of the event.
    */
   Object getSource();

   /**
    * The type of the event.
    */
   EventType<? extends Event> getType();
}

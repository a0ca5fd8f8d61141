/*
 * Defines the change event kind, whose supertype is the root event kind.
 */
package com.lanvebex.elorn.event.device;

import com.lanvebex.elorn.event.Event;
import com.lanvebex.elorn.event.EventType;

public interface ChangeEvent extends Event {
   EventType<ChangeEvent> Type = new EventType<ChangeEvent>("change", Event.Type);
}

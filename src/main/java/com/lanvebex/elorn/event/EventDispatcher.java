/*
 * Contract for posting one event; DefaultEventDispatcher delivers it by type.
 */
package com.lanvebex.elorn.event;

public interface EventDispatcher {
   void postEvent(Event event);
}

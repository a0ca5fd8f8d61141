/*
 * Contract to add or remove a listener under a single event kind.
 */
package com.lanvebex.elorn.event;

public interface EventSubscriber {
   <E extends Event> void addListener(EventType<E> type, EventListener<E> listener);

   <E extends Event> void removeListener(EventType<E> type, EventListener<E> listener);
}

package com.lanvebex.elorn.event;

/**
 * DefaultEventDispatcher logs anything thrown from handle and carries on with the other listeners.
 */
public interface EventListener<E extends Event> {

   /**
    * Handles an event.
    */
   void handle(E e) throws Exception;
}

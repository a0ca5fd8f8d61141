package com.lanvebex.elorn.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dispatches events to the listeners registered for the event's type and for all of its supertypes.
 */
public class DefaultEventDispatcher implements EventSubscriber, EventDispatcher
{
  protected static final Logger logger = Logger.getLogger(DefaultEventDispatcher.class.getName());

  /**
   * Keyed by type name, so EventType instances with equal names share one listener list. The map
   * and each list are guarded by their own monitors.
   */
  protected Map<String, List<EventListener<? extends Event>>> listenersByType =
      new HashMap<String, List<EventListener<? extends Event>>>();

  @Override
  public <E extends Event> void addListener(EventType<E> type, EventListener<E> listener)
  {
    List<EventListener<? extends Event>> listeners;
    synchronized (listenersByType) {
      listeners = listenersByType.get(type.getName());
      if (listeners == null) {
        listeners = new ArrayList<EventListener<? extends Event>>();
        listenersByType.put(type.getName(), listeners);
      }
      // Added under the map lock, so a concurrent remove cannot drop the list from the map first.
      synchronized (listeners) {
        listeners.add(listener);
      }
    }
  }

  @Override
  public <E extends Event> void removeListener(EventType<E> type, EventListener<E> listener)
  {
    List<EventListener<? extends Event>> listeners = getListeners(type.getName());
    if (listeners != null) {
      // The map is locked before the list, in the same order as addListener.
      synchronized (listenersByType) {
        synchronized (listeners) {
          listeners.remove(listener);
          // An emptied list is dropped from the map, so getListeners then returns null for that
          // name; only this list, not one that a later add put under the same name.
          if (listeners.isEmpty()) {
            listenersByType.remove(type.getName(), listeners);
          }
        }
      }
    }
  }

  protected <E extends Event> List<EventListener<? extends Event>> getListeners(String name)
  {
    List<EventListener<? extends Event>> result = null;
    synchronized (listenersByType) {
      result = listenersByType.get(name);
    }
    return result;
  }

  @Override
  public void postEvent(Event event)
  {
    // Collect the listeners of the event's type and of each supertype up the chain
    EventType<? extends Event> type = event.getType();
    // Listeners are copied before any is called, so a handler may add or remove listeners without
    // disturbing this dispatch. Order is exact type first, then each supertype; a listener
    // registered on both is called twice.
    List<EventListener<? extends Event>> listeners = new ArrayList<EventListener<? extends Event>>();
    while (type != null) {
      List<EventListener<? extends Event>> listensForType = getListeners(type.getName());
      if (listensForType != null) {
        synchronized (listensForType) {
          listeners.addAll(listensForType);
        }
      }
      type = type.getSuperType();
    }
    for (EventListener<? extends Event> listener : listeners) {
      // A failing listener is logged and the remaining listeners still run.
      try {
        ((EventListener<Event>) listener).handle(event);
      } catch (Throwable e) {
        logger.log(Level.WARNING, "An exception occurred in listener", e);
        System.err.println(e);
      }
    }
  }
}

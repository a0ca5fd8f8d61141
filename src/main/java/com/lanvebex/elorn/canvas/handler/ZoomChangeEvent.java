/*
 * Event holding an arbitrary source object, published under the shared static ZoomChangeEvent type
 * whose parent is Event.Type; getType returns that shared Type, and the no-argument constructor
 * leaves source null.
 */
package com.lanvebex.elorn.canvas.handler;

import com.lanvebex.elorn.event.Event;
import com.lanvebex.elorn.event.EventType;

/**
 * Event fired when the zoom changes.
 */
public class ZoomChangeEvent implements Event {
  private static final long serialVersionUID = 4560964972680215349L;

  public static  EventType<ZoomChangeEvent> Type =
      new EventType<ZoomChangeEvent>("ZoomChangeEvent", Event.Type);

  public Object source;

  public ZoomChangeEvent() {
    super();
  }
  public ZoomChangeEvent(Object source) {
    super();
    this.source = source;
  }

  @Override
  public Object getSource() {
    return source;
  }

  @Override
  public EventType<ZoomChangeEvent> getType() {
    return Type;
  }

}

/*
 * Carries a resize notification with a public source field; getType always returns the shared
 * ResizeEvent kind, whose supertype is the root kind.
 */
package com.lanvebex.elorn.event.logical;

import com.lanvebex.elorn.event.Event;
import com.lanvebex.elorn.event.EventType;

/**
 * Logical event for component, used when one is resized
 * 
 */
public class ResizeEvent implements Event {
   private static final long serialVersionUID = -4151286252254589763L;

   public static EventType<ResizeEvent> Type = new EventType<ResizeEvent>("ResizeEvent", Event.Type);
   
   public Object source;
   
   /**
    * Leaves source null, so getSource then returns null.
    */
   public ResizeEvent() {
		super();
	}

	public ResizeEvent(Object source) {
		super();
		this.source = source;
	}

	@Override
	public Object getSource() {
		return source;
	}

	@Override
	public EventType<ResizeEvent> getType() {
		return Type;
	}
}

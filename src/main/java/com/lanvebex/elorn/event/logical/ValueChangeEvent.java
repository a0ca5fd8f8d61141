/*
 * Carries a value-change notification with a public source and a doit flag that starts true for
 * each new event; getType returns the shared kind whose supertype is the root.
 */
package com.lanvebex.elorn.event.logical;

import com.lanvebex.elorn.event.Event;
import com.lanvebex.elorn.event.EventType;

/**
 * Logical event for component, used when one changed its value
 * 
 */
public class ValueChangeEvent implements Event {
   private static final long serialVersionUID = -552274849559267398L;

   public static EventType<ValueChangeEvent> Type = new EventType<ValueChangeEvent>("ValueChangeEvent", Event.Type);
   
   public Object source;

   public boolean doit = true;
   
   /**
    * Leaves source null until assigned.
    */
   public ValueChangeEvent() {
		super();
	}

	public ValueChangeEvent(Object source) {
		super();
		this.source = source;
	}

	@Override
	public Object getSource() {
		return source;
	}

	@Override
	public EventType<ValueChangeEvent> getType() {
		return Type;
	}
	
	
}

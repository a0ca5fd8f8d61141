package com.lanvebex.elorn.event.logical;

import com.lanvebex.elorn.event.Event;
import com.lanvebex.elorn.event.EventType;

/**
 * Logical event for applications, used when close is called on the application window 
 * 
 *
 */
public class CloseEvent implements Event {
   private static final long serialVersionUID = 4905344273348213799L;

   public static EventType<CloseEvent> Type = new EventType<CloseEvent>("CloseEvent", Event.Type);
   
   public Object source;
   
   /**
    * true if the close should be done. Try to not modify this member out of the listeners
    */
   public boolean doit = true;

   /**
    * Leaves source null, so getSource returns null.
    */
   public CloseEvent() {
		super();
	}

	public CloseEvent(Object source) {
		super();
		this.source = source;
	}

	@Override
	public Object getSource() {
		return source;
	}

	@Override
	public EventType<CloseEvent> getType() {
		// Every CloseEvent dispatches under "CloseEvent" and then the root type.
		return Type;
	}

	/**
	 * @return true if the close was rejected
	 */
	public boolean isRejected() {
      // The close goes ahead unless some listener calls reject; nothing here sets doit back to
      // true.
      return !doit;
	}

	/**
	 * reject the close action
	 */
	public void reject() {
      doit = false;
	}

}

/*
 * Notification carrying a message, creation time, severity and visibility, all stored as strings
 * in the inherited properties map. The getters turn the time and severity back into long and enum
 * values.
 */
package com.lanvebex.elorn.event.message;

import com.lanvebex.elorn.event.EventType;

import java.util.Date;
import java.util.HashMap;

public class NotificationEvent extends MessageEvent {

	private static final long serialVersionUID = -3306901883800501462L;
	public static EventType<NotificationEvent> Type = new EventType<NotificationEvent>("NotificationEvent",MessageEvent.Type);
	/**
	 * Default visibility used by the three-argument constructor.
	 */
	public static String VISIBILITY_PUBLIC = "public";
	
	public static enum Severity {
	    /**
	     * Declaration order makes each ordinal equal its level, so Emergency is 0 and Debug is 7.
	     */
	    Emergency,         // (level 0) System is unusable
	    Alert,             // (level 1) Action must be taken immediately
	    Critical,          // (level 2) Critical conditions
	    Error,             // (level 3) Error conditions
	    Warning,           // (level 4) Warning conditions
	    Notice,            // (level 5) Normal but significant condition
	    Informational,     // (level 6) Informational messages
	    Debug              // (level 7) Debug-level messages
	}
	
	public NotificationEvent(String source, Severity severity, String message) {
		this(source, severity, message, VISIBILITY_PUBLIC);
	}
	
	public NotificationEvent(String source, Severity severity, String message, String visibility) {
		super(source, Type, new HashMap<String, String>());
		properties.put("message", message);
		// Milliseconds since the epoch as a decimal string, which getTime parses back with
		// Long.parseLong.
		properties.put("time", Long.toString((new Date()).getTime()));
		// A null severity throws NullPointerException here, before the event is usable.
		properties.put("severity", severity.name());
		properties.put("visibility", visibility);
	}
	
	public String getMessage() {
		return properties.get("message");
	}
	
	public long getTime() {
		return Long.parseLong(properties.get("time"));
	}
	
	public Severity getSeverity() {
		// Only names of the Severity constants parse; any other text throws
		// IllegalArgumentException.
		return Severity.valueOf(properties.get("severity"));
	}
	
	public String getVisibility() {
		return properties.get("visibility");
	}

}

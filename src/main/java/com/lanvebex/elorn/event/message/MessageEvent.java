/*
 * Models a named message made of a source string and string key/value properties, and renders it
 * as a flat JSON object. The static create factory picks NavigationResourceEvent or
 * SelectionResourceEvent when the type string equals their registered type name. Any other name
 * gets a plain MessageEvent with a new EventType whose parent is this class's Type. Subclasses
 * fill and read their fields through the properties map declared here.
 */
package com.lanvebex.elorn.event.message;

import com.lanvebex.elorn.event.Event;
import com.lanvebex.elorn.event.EventType;

import java.util.Map;

public class MessageEvent implements Event {

	private static final long serialVersionUID = -8106498474272937004L;
	public final static EventType<MessageEvent> Type = new EventType<MessageEvent>("MessageEvent",Event.Type);

	protected String source;
	protected EventType<? extends MessageEvent> eventType;
	protected Map<String, String> properties;

	protected MessageEvent(String source, EventType<? extends MessageEvent> type, Map<String, String> properties) {
		this.source = source;
		this.eventType = type;
		this.properties = properties;
	}
	
	/**
	 * For example, type "SelectionResourceEvent" yields a SelectionResourceEvent, while "Foo"
	 * yields a MessageEvent named Foo; the given map is stored by reference, so later changes to
	 * it show in the event.
	 */
	public static MessageEvent create(String source, String type, Map<String, String> properties) {
		if (NavigationResourceEvent.Type.getName().equals(type)) {
			return new NavigationResourceEvent(source, properties);
		} else if (SelectionResourceEvent.Type.getName().equals(type)) {
			return new SelectionResourceEvent(source, properties);
		} else {
			return new MessageEvent(source, new EventType<MessageEvent>(type,Type), properties);
		}
	}

	@Override
	public String getSource() {
		return source;
	}

	@Override
	public EventType<? extends MessageEvent> getType() {
		return eventType;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return toJson();
	}

	/**
	 * Properties are written after source and eventType in the map's iteration order; source "a",
	 * type Foo, properties {k=v} gives {"source":"a", "eventType":"Foo","k": "v"}.
	 */
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		builder.append("{\"source\":\"");
		builder.append(escapeJson(getSource()));
		builder.append("\", \"eventType\":\"");
		builder.append(escapeJson(getType().getName()));
		builder.append("\"");
		for(Map.Entry<String, String> entry : getProperties().entrySet()) {
			builder.append(",\"");
			builder.append(escapeJson(entry.getKey()));
			builder.append("\": \"");
			builder.append(escapeJson(entry.getValue()));
			builder.append("\"");
		}
		builder.append("}");
		return builder.toString();
	}

	// Escapes characters that would otherwise break out of a JSON string literal.
	private static String escapeJson(String value) {
		// A null value becomes the text null, which toJson then wraps in quotes.
		if (value == null) {
			return "null";
		}
		// Backslashes are doubled first so the backslashes that the later replacements insert are
		// not doubled again.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}
}

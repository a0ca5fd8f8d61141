/*
 * Message marking a single resource as selected, keeping its id under the resourceId property key.
 */
package com.lanvebex.elorn.event.message;

import com.lanvebex.elorn.event.EventType;

import java.util.HashMap;
import java.util.Map;

public class SelectionResourceEvent extends MessageEvent {

	
	private static final long serialVersionUID = 2562338352842903394L;
	public static EventType<SelectionResourceEvent> Type = new EventType<SelectionResourceEvent>("SelectionResourceEvent",MessageEvent.Type);

	public SelectionResourceEvent(String source, String resourceId) {
		super(source, Type, new HashMap<String, String>());
		properties.put("resourceId", resourceId);
	}

	/**
	 * MessageEvent.create uses this constructor when the type name matches, keeping the given map
	 * as the properties.
	 */
	public SelectionResourceEvent(String source, Map<String, String> properties) {
		super(source, Type, properties);
	}

	public String getResourceId() {
		return properties.get("resourceId");
	}
}

/*
 * Navigation message whose target resourceId and navigationType are kept as strings in the
 * inherited properties map. Constructors write these keys and the getters read them back.
 */
package com.lanvebex.elorn.event.message;

import com.lanvebex.elorn.event.EventType;

import java.util.HashMap;
import java.util.Map;

public class NavigationResourceEvent extends MessageEvent {

	
	private static final long serialVersionUID = 3700997796304442821L;
	public static EventType<NavigationResourceEvent> Type = new EventType<NavigationResourceEvent>("NavigationResourceEvent",MessageEvent.Type);

	public static enum NavigationType {
		back,
		push,
		clear
	}
	
	/**
	 * Naming a resource implies a push.
	 */
	public NavigationResourceEvent(String source, String resourceId) {
		super(source, Type, new HashMap<String, String>());
		properties.put("resourceId", resourceId);
		properties.put("navigationType", NavigationType.push.name());
	}

	public NavigationResourceEvent(String source, Map<String, String> properties) {
		super(source, Type, properties);
	}

	/**
	 * No resourceId is stored here, so getResourceId returns null for these events.
	 */
	public NavigationResourceEvent(String source, NavigationType type) {
		super(source, Type, new HashMap<String, String>());
		properties.put("navigationType", type.name());
	}
	
	public String getResourceId() {
		return properties.get("resourceId");
	}
	
	public NavigationType getNavigationType() {
		// Enum.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException when the key is absent, as can happen with a map passed to create.
		return NavigationType.valueOf(properties.get("navigationType"));
	}
}

/*
 * Checks DefaultEventDispatcher's dispatch order. Listeners on the event's own type run in the
 * order they were added, then listeners on the supertype Event.Type run. An exception thrown by
 * one listener still lets the rest run.
 */
package com.lanvebex.elorn.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvebex.elorn.canvas.handler.ZoomChangeEvent;

class DefaultEventDispatcherTest {

	@Test
	void superTypeListenersFollowAndFailuresDoNotStopOthers() {
		DefaultEventDispatcher dispatcher = new DefaultEventDispatcher();
		List<String> calls = new ArrayList<>();
		EventListener<Event> any = e -> calls.add("any");
		dispatcher.addListener(Event.Type, any);
		dispatcher.addListener(ZoomChangeEvent.Type, e -> {
			calls.add("failing");
			throw new IllegalStateException("listener failure");
		});
		dispatcher.addListener(ZoomChangeEvent.Type, e -> calls.add("zoom"));

		dispatcher.postEvent(new ZoomChangeEvent());
		assertEquals(Arrays.asList("failing", "zoom", "any"), calls);

		calls.clear();
		// The supertype listener is kept in a variable so the same instance can be passed here;
		// after removal only the two zoom listeners run.
		dispatcher.removeListener(Event.Type, any);
		dispatcher.postEvent(new ZoomChangeEvent());
		assertEquals(Arrays.asList("failing", "zoom"), calls);
	}
}

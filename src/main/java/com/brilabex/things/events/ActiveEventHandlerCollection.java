/*
 * Maps each string key to its set of event handlers.
 */
package com.brilabex.things.events;

import java.util.HashMap;

public final class ActiveEventHandlerCollection extends HashMap<String, EventHandlerSet> {
}

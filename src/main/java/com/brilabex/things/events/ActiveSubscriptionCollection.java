/*
 * A string-keyed map of ActiveEventHandlerCollection values, adding no behavior.
 */
package com.brilabex.things.events;

import java.util.HashMap;

@SuppressWarnings("serial")
public final class ActiveSubscriptionCollection extends HashMap<String, ActiveEventHandlerCollection>
{
	// Intentionally Blank
}

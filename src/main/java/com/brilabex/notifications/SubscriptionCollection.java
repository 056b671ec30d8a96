/*
 * Maps a thing, shape, template or wildcard name to its subscribed event names.
 */
package com.brilabex.notifications;

import java.util.HashMap;

public class SubscriptionCollection extends HashMap<String, EventSubscriptionList> {
	
}

/*
 * Set of event names subscribed for one name.
 */
package com.brilabex.notifications;

import java.util.HashSet;

public class EventSubscriptionList extends HashSet<String> {
	
}

/*
 * Maps event names to SubscriptionStatus objects via thin HashMap wrappers.
 */
package com.brilabex.things.events;

import java.util.HashMap;

@SuppressWarnings("serial")
public final class EventSubscriptionList extends HashMap<String, SubscriptionStatus>
{
	public void addEvent(String eventName)
	{
		// Re-adding a name discards its old status for a fresh one.
		put(eventName, new SubscriptionStatus());
	}

	public void removeEvent(String eventName)
	{
		remove(eventName);
	}

	public SubscriptionStatus getEventSubscriptions(String eventName)
	{
		return (get(eventName));
	}
}

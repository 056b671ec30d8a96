package com.brilabex.communications.client.things.events;

import java.util.HashSet;

/**
 * The names of the events of a thing the server subscribes to.
 */
public class EventSubscriptionCollection extends HashSet<String>
{
	private static final long serialVersionUID = 1L;

	public boolean isSubscribed(String eventName)
	{
		return contains(eventName);
	}

	public void addSubscription(String eventName)
	{
		// Adding a name that is already subscribed leaves the set unchanged.
		add(eventName);
	}
}

/*
 * Keeps a thing's property subscriptions in a HashMap, and each method forwards straight to
 * containsKey, get or put.
 */
package com.brilabex.communications.client.things.properties;

import java.util.HashMap;

/**
 * The property subscriptions of a thing, keyed by property name.
 */
public class PropertySubscriptionCollection extends HashMap<String, PropertySubscription>
{
	private static final long serialVersionUID = 1L;

	public boolean hasSubscription(String propertyName)
	{
		return containsKey(propertyName);
	}

	public PropertySubscription getSubscription(String propertyName)
	{
		return get(propertyName);
	}

	public void addSubscription(String propertyName, PropertySubscription subscription)
	{
		// A second subscription under the same name replaces the first.
		put(propertyName, subscription);
	}
}

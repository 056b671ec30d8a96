package com.brilabex.things.events;

import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.things.Thing;

import java.util.HashSet;

import org.slf4j.Logger;

/**
 * SubscriptionStatus represents an indicator of subscriptions.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class SubscriptionStatus {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(SubscriptionStatus.class);

	// Counts Thing subscribers added through addSubscriber(Thing) and internal ones added through
	// addSubscriber(); isSubscribed reads only this count, not the set.
	private int _subscriptionCount = 0;
	private HashSet<Thing> _subscribedThings;

	@BrilabexExtensionApiMethod(since = {6, 6})
	public HashSet<Thing> getSubscribedThings() {
		// The set is created lazily. removeAllSubscribers sets it back to null, so the next call
		// creates a fresh empty set.
		if (_subscribedThings == null) {
			synchronized (this) {
				if (_subscribedThings == null) {
					_subscribedThings = new HashSet<Thing>();
				}
			}
		}

		return _subscribedThings;
	}

	/**
	 * Adds a new subscriber
	 * 
	 * @param thing
	 *            the thing subscribing to the event
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public void addSubscriber(Thing thing) {
		if (_subscribedThings == null)
			getSubscribedThings();

		if (thing != null) {
			// A Thing already in the set is only logged; only a first add raises the count.
			boolean added = _subscribedThings.add(thing);
			if (added) {
				addSubscriber();
			} else {
				_logger.warn("Attempted to add an already existing subscriber : [{}]", thing.getName());
			}
		} else {
			throw new IllegalArgumentException("thing was null");
		}
	}

	/**
	 * Increments the subscription count, indicating there's an internal subscriber
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public void addSubscriber() {
		_subscriptionCount++;
	}

	/**
	 * Removes all subscribers
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public void removeAllSubscribers() {
		// Also clears internal subscribers that were counted without a Thing.
		_subscriptionCount = 0;
		_subscribedThings = null;
	}

	/**
	 * Removes a subscriber from this service status
	 * @param thing the thing in subscription
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public void removeSubscriber(Thing thing) {
		if (thing != null) {
			try {
				if (_subscribedThings != null) {
					if (_subscribedThings.remove(thing)) {
						removeSubscriber();
					}
				}
			} catch (Exception eRemove) {
				System.err.println("Error Removing Subscriber " + thing.getName() + "...");
			}
		} else {
			throw new IllegalArgumentException("thing was null");
		}
	}

	/**
	 * Decrements the subscription count, if it is above zero.
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public void removeSubscriber() {
		// The count never goes below zero; extra calls at 0 do nothing.
		if (_subscriptionCount > 0)
			_subscriptionCount--;
	}

	/**
	 * Returns true if there are subscribers
	 * 
	 * @return subscribed
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public boolean isSubscribed() {
		return _subscriptionCount > 0;
	}
}

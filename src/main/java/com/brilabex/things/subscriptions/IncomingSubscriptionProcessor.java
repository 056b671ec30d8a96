/*
 * Keeps one thing's event subscription lists and routes subscriber changes from other things onto
 * its events or properties. There are two lists: one counts subscribers from other things, the
 * other counts the thing's own local handlers. initializeEvents builds both lists fresh, and
 * addEventDefinition and removeEventDefinition then keep them in step. subscriberAdded and
 * subscriberRemoved send property events to the source property and all other events to the
 * external list. activateSubscribers and deactivateSubscribers reach each subscribing thing and
 * have its outgoing processor toggle its subscriptions to this thing by name.
 */
package com.brilabex.things.subscriptions;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.things.Thing;
import com.brilabex.things.events.EventSubscriptionList;
import com.brilabex.things.events.SubscriptionStatus;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.events.EventDescriptor;

import org.slf4j.Logger;

/**
 * Class for handling incoming subscriptions to events
 */
public final class IncomingSubscriptionProcessor {
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(IncomingSubscriptionProcessor.class);

	private Thing _thing;
	private EventSubscriptionList _eventSubscriptionList;
	private EventSubscriptionList _localEventSubscriptionList;

	public IncomingSubscriptionProcessor(Thing thing) {
		_thing = thing;
	}

	/*** Getters ***/

	public Thing getThingReference() {
		return _thing;
	}

	public EventSubscriptionList getEventSubscriptions() {
		// The second null check inside the lock stops two threads that both saw null from each
		// creating a list.
		if (_eventSubscriptionList == null) {
			synchronized (this) {
				if (_eventSubscriptionList == null) {
					_eventSubscriptionList = new EventSubscriptionList();
				}
			}
		}

		return _eventSubscriptionList;
	}

	public EventSubscriptionList getLocalEventSubscriptions() {
		// Unlike the external list, this one is never created lazily, so it stays null until
		// initializeEvents runs.
		return _localEventSubscriptionList;
	}

	public SubscriptionStatus getEventSubscriptionStatus(String eventName) {
		// Returns null both when the list does not exist yet and when the event is not in it; this
		// getter never creates the list.
		return _eventSubscriptionList == null ? null : _eventSubscriptionList.get(eventName);
	}

	public SubscriptionStatus getLocalEventSubscriptionStatus(String eventName) {
		return _localEventSubscriptionList == null ? null : _localEventSubscriptionList.get(eventName);
	}

	/*** Subscription Helpers ***/

	public void deactivateSubscribers() {
		// deactivate the reverse subscriptions to this thing when this things events go away
		for (EntityReference thingReference : ThingUtilities.getSubscribers(getThingReference())) {
			Thing thing = ((Thing) thingReference.getReference());

			// A subscriber whose reference yields null is skipped rather than failing the loop.
			if (thing != null) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("De-activating Subscription from " + thingReference.getName() + " to " + _thing.getName());
				}
				// Passes this thing's name so the subscriber toggles only its subscriptions to
				// this thing, leaving its other subscriptions alone.
				thing.getOutgoingSubscriptionProcessor().deactivateSubscriptionsForThing(_thing.getName());
			}
		}
	}

	public void activateSubscribers() {
		// activate the reverse subscriptions to this thing
		for (EntityReference thingReference : ThingUtilities.getSubscribers(getThingReference())) {
			Thing thing = ((Thing) thingReference.getReference());

			if (thing != null) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Activating Subscription from " + thingReference.getName() + " to " + _thing.getName());
				}
				thing.getOutgoingSubscriptionProcessor().activateSubscriptionsForThing(_thing.getName());
			}
		}
	}

	public void initializeEvents() {
		// Both lists are replaced, so any subscribers recorded in the previous lists are
		// discarded.
		_eventSubscriptionList = new EventSubscriptionList();
		_localEventSubscriptionList = new EventSubscriptionList();

		// Add any default event definitions if this thing has them defined
		// Skip auto generated property events because they work differently
		for (EventDefinition eventDefinition : _thing.getInstanceEventDefinitions().values()) {
			// Property events are left out because their subscribers are counted on the property
			// itself, as subscriberAdded shows.
			if (!eventDefinition.isPropertyEvent()) {
				addEventDefinition(eventDefinition);
			}
		}
	}

	public void addEventDefinition(EventDefinition eventDefinition) {
		// Each list is updated only if it exists, so a call made before initializeEvents changes
		// nothing.
		if (_eventSubscriptionList != null) {
			_eventSubscriptionList.addEvent(eventDefinition.getName());
		}

		if (_localEventSubscriptionList != null) {
			_localEventSubscriptionList.addEvent(eventDefinition.getName());
		}
	}

	public void removeEventDefinition(String name) {
		if (_eventSubscriptionList != null) {
			_eventSubscriptionList.removeEvent(name);
		}

		if (_localEventSubscriptionList != null) {
			_localEventSubscriptionList.removeEvent(name);
		}

	}

	public void subscriberAdded(Thing subscriber, EventDescriptor subscription) {
		// Property events go to the named source property, which is looked up without initializing
		// property values; an unknown property is ignored silently.
		if (getThingReference().isPropertyEvent(subscription.getEventName())) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Adding Subscription from " + subscriber.getName() + " to " + _thing.getName() + " on " + subscription.getEventName() + "."
						+ subscription.getSourceProperty());
			}
			ThingProperty prop = (ThingProperty) _thing.getPropertiesWithoutInitializedValues().get(subscription.getSourceProperty());
			if (prop != null) {
				prop.getExternalSubscriptions(subscription.getEventName()).addSubscriber(subscriber);
			}
		} else {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Adding Subscription from " + subscriber.getName() + " to " + _thing.getName() + " on " + subscription.getEventName());
			}
			// Only the external list is consulted here; the local list is counted separately
			// through getLocalEventSubscriptionStatus.
			SubscriptionStatus subscriptionStatus = getEventSubscriptionStatus(subscription.getEventName());
			if (subscriptionStatus != null) {
				subscriptionStatus.addSubscriber(subscriber);
			} else {
				// An event with no entry in the list is logged, and the subscriber is not recorded
				// anywhere.
				_logger.warn("Unable to add subscription to " + _thing.getName() + " : Event " + subscription.getEventName() + " not found");
			}
		}
	}

	public void subscriberRemoved(Thing subscriber, EventDescriptor subscription) {
		// Uses the same routing as subscriberAdded, so a removal reaches the same property or
		// status entry that the addition used.
		if (getThingReference().isPropertyEvent(subscription.getEventName())) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Removing Subscription from " + subscriber.getName() + " to " + _thing.getName() + " on " + subscription.getEventName() + "."
						+ subscription.getSourceProperty());
			}
			ThingProperty prop = (ThingProperty) _thing.getPropertiesWithoutInitializedValues().get(subscription.getSourceProperty());
			if (prop != null) {
				prop.getExternalSubscriptions(subscription.getEventName()).removeSubscriber(subscriber);
			}
		} else {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Removing Subscription from " + subscriber.getName() + " to " + _thing.getName() + " on " + subscription.getEventName());
			}
			SubscriptionStatus subscriptionStatus = getEventSubscriptionStatus(subscription.getEventName());
			if (subscriptionStatus != null) {
				subscriptionStatus.removeSubscriber(subscriber);
			} else {
				// A removal for an event with no entry only logs a warning and leaves every count
				// unchanged.
				_logger.warn("Unable to remove subscription from " + _thing.getName() + " : Event " + subscription.getEventName() + " not found");
			}
		}
	}
}

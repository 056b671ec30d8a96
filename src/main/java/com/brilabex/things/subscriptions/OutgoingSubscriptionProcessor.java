package com.brilabex.things.subscriptions;

import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.utils.ESAPIUtilities;
import com.brilabex.things.Thing;
import com.brilabex.things.events.ActiveEventHandlerCollection;
import com.brilabex.things.events.SubscriptionStatus;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.events.EventDescriptor;

import org.slf4j.Logger;

/**
 * Class for handling outgoing subscriptions to events
 */
public final class OutgoingSubscriptionProcessor {
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(OutgoingSubscriptionProcessor.class);

	private Thing _thing;

	public OutgoingSubscriptionProcessor(Thing thing) {
		_thing = thing;
	}

	/*** Getters ***/

	public Thing getThingReference() {
		return _thing;
	}

	/*** Subscription Methods ***/

	public void deactivateSubscriptions() {
		// Nothing is released for a disabled or stopped thing, matching activateSubscriptions
		// which registers nothing in that state.
		if (!_thing.isEnabled()) {
			return;
		}

		if (!_thing.isRunning()) {
			return;
		}

		// Unsubscribe from everything I'm watching
		for (String sourceThing : _thing.getActiveExternalSubscriptionCollection().keySet()) {

			// Source things that cannot be found are logged and skipped; their handlers stay in
			// the collection.
			Thing sourceThingReference = ThingUtilities.findThingDirect(sourceThing);
			if (sourceThingReference != null) {
				// The collection is read a second time by key, so it is assumed not to change
				// during the loop.
				ActiveEventHandlerCollection eventHandlers = _thing.getActiveExternalSubscriptionCollection().get(sourceThing);

				for (String eventDescriptor : eventHandlers.keySet()) {
					deactivateExternalSubscription(sourceThingReference, eventDescriptor);
				}
			} else {
				_logger.error("Thing " + _thing.getName() + " had a subscription to an unknown thing : " + sourceThing);
			}
		}

		// Internal event handlers
		ActiveEventHandlerCollection eventHandlers = _thing.getActiveLocalEventHandlers();
		for (String eventDescriptor : eventHandlers.keySet()) {
			deactivateInternalSubscription(eventDescriptor);
		}

	}

	public void activateSubscriptions() {
		if (!_thing.isEnabled()) {
			return;
		}

		if (!_thing.isRunning()) {
			return;
		}

		// Source names that resolve to no thing are dropped silently here, whereas deactivation
		// logs them.
		_thing.getActiveExternalSubscriptionCollection()
				.keySet()
				.stream()
				.map(thingName -> ThingUtilities.findThingDirect(thingName))
				.filter(sourceThingReference -> sourceThingReference != null)
				.forEach(
						sourceThingReference -> _thing
								.getActiveExternalSubscriptionCollection()
								.get(sourceThingReference.getName())
								.keySet()
								.stream()
								.forEach(
										key -> activateExternalSubscription(sourceThingReference, key)
										)
				);

		// Internal event handlers
		_thing.getActiveLocalEventHandlers().keySet().stream().forEach(key -> activateInternalSubscription(key));
	}

	/**
	 * Enables the subscriptions for this thing to all things identified by the Source Name
	 *
	 * @param thingName The source name being used to track subscription changes
	 */
	public void activateSubscriptionsForThing(String thingName) {
		// Unknown source names or names without handlers do nothing.
		Thing sourceThingReference = ThingUtilities.findThingDirect(thingName);

		if (sourceThingReference != null) {
			ActiveEventHandlerCollection eventHandlers = _thing.getActiveExternalSubscriptionCollection().get(thingName);

			if (eventHandlers != null) {
				for (String eventDescriptor : eventHandlers.keySet()) {
					activateExternalSubscription(sourceThingReference, eventDescriptor);
				}
			}
		}
	}

	/**
	 * De-activates the subscriptions for this thing to all things identified by the Source Name
	 *
	 * @param thingName The source name being used to track subscription changes
	 */
	public void deactivateSubscriptionsForThing(String thingName) {
		Thing sourceThingReference = ThingUtilities.findThingDirect(thingName);

		if (sourceThingReference != null) {
			ActiveEventHandlerCollection eventHandlers = _thing.getActiveExternalSubscriptionCollection().get(thingName);

			if (eventHandlers != null) {
				for (String eventDescriptor : eventHandlers.keySet()) {
					deactivateExternalSubscription(sourceThingReference, eventDescriptor);
				}
			}
		}
	}

	/**
	 * Activates an external subscription of this thing by registering it as a subscriber on the source thing
	 *
	 * @param thingSource A reference to the source thing in this subscription
	 * @param descriptor The descriptor of this subscription
	 */
	public void activateExternalSubscription(Thing thingSource, String descriptor) {
		EventDescriptor subscription = EventDescriptor.fromExternalDescriptor(descriptor);

		if (thingSource != null) {
			// Registration happens only when both ends are enabled and running; otherwise the
			// reason is logged and nothing is registered.
			if (thingSource.isEnabled() && _thing.isEnabled() && thingSource.isRunning() && _thing.isRunning()) {
				// Register with the source thing
				try {
					// The inner catch swallows any exception from subscriberAdded, so the outer
					// catch is reached only if the inner one's own logging throws.
					try {
						thingSource.getIncomingSubscriptionProcessor().subscriberAdded(_thing, subscription);
					}
					catch (Exception ex) {
						_logger.error("Error notifying things of subscription changes on activate: " + _thing.getName() + " to " + thingSource.getName());
					}
				}
				catch (Exception ex) {
					_logger.error("Error creating external event handler on " + _thing.getName() + " for subscription " + subscription.getEventDescriptor());
				}
			} else if (thingSource.isEnabled() && thingSource.isRunning()) {
				if (!_thing.isEnabled()) {
					_logger.warn("Destination Thing in Subscription Was Not Enabled: " + _thing.getName());
				} else {
					_logger.warn("Destination Thing in Subscription Was Not Running: " + _thing.getName());
				}
			} else {
				if (!thingSource.isEnabled()) {
					if (_logger.isWarnEnabled()) {
						// The source name comes from the descriptor and is cleaned before logging.
						_logger.warn("Source Thing in Subscription Was Not Enabled: {}", ESAPIUtilities.cleanLoggedString(subscription.getSource()));
					}
				} else {
					if (_logger.isWarnEnabled()) {
						_logger.warn("Source Thing in Subscription Was Not Running: {}", ESAPIUtilities.cleanLoggedString(subscription.getSource()));
					}
				}
			}
		} else {
			_logger.error("Invalid Thing in Subscription: " + subscription.getSource());
		}
	}

	/**
	 * Creates an internal subscription on this thing
	 * 
	 * @param descriptor The event descriptor to subscribe
	 */
	public void activateInternalSubscription(String descriptor) {
		EventDescriptor subscription = EventDescriptor.fromLocalDescriptor(descriptor);
		try {
			// Property events are counted on the property's local subscriptions, other events on
			// the local event status kept by this thing's incoming processor.
			if (getThingReference().isPropertyEvent(subscription.getEventName())) {
				String propertyName = subscription.getSourceProperty();
				ThingProperty prop = _thing.internalGetPropertyDirect(propertyName);
				if (prop != null) {
					prop.getLocalSubscriptions(subscription.getEventName()).addSubscriber();
				} else {
					_logger.warn("Unable to add local subscription to " + _thing.getName() + " : Event " + subscription.getEventName() + " : Property "
							+ propertyName + " not found");
				}
			} else {
				// Returns null if initializeEvents has not run, which is logged as an unknown
				// event.
				SubscriptionStatus subscriptionStatus = _thing.getIncomingSubscriptionProcessor().getLocalEventSubscriptionStatus(subscription.getEventName());
				if (subscriptionStatus != null) {
					subscriptionStatus.addSubscriber();
				} else {
					_logger.warn("Unable to add local subscription to " + _thing.getName() + " : Event " + subscription.getEventName() + " not found");
				}
			}
		}
		catch (Exception ex) {
			_logger.error("Error creating internal event handler on " + _thing.getName() + " for subscription " + subscription.getEventDescriptor());
		}
	}

	/**
	 * Deactivates an internal subscription on this thing
	 * 
	 * @param descriptor The event descriptor to unsubscribe
	 */
	public void deactivateInternalSubscription(String descriptor) {
		EventDescriptor subscription = EventDescriptor.fromLocalDescriptor(descriptor);

		if (_logger.isDebugEnabled()) {
			_logger.debug("Deactivating internal subscription for " + subscription.getEventDescriptor());
		}

		// Unlike activation, errors here are not caught and unknown properties or events are
		// ignored silently.
		if (getThingReference().isPropertyEvent(subscription.getEventName())) {
			String propertyName = subscription.getSourceProperty();
			// Looks the property up differently from activation, which uses
			// internalGetPropertyDirect.
			ThingProperty prop = (ThingProperty) _thing.getPropertiesWithoutInitializedValues().get(propertyName);
			if (prop != null) {
				prop.getLocalSubscriptions(subscription.getEventName()).removeSubscriber();
			}
		} else {
			SubscriptionStatus subscriptionStatus = _thing.getIncomingSubscriptionProcessor().getLocalEventSubscriptionStatus(subscription.getEventName());
			if (subscriptionStatus != null) {
				subscriptionStatus.removeSubscriber();
			}
		}
	}

	/**
	 * Deactivates an external subscription of this thing by removing it as a subscriber from the source thing
	 *
	 * @param thingSource A reference to the source thing in this subscription
	 * @param descriptor The descriptor of this subscription
	 */
	public void deactivateExternalSubscription(Thing thingSource, String descriptor) {
		EventDescriptor subscription = EventDescriptor.fromExternalDescriptor(descriptor);

		if (_logger.isDebugEnabled()) {
			_logger.debug("Deactivating external subscription for " + subscription.getEventDescriptor());
		}

		if (thingSource != null) {
			try {
				// A disabled or stopped source is left untouched, so any registration made while
				// it ran is not removed here.
				if (thingSource.isEnabled() && thingSource.isRunning()) {
					thingSource.getIncomingSubscriptionProcessor().subscriberRemoved(_thing, subscription);
				}
			}
			catch (Exception ex) {
				_logger.error("Error notifying things of subscription changes on deactivate: " + _thing.getName() + " to " + thingSource.getName());
			}
		} else {
			_logger.error("Invalid Thing in Subscription: " + subscription.getSource());
		}
	}

}

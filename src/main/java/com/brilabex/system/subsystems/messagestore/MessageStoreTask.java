package com.brilabex.system.subsystems.messagestore;

import com.brilabex.logging.LogUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.messagestore.messages.PropertyMessage;
import com.brilabex.system.subsystems.messagestore.messages.ServiceMessage;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.HashMap;
import java.util.Queue;

import org.slf4j.Logger;

/**
 * Delivers the property writes and service calls taken from a connected thing's message store,
 * after the initial delivery delay. Messages that cannot be delivered are put back in the store
 * by the thing itself.
 */
final class MessageStoreTask implements Runnable {
	private static final Logger _logger = LogUtilities.getInstance().getApplicationLogger(MessageStoreTask.class);

	private final String thingName;
	private final HashMap<String, PropertyMessage> properties;
	private final Queue<ServiceMessage> services;
	private final int deliveryDelay;

	MessageStoreTask(String thingName, HashMap<String, PropertyMessage> properties, Queue<ServiceMessage> services, int deliveryDelay) {
		this.thingName = thingName;
		this.properties = properties;
		this.services = services;
		this.deliveryDelay = deliveryDelay;
	}

	@Override
	public void run() {
		try {
			// gives a thing that has just connected time to finish binding
			if (deliveryDelay > 0) {
				Thread.sleep(deliveryDelay);
			}
			// Deliveries run under a superuser context, which the finally block clears so the
			// thread does not keep it after run returns.
			ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
			// The cast assumes the entity under this name is a RemoteThing. Any other type throws
			// ClassCastException, which is caught below and logged.
			RemoteThing remoteThing = (RemoteThing) ThingManager.getInstance().getEntityDirect(thingName);
			if (remoteThing == null) {
				_logger.warn("Message store entries dropped: connected thing [{}] no longer exists", thingName);
				return;
			}
			// Property writes always go out before the queued service calls.
			remoteThing.sendQueuedPropertyWrites(properties);
			remoteThing.sendQueuedServiceCalls(services);
		} catch (InterruptedException e) {
			// An interrupt during the delay ends the task before any delivery, and the interrupt
			// flag is restored for whoever runs it.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			LogUtilities.logExceptionDetails(MessageStoreTask.class, e, "Message store delivery failed for connected thing: [" + thingName + "]", true);
		} finally {
			ThreadLocalContext.clearSecurityContext();
		}
	}
}

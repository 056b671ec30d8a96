package com.brilabex.system.subsystems.eventprocessing;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.notifications.SubscriberReference;
import com.brilabex.things.events.BrilabexEvent;

/**
 * Entities that receive routed events implement this. EventRouter skips any subscriber that does
 * not. Extensions may not implement it.
 */
@BrilabexExtensionApiClass ( since={7,4}, canExtendOrImplement=false )
public interface IEventProcessor
{
	/**
	 * Process the raw event.
	 *
	 * @param event the event to process
	 * @param subscriberReference the subscriber the event is processed for
	 * @throws Exception if processing fails
	 */
	void processEvent(BrilabexEvent event, SubscriberReference subscriberReference) throws Exception;
	
	/**
	 * Return the identifier of this entity.
	 *
	 * @return the identifier
	 */
	String getID();
}

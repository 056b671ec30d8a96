package com.brilabex.system.subsystems.eventprocessing;

import com.google.common.base.Preconditions;
import com.brilabex.logging.LogUtilities;
import com.brilabex.notifications.SubscriberReference;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.RunAsUserUtilities;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.slf4j.Logger;

/**
 * This class represents the actual event instance.  Wraps the code represented by the subscriber that is to be executed
 * on the thread it is assigned to.
 */
final class EventInstance implements Runnable {
	
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(EventInstance.class);
	
	private final IEventProcessor eventProcessor;
	private final SubscriberReference handler;
	private final BrilabexEvent event;
	
	/**
	 * All three arguments are checked here, when the event is dispatched, so run() never needs to
	 * handle a null event, processor or subscriber.
	 */
	EventInstance(BrilabexEvent event, IEventProcessor processor, SubscriberReference subscriberReference) {
		Preconditions.checkArgument(event != null, "event is null");
		Preconditions.checkArgument(processor != null, "processor is null");
		Preconditions.checkArgument(subscriberReference != null, "subscriberReference is null");
		this.handler = subscriberReference;
		this.eventProcessor = processor;
		this.event = event;
	}

	@Override
	public void run() {
		_logger.trace("Starting event processing for event : {}", this.event.getEventDescriptor());
		
		try {
			
			// Creates a transaction
			TransactionFactory.beginTransactionRequired();
			
			_logger.trace("Starting execution of event : {} on behalf of {}", this.event.getEventDescriptor(), this.handler.getEntityName());

			// Get the original user out of the event and set up the context
			SecurityContext eventSecurityContext = event.getSecurityContext();
			// This check runs inside the transaction. A disabled user's event goes through the
			// catch below: the transaction is marked failed and the handler never runs.
			if (RunAsUserUtilities.isUserEnabled(eventSecurityContext.getName()) == null) {
				throw new SecurityException("User '" + eventSecurityContext.getName() + "' is not enabled");
			}

			// The event runs as the user who raised it, not as the pool thread's previous user. It
			// is set only after that user is confirmed enabled.
			ThreadLocalContext.setSecurityContext(eventSecurityContext);
			
			// Do the actual processing
			this.eventProcessor.processEvent(this.event, this.handler);
			
			// if the transaction has not committed at this point, we can reach this
			// point without throwing an exception.  Setting the transaction success 
			// here will insure that the queued events will get dispatched at both
			// at the event handler level and at the thing level when we have nested
			// config table changed events
			ThreadLocalContext.setTransactionSuccess(true);
			
			_logger.debug("Completed execution of event : {} on behalf of {}", this.event.getEventDescriptor(), this.handler.getEntityName());

		} catch (Throwable throwable) {
			// Catching Throwable means an Error from the handler is also logged and not rethrown,
			// so the pool thread carries on.
			TransactionFactory.failure();
			LicensingSubsystem.getSubsystemInstance().rollback();
			_logger.error("Error Executing Event Handler '" + this.handler.getHandler() + "' for event " + this.event.getEventDescriptor(), throwable);
						
		} finally {
			// The transaction ends before queued events are dispatched, so those events do not run
			// inside this handler's transaction.
			TransactionFactory.endTransactionRequired();
			LicensingSubsystem.getSubsystemInstance().commit();
			// if the transaction was successful, check for any events that should be dispatched because of
			// subsystem or subscribed action. All service invocations will go through a transaction so
			// this is the place to dispatch events to prevent recursive invocation at the time of processing.
			if(ThreadLocalContext.getTransactionSuccessStatus()) {	
				try {
					// A dispatch failure is only logged, so cleanupContext() below still runs.
					ThreadLocalContext.dispatchQueuedEvents();
				}
				catch (Exception e) {
					_logger.error("Unable to process post-subscription events", e);
				}
			}

			// Pool threads are reused. Clearing the context last keeps the next event from
			// inheriting this one's security context or queued events.
			ThreadLocalContext.cleanupContext();
			_logger.trace("Completed event processing for : {} on behalf of {}", this.event.getEventDescriptor(), this.handler.getEntityName());
		}
	}

}

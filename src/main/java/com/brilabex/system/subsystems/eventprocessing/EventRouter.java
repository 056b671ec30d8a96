package com.brilabex.system.subsystems.eventprocessing;

import com.brilabex.common.utils.ApproximatelyBoundedLinkedTransferQueue;
import com.brilabex.common.utils.MonitoredThreadPoolExecutor;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.notifications.SubscriberReference;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.things.events.BrilabexEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Owns the event worker pool. It must go through initialize() and then start() before
 * dispatchEvent queues anything; while it is stopped, events are dropped.
 */
public class EventRouter {

	private static Logger logger = LogUtilities.getInstance().getApplicationLogger(EventRouter.class);

	// Config Table Parameter Keys
	private static final String MINTHREADSIZE_PARAMETER = "minimumThreadPoolSize";
	private static final String MAXTHREADSIZE_PARAMETER = "maximumThreadPoolSize";
	private static final String MAXQUEUESIZE_PARAMETER = "maximumQueueSize";

	// Defaults for Thread Pool
	private static final int DEFAULT_MIN_POOL_SIZE = 16;
	private static final int DEFAULT_MAX_POOL_SIZE = 500;
	/**
	 * Passed with TimeUnit.MINUTES, so 600 means idle threads beyond the minimum are reclaimed
	 * after 10 hours.
	 */
	private static final long DEFAULT_THREAD_LIFE = 600; // Default Thread Life before being reclaimed in Minutes
	/**
	 * The configuration table describes this as the queue length at which another worker thread is
	 * added.
	 */
	private static final int DEFAULT_MAX_QUEUE_SIZE = 200000; // Default Max Entries Until A New Thread is Added to the
																// Pool

	// Initialized Parameters
	private int minPoolSize = DEFAULT_MIN_POOL_SIZE;
	private int maxPoolSize = DEFAULT_MAX_POOL_SIZE;
	private int maxQueueSize = DEFAULT_MAX_QUEUE_SIZE;

	// The Thread Pool Executor
	private MonitoredThreadPoolExecutor workerPool = null;

	// The Default Blocking Queue to be used for de-queuing work if needed - Do
	// Not Use Unless We Cannot Add New Thread
	private BlockingQueue<Runnable> workQueue = null;

	// Server is running flag
	private boolean isRunning = false;

	// Log warning message flag - only log if we receive a subscription request
	private boolean warningMessageLogged = false;

	/**
	 * Initialize Event Router Object
	 */
	public void initialize() {

		try { 
			// Load From Config Table
			Subsystem subsystem = EventProcessingSubsystem.getSubsystemInstance();
			// Each read can throw on its own. Values read before the failure are kept, and the
			// rest keep their defaults.
			this.minPoolSize = subsystem.getIntegerConfigurationSetting(EventProcessingSubsystem.EVENT_QUEUE_SETTINGS, MINTHREADSIZE_PARAMETER);
			this.maxPoolSize = subsystem.getIntegerConfigurationSetting(EventProcessingSubsystem.EVENT_QUEUE_SETTINGS, MAXTHREADSIZE_PARAMETER);
			this.maxQueueSize = subsystem.getIntegerConfigurationSetting(EventProcessingSubsystem.EVENT_QUEUE_SETTINGS, MAXQUEUESIZE_PARAMETER);
		} catch (Exception eParameters) {
			logger.error("Unable to Initialize Event Queue Processor Parameters (loading defaults): " + eParameters.getMessage());
		}
	}

	/**
	 * Start Event Router Object
	 */
	public void start() {

		// Start Up The Queue
		if (workQueue == null)
			workQueue = new ApproximatelyBoundedLinkedTransferQueue<Runnable>(this.maxQueueSize);
		// The queue is built only on the first start(). A restart reuses the cleared queue with
		// its original bound, while the pool sizes take their current values.
		workerPool = new MonitoredThreadPoolExecutor("TWEventProcessor", minPoolSize, maxPoolSize, DEFAULT_THREAD_LIFE, TimeUnit.MINUTES, workQueue);

		// Set the Running Flag To True
		this.isRunning = true;

		// Reset Warning Flag
		warningMessageLogged = false;
	}

	/**
	 * Shutdown Event Router Object
	 */
	public void shutdown() {

		// Shut Down The Work Pool If Defined
		if (workerPool != null) {
			// The guard skips the queue size lookup when info logging is off.
			if (logger.isInfoEnabled())
				logger.info("Clearing Event Queue - {} Entries Will Be Discarded", Integer.valueOf(this.getQueueSize()));
			// Clearing the queue before shutdown() drops pending events instead of letting the
			// pool run them.
			workerPool.getQueue().clear();
			logger.info("Shutting Down Event Queue...");
			workerPool.shutdown();
			logger.info("Event Queue Shut Down...");
		}

		// Set work pool object to null - we should explicitly setup / init new
		// pool
		workerPool = null;

		// Set the ServerIsRunning flag to false - this ensures we don't
		// recognize starting state
		this.isRunning = false;
	}

	/**
	 * Iterates over all of the subscribers that should receive this event publication and hands each one to the worker
	 * pool. Each subscriber is executed in its own transaction under the security context carried by the event.
	 *
	 * @param event the actual event that is being fired causing the subscriber to be processed
	 * @param processors the collection of subscribers related to this event that should be executed
	 * @param subscriber the subscriber reference passed to each processor
	 */
	public void dispatchEvent(BrilabexEvent event, EntityReferenceCollection processors, SubscriberReference subscriber) {

		// If server Is Running - publish
		if (this.isRunning) {

			// Loop through the subscribers should receive this event
			// publication
			for (EntityReference reference : processors) {

				// Grab The Entity Object For The Entity Reference Off The Loop
				RootEntity entity = reference.getReferenceDirect();

				// Should never occur, but if the subscriber is no longer
				// there, log a warning and ignore.
				if (entity == null) {
					logger.warn("Attempted to fire event to Subscriber {}, but that entity no longer exists.", reference.getEntityName());
					// A missing subscriber is skipped; the remaining subscribers still receive the
					// event.
					continue;
				}

				// If the target subscriber is an object (thing, subsystem, or
				// system objects) the subscriber must be an "IEventProcessor"
				if (entity instanceof IEventProcessor) {

					// Every processor receives the same subscriber reference; only the processor
					// differs between instances.
					IEventProcessor processor = (IEventProcessor) entity;

					// Create the actual event instance that will be pushed into
					// a worker thread
					EventInstance eventInstance = new EventInstance(event, processor, subscriber);
					
					// A rejection affects only this subscriber. The event is lost and logged, and
					// the loop continues with the next one.
					try {						
						// Execute the event using a new thread pulled from the worker pool 
						workerPool.execute(eventInstance);						
					} catch (RejectedExecutionException eRejected) {
						// CRITICAL ERROR - Event is rejected because work is
						// over capacity
						logger.error("CRITICAL ERROR: EventRouter is over capacity - events being rejected {}", eRejected.getMessage(), eRejected);
					} catch (Exception eExecute) {
						// Critical Error - EventRouter could not execute event for some other reason. Usually system error condition.
						logger.error("CRITICAL ERROR: EventRouter unable to execute event: {}", eExecute.getMessage(), eExecute);
					}

					// If we get to this point, entity is not the appropriate
					// processor type - log error and toss out - should never
					// occur at this point
				} else {
					logger.error("Entity {} with type {} is not a valid entity type that can be processed.", reference.getName(), reference.getType());
				}
			}
		} else { // Else Server Not Running - log warning
			if (!warningMessageLogged) {
				logger.warn("WARNING: EventProcessing Subsystem is Not Running - cannot process events");
				// This warning is logged once per stop period; start() clears the flag.
				warningMessageLogged = true;
			} // Else have already logged warning and message quit - ignore
				// logging
		}
	}

	// Return The Thread Workers
	public MonitoredThreadPoolExecutor getWorkerPool() { return workerPool; }

	// Return size of current queue - any items in this queue have not been
	// converted into active worker threads yet
	public int getQueueSize() { return workerPool != null ? workerPool.getQueue().size() : 0; }

	// Return running flag
	public boolean isRunning() { return isRunning; }

	// Return & Set Minimum Pool Thread Size
	public int getMinThreadPoolSize() { return this.minPoolSize; }

	/**
	 * The pool size setters only take effect at the next start(). The queue size setter has no
	 * effect once the queue exists.
	 */
	public void setMinThreadPoolSize(int newval) {	this.minPoolSize = newval; }

	// Return & Set Maximum Pool Thread Size
	public int getMaxThreadPoolSize() { return this.maxPoolSize;	}

	public void setMaxThreadPoolSize(int newval) { this.maxPoolSize = newval; }

	// Return & Set Max Queue Size
	public int getMaxEventQueueSize() { return this.maxQueueSize; }

	public void setMaxEventQueueSize(int newval) { this.maxQueueSize = newval; }
	
	/**
	 * reset subsystem performance metrics
	 */
	public void resetsubsystemPerformanceMetrics() {
		// Valid only while the pool exists, that is, between start() and shutdown().
		workerPool.resetBrilabexMetrics();
	}
}

/*
 * Keeps entity changes in step across cluster nodes through a shared, numbered change log. A
 * writer calls addEntityEventToCache to store a list of entity event strings under the next id and
 * bump a shared counter. Each node's scheduled watcher replays every id between its own local id
 * and that counter. A plain name applies a lifecycle event to the entity, while a colon-separated
 * string triggers a custom process event or a federation map reload. Outside clustered mode
 * nothing is scheduled and adds are ignored.
 */
package com.brilabex.things.events;

import com.codahale.metrics.Timer;
import com.google.common.annotations.VisibleForTesting;
import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedLongCounter;
import com.brilabex.cache.SharedPermits;
import com.brilabex.common.utils.ExecutorServiceUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IEntityCustomProcessEvent;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.provider.PersistenceProviderManager;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.federation.FederationClient;
import com.brilabex.system.subsystems.federation.FederationSubsystem;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.cache.Cache;

import org.slf4j.Logger;

public final class EntityEventProcessor {

	public static final String ENTITY_CUSTOM_PROCESS_EVENT_ID_SEPARATOR = ":";
	private static Logger logger = LogUtilities.getInstance().getApplicationLogger(EntityEventProcessor.class);
	private ScheduledExecutorService scheduler;
	/**
	 * Period of the fixed-rate watcher, so each clustered node polls the log about ten times a
	 * second.
	 */
	private final int SCAN_RATE = 100; // ms

	// Singleton instance.
	private static final EntityEventProcessor instance = new EntityEventProcessor();
	/**
	 * Shared change log keyed by change id; each value is the list of entity event strings
	 * published under that id.
	 */
	private static Cache<Long, List<String>> entityEventCache;

	private static SharedLongCounter lastEntityEventChangeLogId;
	/**
	 * Created with one permit, so across the cluster only one writer at a time picks and publishes
	 * the next id.
	 */
	private static SharedPermits entityEventCacheChangePermit;
	/**
	 * Highest change id this node has applied; ids above it, up to the shared counter, are still
	 * pending here. It is also the lock shared by replay and publishing.
	 */
	private final AtomicLong localChangeID = new AtomicLong(0);

	private Timer executionTimeTimer;
	private Timer entityEventCacheProcessingTimer;
	private Timer entityCustomEventProcessingTimer;
	private Timer lifecycleEventProcessingTimer;

	private static final boolean isClustered = PlatformSettings.getInstance().isClusteredModeEnabled();

	class EntityEventWatcher extends TimerTask {
		/**
		 * Task launched on a schedule to check the event cache and apply the changes created during the last poll cycle
		 * on the event change log
		 */
		@Override
		public void run() {
			final Timer.Context timerContext = executionTimeTimer.time();
			try {
				ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
				TransactionFactory.beginTransactionRequired();
				processEntityEventCache();
				ThreadLocalContext.setTransactionSuccess(true);
			} catch (Exception ex) {
				logger.error("EntityEventProcessor failed", ex);
				ThreadLocalContext.setTransactionSuccess(false);
				TransactionFactory.failure();
			} finally {
				ThreadLocalContext.cleanupContext();
				TransactionFactory.endTransactionRequired();
				timerContext.stop();
			}
		}
	}

	@VisibleForTesting
	protected EntityEventProcessor() {
		// Only clustered mode creates the caches, timers and scheduler; otherwise they stay null
		// and nothing polls.
		if (PlatformSettings.getInstance().isClusteredModeEnabled()) {
			logger.info("Starting EntityEventWatcher thread");

			entityEventCache = CacheProvider.getInstance().getCache("EntityEventProcessor_entityEventCache");
			lastEntityEventChangeLogId = CacheProvider.getInstance().getSharedLongCounter(
					EntityEventProcessor.class, "lastEntityEventChangeLogId", 0L, 0, Long.MAX_VALUE);
			entityEventCacheChangePermit = CacheProvider.getInstance().getSharedPermits(
					EntityEventProcessor.class, "entityEventCacheChangePermit", 1);
			// Starts this node at the current shared id, so entries written before it started are
			// not replayed.
			initializeLocalChangeId();
			registerMetrics();
			scheduler = Executors.newSingleThreadScheduledExecutor();
			scheduler.scheduleAtFixedRate(new EntityEventWatcher(), 0, SCAN_RATE, TimeUnit.MILLISECONDS);
		} else {
			logger.info("EntityEventWatcher not running..will only run in cluster mode");
		}
	}

	private void registerMetrics() {
		executionTimeTimer = MetricsStateManager.addOrGetTimer(MetricInfo.CLUSTERING_EVENT_WATCHER_EXECUTION_TIME);
		entityEventCacheProcessingTimer = MetricsStateManager.addOrGetTimer(MetricInfo.CLUSTERING_EVENT_WATCHER_EVENT_CACHE_PROCESSING_TIME);
		entityCustomEventProcessingTimer = MetricsStateManager.addOrGetTimer(MetricInfo.CLUSTERING_EVENT_WATCHER_CUSTOM_EVENT_PROCESSING_TIME);
		lifecycleEventProcessingTimer = MetricsStateManager.addOrGetTimer(MetricInfo.CLUSTERING_EVENT_WATCHER_LIFECYCLE_EVENT_PROCESSING_TIME);
	}

	/**
	 * @return the single instance of EntityEventProcessor
	 */
	public static EntityEventProcessor getInstance() {
		return EntityEventProcessor.instance;
	}

	/**
	 * Publishes thingNames as one log entry. Example: with shared id 7 and local id 5, it first
	 * replays 6 and 7, then writes the list under 8 and sets both counters to 8.
	 */
	public void addEntityEventToCache(List<String> thingNames) {
		if(isClustered) {
			// Spins until the cluster permit is granted; the finally block releases it even when
			// the replay or the write throws.
			while(!entityEventCacheChangePermit.acquire()) {}
			try {
				// Catching up first leaves the local id equal to the shared id, so jumping it to
				// the new id below skips no unapplied entry.
				if (lastEntityEventChangeLogId.get() > localChangeID.get()) {
					processEntityEventCache();
				}
				Long newChangeId = Long.valueOf(lastEntityEventChangeLogId.get() + 1);
				// Uses the same lock as replay, so the watcher cannot run between these steps. The
				// entry is stored before the counter moves, so the counter never points past an
				// unwritten entry.
				synchronized (localChangeID) {
					entityEventCache.put(newChangeId, thingNames);
					lastEntityEventChangeLogId.incrementAndGet();
					localChangeID.set(newChangeId.longValue());
					logger.debug("Setting change Id to {} on {}", newChangeId, PlatformSettings.getInstance().getPlatformId());
				}
			} finally {
				entityEventCacheChangePermit.release();
			}
		}
	}

	/**
	 * Use when creating cache to make sure we catch up
	 */
	private void initializeLocalChangeId() {
		localChangeID.set(lastEntityEventChangeLogId.get());
	}

	/**
	 * Process the entity event change log, applying all changes after the local change id
	 * and advancing the local change id counter.
	 */
	private void processEntityEventCache() {
		if (isClustered) {
			final Timer.Context timerContext = entityEventCacheProcessingTimer.time();
			try {
				synchronized (localChangeID) {
					Set<Long> changeIds = new HashSet<>();
					long currentLocalChangeId = localChangeID.get();
					long lastChangeId = lastEntityEventChangeLogId.get();
					if (currentLocalChangeId == lastChangeId) {
						return;
					}
					// Gathers all pending ids for one bulk read. Example: local 3 and shared 6
					// give ids 4, 5 and 6.
					for (long l = currentLocalChangeId + 1; l <= lastChangeId; l++) {
						changeIds.add(l);
					}
					Map<Long, List<String>> changeMap = entityEventCache.getAll(changeIds);
					for (Long changeId = currentLocalChangeId + 1; changeId <= lastChangeId; changeId++) {
						try {
							List<String> changes = changeMap.get(changeId);
							if (changes != null && !changes.isEmpty()) {
								for (String change : changeMap.get(changeId)) {
									// Any string with a colon goes to custom or federation
									// handling; anything else is taken as an entity name.
									if (change.contains(ENTITY_CUSTOM_PROCESS_EVENT_ID_SEPARATOR)) {
										processEntityCustomProcessEvent(change);
									} else {
										processLifeCycleEvent(change);
									}
								}
							}
						} catch (Exception ex) {
							// A failing entry is logged, not retried: the finally block still
							// advances the local id past it, so later ids keep being applied.
							logger.error("Unable to apply change cache for changeId: ({}) : {}",
									changeId,
									ex.getMessage(),
									ex);
						} finally {
							localChangeID.set(changeId);
						}
					}
				}
			} finally {
				timerContext.stop();
			}
		}
	}

	private void processLifeCycleEvent(String change){
		final Timer.Context timerContext = lifecycleEventProcessingTimer.time();
		try {
			RootEntity entity = getEntityFromManager(change);
			if (entity == null) {
				logger.error("Entity not found for {} ", change);
			} else {
				entity.applyLifeCycleEvent();
			}
		} finally{
			timerContext.stop();
		}
	}

    /**
     * Accepts two forms. name:IEntityCustomProcessEvent calls process on that entity once it is
     * found and implements the interface. subscriber:boundName:FederationClient reloads that
     * client's local subscription maps for boundName. The last part only has to contain the simple
     * class name, and any other part count is logged as unsupported.
     */
    private void processEntityCustomProcessEvent(String change) throws Exception {
		final Timer.Context timerContext = entityCustomEventProcessingTimer.time();
		try {
			// Example: Pump1:IEntityCustomProcessEvent gives two parts and
			// sub:pub:FederationClient gives three; a colon inside a name adds a part and changes
			// the route.
			String[] eventPartsArr = change.split(ENTITY_CUSTOM_PROCESS_EVENT_ID_SEPARATOR);
			if (eventPartsArr.length == 2) {
				RootEntity entity = getEntityFromManager(eventPartsArr[0]);
				if (!eventPartsArr[1].contains(IEntityCustomProcessEvent.class.getSimpleName())) {
					logger.error("Wrong Entity Event ID, should be entityName:" + IEntityCustomProcessEvent.class.getSimpleName() + " ",
							change);
				} else if (entity == null) {
					logger.error("Entity not found for {} ", change);
				} else if (!(entity instanceof IEntityCustomProcessEvent)) {
					logger.error("Entity {} must implement IEntityCustomProcessEvent ", change);
				} else {
					((IEntityCustomProcessEvent) entity).process();
				}
			} else if(eventPartsArr.length == 3){
				if(eventPartsArr[2].contains(FederationClient.class.getSimpleName())) {
					String subscriberName = eventPartsArr[0];
					String boundName = eventPartsArr[1];
					if(subscriberName == null || boundName == null){
						logger.error("Subsribername and boundname cannot be null");
					}
					FederationSubsystem.getSubsystemInstance().getClient(subscriberName).loadLocalThingPropertyAndEventSubscritionMaps(boundName);
				} else{
					logger.error("Wrong Entity Event ID, should be subscriber:publisher:" + FederationClient.class.getSimpleName(),
							change);
				}
			} else {
				logger.error("event format is not supported");
			}
		} finally {
			timerContext.stop();
		}
	}

	/**
	 * On a non-clustered node no scheduler exists, so this only has work to do in cluster mode.
	 */
	public void shutDown() {
		if (scheduler != null) {
			logger.info("Stopping EntityEventProcessor scheduler");
			ExecutorServiceUtilities.attemptShutdown(scheduler);
		}
	}

	/**
	 * Tries things, then subsystems, then persistence providers, returning the first match, or
	 * null if none knows the name.
	 */
	private RootEntity getEntityFromManager(String entityName) {
		RootEntity entity = ThingManager.getInstance().getEntityDirect(entityName);
		if (entity == null) {
			entity = SubsystemManager.getInstance().getEntityDirect(entityName);
		}
		if (entity == null) {
			entity = PersistenceProviderManager.getInstance().getEntityDirect(entityName);
		}
		return entity;
	}
}

/*
 * Keeps entities on this node in step with lifecycle changes that are recorded in a shared change
 * log keyed by change IDs. In clustered mode, a single-thread scheduler runs the watcher every
 * SCAN_RATE ms. Each run reads changes newer than the local ID, looks up every named entity and
 * applies its lifecycle event. Local writers append to the log with a compare-and-set against the
 * local ID, and they first catch up whenever the log has moved on. The local ID is the state that
 * both paths advance, under the instance lock.
 */
package com.brilabex.things.events;

import com.google.common.annotations.VisibleForTesting;
import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedChangeLog;
import com.brilabex.common.utils.ExecutorServiceUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.PersistenceProviderManager;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.managers.ThingManager;

import java.util.List;
import java.util.SortedMap;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public final class EntityStateChangeProcessor {

    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(EntityStateChangeProcessor.class);

    private ScheduledExecutorService scheduler;

    private final int SCAN_RATE = 100; //ms

    private static final EntityStateChangeProcessor instance = new EntityStateChangeProcessor();

    private final SharedChangeLog<String, TreeMap<Long, List<String>>> entityStateChangeCache;

    /**
     * Highest change ID this node has applied or written. It starts at 0, or at the log's last key
     * in clustered mode, so that a joining node does not replay earlier changes.
     */
    private final AtomicLong localChangeID;


    class EntityStateChangeWatcher extends TimerTask {

        @Override
        public void run() {
            updateEntityStateChangeCache();
        }

    }

    @VisibleForTesting
    protected EntityStateChangeProcessor() {
        entityStateChangeCache = CacheProvider.getInstance().getSharedChangeLog(EntityStateChangeProcessor.class, "entityStateChangeCache", "entityStateChangeCache");
        localChangeID = new AtomicLong(0);

        if (PlatformSettings.getInstance().isClusteredModeEnabled()) {
            logger.info("Starting EntityStateChangeWatcher thread");
            initializeLocalChangeId();
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // The initial delay is 0, so the first scan starts at once. A single thread means
            // scans never overlap.
            scheduler.scheduleAtFixedRate(new EntityStateChangeWatcher(), 0, SCAN_RATE, TimeUnit.MILLISECONDS);
        } else {
            logger.info("EntityStateChangeWatcher not running..will only run in cluster mode");
        }
    }

    public static EntityStateChangeProcessor getInstance() {
        return instance;
    }

    /**
     * Synchronized on the same lock as the scan, so a write and a catch-up cannot interleave their
     * updates to localChangeID.
     */
    public synchronized void addEntityStateChangeToCache(List<String> thingNames) {
        // A negative result is treated as a conflict: the log holds changes newer than
        // localChangeID.
        long newChangeId = entityStateChangeCache.compareAndSet(localChangeID.get(), thingNames);

        // Each retry first replays the missed changes, which moves localChangeID to the log's
        // newest key before the append is tried again.
        while (newChangeId < 0) {
            //conflict has occurred, must update local cache
            updateEntityStateChangeCache();
            newChangeId = entityStateChangeCache.compareAndSet(localChangeID.get(), thingNames);
        }
        // Advances to the ID of this node's own write.
        localChangeID.set(newChangeId);
    }

    private void initializeLocalChangeId() {
        SortedMap<Long, List<String>> lastChange = entityStateChangeCache.getLastChange();
        if (!lastChange.isEmpty()) {
            localChangeID.set(lastChange.lastKey());
        }
    }

    private synchronized void updateEntityStateChangeCache() {
        SortedMap<Long,List<String>> changeMap = entityStateChangeCache.getChangesSince(localChangeID.get());

        // A SortedMap iterates its keys in ascending order, so changes are applied in log order.
        for (Long changeId : changeMap.keySet()) {
            try {
                List<String> changes = changeMap.get(changeId);
                for (String change : changes) {
                    RootEntity entity = getEntityFromManager(change);
                    if (entity != null) {
                        entity.applyLifeCycleEvent();
                    } else {
                        logger.error("Entity not found for {} ", change);
                    }
                }
            }
            catch (Exception ex) {
                logger.error("Unable to apply change cache for changeId: ({}) : {}",
                        changeId, ex.getMessage(), ex);
            }
            finally {
                // Set in finally so that a failing change ID is logged once and skipped rather
                // than retried on every scan.
                localChangeID.set(changeId);
            }
        }
    }

    public void shutDown() {
        if (scheduler != null) {
            logger.info("Stopping EntityStateChangeProcessor scheduler");
            ExecutorServiceUtilities.attemptShutdown(scheduler);
        }
    }

    /**
     * Tries ThingManager, then SubsystemManager, then PersistenceProviderManager. The first
     * non-null result wins, and null is returned if none has the name.
     */
    private RootEntity getEntityFromManager(String entityName) {
        RootEntity entity = ThingManager.getInstance().getEntityDirect(entityName);
        if(entity == null){
            entity = SubsystemManager.getInstance().getEntityDirect(entityName);
        }
        if(entity == null){
            entity = PersistenceProviderManager.getInstance().getEntityDirect(entityName);
        }
        return entity;
    }

}

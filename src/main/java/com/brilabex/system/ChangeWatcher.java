package com.brilabex.system;

import com.brilabex.entities.EntityReference;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.sync.ChangeSet;
import com.brilabex.persistence.sync.ISyncLogProvider;
import com.brilabex.persistence.sync.SyncLogEntry;
import com.brilabex.security.permissions.AuthorizationManager;
import com.brilabex.system.configuration.PlatformSettings;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Tracks the model version (the offset in the sync log) this server has seen. Local commits
 * advance it through updateOffset. In clustered mode a watcher thread polls the sync log for the
 * changes other servers committed, refreshes the permissions of the entities they touched and
 * advances the offset. Websocket requests that need a newer model wait on futures that complete
 * once the offset reaches their version.
 */
public final class ChangeWatcher {
	private static final Logger _logger = LogUtilities.getInstance().getApplicationLogger(ChangeWatcher.class);
	private static final long POLL_INTERVAL_MS = 1000;
	private static final ChangeWatcher INSTANCE = new ChangeWatcher();

	// -1 until initialize has read the sync log version.
	private final AtomicInteger _lastOffset = new AtomicInteger(-1);
	/**
	 * Keys are the expected model versions, kept sorted so completeFutures can take every key up
	 * to the offset as one head map; each list holds the futures waiting for that version.
	 */
	private final ConcurrentSkipListMap<Integer, CopyOnWriteArrayList<CompletableFuture<Boolean>>> _waitingFutures = new ConcurrentSkipListMap<>();
	/**
	 * Read and written only under the instance lock, in startWatcher and shutdown, so after
	 * shutdown a later startWatcher can start a new poller.
	 */
	private ScheduledExecutorService _watcher = null;

	private ChangeWatcher() {
	}

	public static ChangeWatcher getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns -1 until initialize has run.
	 */
	public Integer getLastOffset() {
		return _lastOffset.get();
	}

	/**
	 * Reads the current sync log version in clustered mode. Standalone servers write no sync log,
	 * so their offset starts at 0.
	 */
	public void initialize() throws Exception {
		if (!PlatformSettings.getInstance().isClusteredModeEnabled()) {
			_lastOffset.set(0);
			return;
		}
		Integer version = TransactionFactory.createModelTransactionAndReturn(() -> {
			try {
				ITransactionState tx = TransactionFactory.getModelProviderTransaction();
				ISyncLogProvider syncLogProvider = tx.getSyncLogProvider();
				if (syncLogProvider == null) {
					// A transaction without a sync log provider starts at 0, as a standalone
					// server does.
					return 0;
				}
				return syncLogProvider.getCurrentVersion((Connection) tx.getTransactionObject());
			} catch (Exception e) {
				throw new IllegalStateException("Unable to read the model version: " + e.getMessage(), e);
			}
		});
		_lastOffset.set(version);
		_logger.info("Change watcher initialized at model version {}", version);
	}

	/**
	 * Starts polling the sync log in clustered mode; does nothing on a standalone server.
	 */
	public synchronized void startWatcher() throws Exception {
		if (_watcher != null || !PlatformSettings.getInstance().isClusteredModeEnabled()) {
			return;
		}
		_watcher = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "ChangeWatcher");
			// A daemon thread, so the poller never keeps the JVM running.
			thread.setDaemon(true);
			return thread;
		});
		// With a fixed delay, each poll starts one second after the previous one ends, so polls
		// never overlap.
		_watcher.scheduleWithFixedDelay(this::pollChanges, POLL_INTERVAL_MS, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	public synchronized void shutdown() {
		if (_watcher != null) {
			_watcher.shutdownNow();
			_watcher = null;
		}
		// Nothing will advance the offset any more, so waiting requests are released as failed.
		for (CopyOnWriteArrayList<CompletableFuture<Boolean>> futures : _waitingFutures.values()) {
			// complete has no effect on a future that is already completed, so futures released
			// with true stay true.
			futures.forEach(f -> f.complete(Boolean.FALSE));
		}
		_waitingFutures.clear();
	}

	/**
	 * Moves the offset forward (never back) and completes the futures waiting for any version up
	 * to it.
	 */
	public void updateOffset(Integer modelVersion) {
		if (modelVersion == null) {
			return;
		}
		// For example, with the offset at 12, a late call with 9 leaves it at 12.
		_lastOffset.accumulateAndGet(modelVersion, Math::max);
		completeFutures();
	}

	/**
	 * The future completes with true once the offset reaches expectedModelVersion; at once when it
	 * already has.
	 */
	public void addWSCompletableFuture(Integer expectedModelVersion, CompletableFuture<Boolean> future) {
		_waitingFutures.computeIfAbsent(expectedModelVersion, k -> new CopyOnWriteArrayList<>()).add(future);
		completeFutures();
		// The list may have been completed and removed concurrently; the offset never goes back.
		if (_lastOffset.get() >= expectedModelVersion) {
			future.complete(Boolean.TRUE);
		}
	}

	private void completeFutures() {
		int offset = _lastOffset.get();
		// The head map is inclusive, so a request waiting for version 12 is released when the
		// offset reaches exactly 12. Removing through the iterator removes the entry from the map
		// itself, and a second caller completing the same list again has no effect.
		Iterator<Map.Entry<Integer, CopyOnWriteArrayList<CompletableFuture<Boolean>>>> iterator = _waitingFutures.headMap(offset, true).entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, CopyOnWriteArrayList<CompletableFuture<Boolean>>> entry = iterator.next();
			entry.getValue().forEach(f -> f.complete(Boolean.TRUE));
			iterator.remove();
		}
	}

	private void pollChanges() {
		try {
			ChangeSet changeSet = TransactionFactory.createModelTransactionAndReturn(() -> {
				try {
					ITransactionState tx = TransactionFactory.getModelProviderTransaction();
					ISyncLogProvider syncLogProvider = tx.getSyncLogProvider();
					if (syncLogProvider == null) {
						return null;
					}
					return syncLogProvider.getChangesSince((Connection) tx.getTransactionObject(), _lastOffset.get());
				} catch (Exception e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			});
			// A change set not beyond the offset was already covered, for example by local commits
			// through updateOffset, so permissions are not reloaded for it.
			if (changeSet == null || changeSet.getCurrentVersion() <= _lastOffset.get()) {
				return;
			}
			Set<EntityReference> permissionChanges = new HashSet<>();
			for (Map.Entry<EntityReference, SyncLogEntry> change : changeSet.getChanges().entrySet()) {
				_logger.debug("Remote change {} on {}", change.getValue().getChanges(), change.getKey());
				if (change.getValue().getChanges().contains(SyncLogEntry.PERMISSIONS)) {
					permissionChanges.add(change.getKey());
				}
			}
			if (!permissionChanges.isEmpty()) {
				// Permissions are reloaded before the offset moves, so a request released by the
				// new offset already sees the refreshed permissions.
				AuthorizationManager.getInstance().reloadEntityPermissions(permissionChanges);
			}
			updateOffset(changeSet.getCurrentVersion());
		} catch (Exception e) {
			// Catching every exception keeps the scheduled task alive, since an exception escaping
			// it would cancel all later runs. The offset is unchanged, so the next poll asks again
			// from the same version.
			_logger.error("Change watcher failed to read the sync log: {}", e.getMessage(), e);
		}
	}
}

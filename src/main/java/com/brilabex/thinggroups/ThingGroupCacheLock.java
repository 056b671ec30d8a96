/*
 * Coordinates readers that build thing group cache data with writers that change the thing group
 * model, using one static StampedLock shared by every caller. A reader first runs its generator
 * under an optimistic stamp. Only when a write overlapped does it take a timed read lock and run
 * the generator a second time. Writers run their action under the exclusive write lock. Reader
 * timings are recorded as hierarchical statistics, split by whether the fallback path was taken.
 */
package com.brilabex.thinggroups;

import com.brilabex.logging.LogUtilities;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.subsystems.utilization.UtilizationStatistics;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;

public class ThingGroupCacheLock {
	private static Logger ERRLOG = LogUtilities.getInstance().getErrorLogger(ThingGroupCacheLock.class);
	private static final String STAT_NODE_LOCK = "lock";
	private static final String STAT_NODE_EX = "ex";
	private static final String STAT_NODE_NONEX = "nex";
	
	/**
	 * Shared by all callers. StampedLock is not reentrant, so a thread holding the write lock that
	 * then asks for the read lock would wait on itself.
	 */
	private static StampedLock lock = new StampedLock();
	
	public static Object createEntryInLock(String statName, Supplier<?> dataGenerator) {
		// Hierarchical stats names for this operation
		String statNameComputeLock = UtilizationStatistics.VISIBILITYPERMISSIONS.buildStatisticName("tg", "vpd", statName, STAT_NODE_LOCK);
		String statNameComputeLockEx = UtilizationStatistics.VISIBILITYPERMISSIONS.buildStatisticName("tg", "vpd", statName, STAT_NODE_LOCK, STAT_NODE_EX);
		String statNameComputeLockNonEx = UtilizationStatistics.VISIBILITYPERMISSIONS.buildStatisticName("tg", "vpd", statName, STAT_NODE_LOCK, STAT_NODE_NONEX);
		
		// All three statistics begin, but the finally block ends only the lock statistic plus one
		// of ex or nex, chosen by writeOccurred.
		UtilizationStatistics.VISIBILITYPERMISSIONS.beginStatistic(statNameComputeLock);
		UtilizationStatistics.VISIBILITYPERMISSIONS.beginStatistic(statNameComputeLockEx);
		UtilizationStatistics.VISIBILITYPERMISSIONS.beginStatistic(statNameComputeLockNonEx);
		boolean writeOccurred = false;
		try {
			// try optimistic read
			long stamp = lock.tryOptimisticRead();
			Object data = dataGenerator.get();
			
			// check if write has occurred after the optimistic read
			writeOccurred = !lock.validate(stamp);
			// The first result is discarded here because the model may have changed while it was
			// being built; the generator runs again under the read lock, so no writer can change
			// the state while it runs.
			if (writeOccurred) {
				// The thread updating the ThingGroup model must not wait for its own write lock
				if (ThreadLocalContext.isUpdatingThingGroupsCache()) {
					String errMsg = "Attempted to create/get ThingGroup cache data in the thread updating the ThingGroup Model.";
					ERRLOG.error(errMsg);
					throw new RuntimeException(errMsg);
				}
				
				long maxWaitTime = PlatformSettings.getInstance().getThingGroupCacheLockMaxWaitTime();
				try {
					// read lock with configured max wait time
					stamp = lock.tryReadLock(maxWaitTime, TimeUnit.MILLISECONDS);
					if (stamp == 0) {
						String errMsg = "Could not acquire ThingGroupCacheLock within configured timeout of " + maxWaitTime + " milliseconds.";
						ERRLOG.error(errMsg);
						throw new RuntimeException(errMsg);
					}
				} catch (InterruptedException e) {
					String errMsg = "Thread interrupted while trying to acquire ThingGroupCacheLock within configured timeout of " + maxWaitTime + " milliseconds.";
					ERRLOG.error(errMsg, e);
					throw new RuntimeException(errMsg, e);
				}
				
				// The finally releases the read stamp even if the generator throws, so a failing
				// reader never blocks later writers.
				try {
					data = dataGenerator.get();
				} finally {
					// release lock
					lock.unlockRead(stamp);
				}
			}
			
			return data;
		} finally {
			UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(statNameComputeLock);
			if (writeOccurred) {
				UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(statNameComputeLockEx);
			} else {
				UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(statNameComputeLockNonEx);
			}
		}
	}
	
	/**
	 * Blocks with no timeout until all readers and writers have released, then runs the action
	 * with a null argument. Readers that start optimistically during the action will redo their
	 * work.
	 */
	public static void updateEntryInLock(Consumer<Void> action) {
		long stamp = lock.writeLock();
		try {
			action.accept(null);
		} finally {
			// release lock
			lock.unlockWrite(stamp);
		}
	}
}

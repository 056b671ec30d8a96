package com.brilabex.locking;

import com.brilabex.common.lambda.ErrorableRunnable;
import com.brilabex.system.clustering.ZookeeperHelper;
import com.brilabex.system.configuration.PlatformSettings;

/**
 * Wrapper utility class for obtaining instances of Lock, and using with() to run code within a lock.
 *
 * @see Lock
 * @see ZookeeperSemaphore
 * @see LocalSemaphore
 */
public class LockHelper {

    /**
     * Evaluated when the class is first used, even with clustering off. The mutex/ and semaphore/
     * subpaths keep a mutex and a semaphore of the same name apart.
     */
    private static final String ZOOKEEPER_NODE_PREFIX = ZookeeperHelper.getInstance().getZKNamespace() + "/locking/";

    /**
     * Obtain a new mutex using the given name. A mutex is implemented using a semaphore with a single
     * lock.
     */
    public static Lock getMutex(String name) throws Exception {
        // Each call returns a new object. Callers share state through the ZooKeeper path when
        // clustered, and otherwise through LocalSemaphore's static map keyed by name.
        if (PlatformSettings.getInstance().isClusteredModeEnabled()) {
            return new ZookeeperSemaphore(
                    ZookeeperHelper.getInstance().getCurator(),
                    ZOOKEEPER_NODE_PREFIX + "mutex/" + name,
                    1
            );
        } else {
            return new LocalSemaphore(name, 1);
        }
    }

    /**
     * Runs the given instructions while the thread holds a mutex with this name.
     *
     * @param name Unique name of this mutex
     * @param run  Code to run, of the form () -> { ... }
     */
    public static void withMutex(String name, ErrorableRunnable run) throws Exception {
        Lock lock = getMutex(name);
        // lock is outside the try, so unlock runs only once the lock is held, whether or not run
        // throws. The exception still propagates.
        lock.lock();
        try {
            run.run();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Obtain a new semaphore using the given name. The semaphore will have maxLocks number of available leases.
     *
     * @param name     Unique name of this semaphore
     * @param maxLocks Number of leases available at the same time for this semaphore
     */
    public static Lock getSemaphore(String name, int maxLocks) throws Exception {
        if (PlatformSettings.getInstance().isClusteredModeEnabled()) {
            return new ZookeeperSemaphore(
                    ZookeeperHelper.getInstance().getCurator(),
                    ZOOKEEPER_NODE_PREFIX + "semaphore/" + name,
                    maxLocks
            );
        } else {
            return new LocalSemaphore(name, maxLocks);
        }
    }

    /**
     * Runs the given instructions while holding a semaphore with matching name and maxLocks count.
     *
     * @param name     Unique name of this semaphore
     * @param maxLocks Number of leases available at the same time for this semaphore
     * @param run      Code to run, of the form () -> { ... }
     */
    public static void withSemaphore(String name, int maxLocks, ErrorableRunnable run) throws Exception {
        // Callers using the same name should pass the same maxLocks. Locally, the count of the
        // semaphore created first is the one in force.
        Lock lock = getSemaphore(name, maxLocks);
        lock.lock();
        try {
            run.run();
        } finally {
            lock.unlock();
        }
    }

}

package com.brilabex.locking;

import com.brilabex.logging.LogUtilities;

import java.util.Collection;
import java.util.Objects;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreV2;
import org.apache.curator.framework.recipes.locks.Lease;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;

public class ZookeeperSemaphore implements Lock {

    private final static Logger LOGGER = LogUtilities.getInstance().getApplicationLogger(ZookeeperSemaphore.class);

    private final InterProcessSemaphoreV2 semaphore;

    /**
     * Leases taken through this object only, most recent on top. unlock returns them last-in,
     * first-out.
     */
    private final Stack<Lease> leases = new Stack<>();

    private final String lockPath;

    private final int maxLeases;

    /**
     * Constructs an inter-process semaphore that has maxLeases permits available at one time. If using this
     * as a mutex, maxLeases can be set to one.
     *
     * @param framework Zookeeper connection instance in use
     * @param lockPath  Zookeeper path this semaphore is locking at
     * @param maxLeases Number of permits allowed at the same time
     */
    public ZookeeperSemaphore(CuratorFramework framework, String lockPath, int maxLeases) {
        this(new InterProcessSemaphoreV2(framework, lockPath, maxLeases), lockPath, maxLeases);
    }

    /**
     * Takes a prebuilt InterProcessSemaphoreV2. lockPath appears only in messages, and maxLeases
     * is used only by availableLocks.
     */
    ZookeeperSemaphore(InterProcessSemaphoreV2 semaphore, String lockPath, int maxLeases) {
        this.lockPath = lockPath;
        this.maxLeases = maxLeases;
        this.semaphore = semaphore;
    }

    /**
     * Block until we obtain a new lock on this semaphore across all servers in the cluster.
     *
     * @throws LockingException if there is an error when obtaining this lock.
     */
    @Override
    public void lock() throws LockingException {
        try {
            LOGGER.debug("attempting to acquire lock {}", lockPath);
            // Blocks with no time limit. The monitor is not held while waiting, so other calls on
            // this object can proceed until a lease arrives.
            Lease lease = semaphore.acquire();
            synchronized (this) {
                leases.push(lease);
            }
            LOGGER.debug("acquired lock {}", lockPath);
        } catch (Exception e) {
            throw new LockingException("Unable to acquire lock for " + lockPath, e);
        }
    }

    /**
     * Try to obtain a lock on this semaphore for the given timeout duration.
     *
     * @param timeout  How long to wait
     * @param timeUnit Unit of time to wait; e.g. seconds, milliseconds
     * @return False on timeout, True to indicate that the lock was properly held.
     * @throws LockingException if there is an error obtaining this lock.
     */
    @Override
    public boolean tryLock(long timeout, TimeUnit timeUnit) throws LockingException {
        try {
            LOGGER.debug("attempting to acquire lock {}", lockPath);
            Lease lease = semaphore.acquire(timeout, timeUnit);
            // Curator signals a timeout with a null lease rather than an exception.
            if (lease == null) {
                LOGGER.debug("timeout while acquiring lock {}", lockPath);
                return false;
            }
            synchronized (this) {
                leases.push(lease);
            }
            LOGGER.debug("acquired lock {}", lockPath);
            return true;
        } catch (Exception e) {
            throw new LockingException("Unable to acquire lock for " + lockPath, e);
        }
    }

    /**
     * Returns the most recently obtained lease of this semaphore.
     *
     * @throws LockingException if an error occurs when releasing this lock.
     */
    @Override
    public synchronized void unlock() throws LockingException {
        // Only leases taken through this object can be returned here. Leases held by other objects
        // or servers are not affected, and an empty stack only logs a warning.
        if (!leases.isEmpty()) {
            try {
                // The lease is popped before returnLease, so if returning it throws, it is no
                // longer on the stack.
                Lease lease = leases.pop();
                this.semaphore.returnLease(lease);
                LOGGER.debug("released lock {}", lockPath);
            } catch (Exception e) {
                throw new LockingException("Unable to release lock for " + lockPath, e);
            }
        } else {
            LOGGER.warn("Attempt to release lock {}, but no leases are currently held", lockPath);
        }
    }

    /**
     * Returns true if this semaphore has active leases
     */
    @Override
    public synchronized boolean isLocked() throws LockingException {
        // The local check runs first and skips the ZooKeeper round trip when this object already
        // holds a lease.
        return hasLocalLeases() || hasRemoteLeases();
    }

    /**
     * Returns the number of available locks
     */
    public synchronized int availableLocks() throws LockingException {
        try {
            // Participant nodes are counted across every server using this path, not just this
            // object.
            Collection<String> nodes = this.semaphore.getParticipantNodes();
            if (nodes == null) return maxLeases;
            return maxLeases - nodes.size();
        } catch (KeeperException.NoNodeException ne) {
            // path has not been created yet, so there are no active leases
            return maxLeases;
        } catch (Exception e) {
            throw new LockingException("Unable to check lock status for " + lockPath, e);
        }
    }

    public synchronized void unlockAllLocalLeases() throws LockingException {
        try {
            if (!leases.isEmpty()) {
                // The stack is cleared only after returnAll succeeds; on failure it keeps every
                // lease.
                this.semaphore.returnAll(this.leases);
                this.leases.clear();
            }
        } catch (Exception e) {
            throw new LockingException("Unable to release all locks for " + lockPath, e);
        }
    }

    private synchronized boolean hasLocalLeases() {
        return !leases.isEmpty();
    }

    private synchronized boolean hasRemoteLeases() throws LockingException {
        // Only a null semaphore passed to the package-private constructor can fail here.
        Objects.requireNonNull(semaphore, "semaphore must be initialized");

        try {
            Collection<String> nodes = this.semaphore.getParticipantNodes();
            return nodes != null && nodes.size() > 0;
        } catch (KeeperException.NoNodeException ne) {
            // path has not been created yet, so there are no active leases
            return false;
        } catch (Exception e) {
            throw new LockingException("Unable to check lock status for " + lockPath, e);
        }
    }

}

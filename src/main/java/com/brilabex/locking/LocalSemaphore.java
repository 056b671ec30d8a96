/*
 * Maps each name to one process-wide counting semaphore, so every instance built with the same
 * name shares its permits. createLock registers the semaphore in the static map on first use. lock
 * and tryLock take permits from it, and unlock returns one only while fewer than maxLocks are
 * free. destroyLock drops the entry, so the next acquisition starts a fresh semaphore.
 */
package com.brilabex.locking;

import com.brilabex.logging.LogUtilities;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class LocalSemaphore implements Lock {
    private final static Logger LOGGER = LogUtilities.getInstance().getApplicationLogger(LocalSemaphore.class);
    /**
     * Keyed by name, shared across all instances, and kept until destroyLock removes the entry.
     */
    private static ConcurrentHashMap<String, Semaphore> map = new ConcurrentHashMap<String, Semaphore>();

    private String name;
    private int maxLocks;

    public LocalSemaphore(String name, int maxLocks) {
        this.name = name;
        this.maxLocks = maxLocks;
    }

    @Override
    public void lock() throws LockingException {
        try {
            LOGGER.debug("attempting to acquire lock {}", name);
            // Created on first acquisition. The monitor is not held while waiting, so other calls
            // on this same object can proceed until a permit arrives.
            Semaphore semaphore = createLock();
            semaphore.acquire();
            LOGGER.debug("acquired lock {}", name);
        } catch (InterruptedException e) {
            throw new LockingException("Unable to acquire lock for " + name, e);
        }
    }

    @Override
    public boolean tryLock(long timeout, TimeUnit unit) throws LockingException {
        try {
            LOGGER.debug("attempting to acquire lock {}", name);
            Semaphore semaphore = createLock();
            boolean acquired = semaphore.tryAcquire(timeout, unit);
            if (acquired) {
                LOGGER.debug("acquired lock {}", name);
            } else {
                LOGGER.debug("timeout while acquiring lock {}", name);
            }
            return acquired;
        } catch (InterruptedException e) {
            throw new LockingException("Unable to acquire lock for " + name, e);
        }
    }

    @Override
    public synchronized void unlock() {
        Semaphore semaphore = map.get(name);
        // A free-permit count below maxLocks counts as held, whoever took it. With maxLocks 2 and
        // one permit taken, 1 < 2, so a permit is released; with 2 free, nothing is released and a
        // warning is logged.
        if (semaphore != null && semaphore.availablePermits() < maxLocks) {
            semaphore.release();
            LOGGER.debug("released lock {}", name);
        } else {
            LOGGER.warn("Attempt to release lock {}, but no leases are currently held", name);
        }
    }

    @Override
    public synchronized boolean isLocked() {
        Semaphore semaphore = map.get(name);
        return semaphore != null && semaphore.availablePermits() < maxLocks;
    }

    /**
     * Returns the number of available locks
     */
    public synchronized int availableLocks() {
        Semaphore semaphore = map.get(name);
        // No semaphore yet means nothing has acquired, so all maxLocks are reported free.
        return semaphore == null ? maxLocks : semaphore.availablePermits();
    }

    public synchronized Semaphore createLock() {
        Semaphore semaphore = map.get(name);
        if (semaphore == null) {
            semaphore = new Semaphore(maxLocks);
            // putIfAbsent settles races with other instances, which hold a different monitor. The
            // loser adopts the semaphore already registered, so that semaphore's permit count is
            // the one in effect.
            Semaphore existing = map.putIfAbsent(name, semaphore);
            if (existing != null) {
                semaphore = existing;
            }
        }
        return semaphore;
    }

    /**
     * Removes the lock from the map and releases its permits.
     */
    public synchronized void destroyLock() {
        Semaphore semaphore = map.remove(name);
        if (semaphore != null) {
            // Releasing maxLocks permits lets threads still blocked on the removed semaphore
            // return from acquire.
            semaphore.release(maxLocks);
        }
    }

}

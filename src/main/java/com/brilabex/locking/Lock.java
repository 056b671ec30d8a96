/*
 * Lock operations: lock blocks, tryLock waits up to a timeout and reports success, unlock
 * releases, and isLocked reports whether leases are held.
 */
package com.brilabex.locking;

import java.util.concurrent.TimeUnit;

public interface Lock {
    public void lock() throws LockingException;

    public boolean tryLock(long timeout, TimeUnit timeUnit) throws LockingException;

    public void unlock() throws LockingException;

    public boolean isLocked() throws LockingException;
}

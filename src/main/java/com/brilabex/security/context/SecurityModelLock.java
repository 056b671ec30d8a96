package com.brilabex.security.context;

import com.brilabex.logging.LogUtilities;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * A class for locking security model modification, so that security contexts
 * are not created from a security model that is being updated concurrently.
 */
public class SecurityModelLock {
    static StampedLock lock = new StampedLock();
    private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(SecurityModelLock.class);

    /**
     * This method should be wrapped around any code that creates a security context for a query.
     * Don't use this method around code that modifies the security model.
     * The context is first built under an optimistic read; if the security model changed
     * meanwhile, it is built again under a read lock.
     */
    public static SecurityContext createSecurityContextInLock(Supplier<SecurityContext> createSecurityContext) {
        // The supplier runs once without blocking. Its result is kept only if no write lock was
        // taken since this stamp.
        long stamp = lock.tryOptimisticRead();
        SecurityContext context;
        try {
            context = createSecurityContext.get();
        } catch (RuntimeException e) {
            if (lock.validate(stamp)) {
                throw e;
            }
            context = null;
        }
        if (!lock.validate(stamp)) {
            // StampedLock is not reentrant. A thread holding the write lock would only wait out
            // the timeout here, so it fails at once.
            if (ThreadLocalContext.isUpdatingSecurityModel()) {
                throw new RuntimeException("Attempted to create a security context in the thread " +
                        "updating the security model.");
            }
            // The timeout is in milliseconds. tryReadLock returns 0 when it runs out.
            long maxWaitTime = PlatformSettings.getInstance().getSecurityModelLockMaxWaitTime().intValue();
            try {
                stamp = lock.tryReadLock(maxWaitTime, TimeUnit.MILLISECONDS);
                if (stamp == 0) {
                    String message = "Could not acquire SecurityModelLock within configured timeout of " +
                            maxWaitTime + " milliseconds.";
                    LOG.warn(message);
                    throw new RuntimeException(message);
                }
            } catch (InterruptedException e) {
                String message = "Thread interrupted whie trying to acquire SecurityModelLock within configured" +
                        " timeout of " + maxWaitTime + " milliseconds.";
                LOG.error(message, e);
                throw new RuntimeException(message, e);
            }
            try {
                // The first result is discarded and the context is rebuilt under the read lock.
                context = createSecurityContext.get();
            }
            finally {
                // The lock is released even if the supplier throws.
                lock.unlock(stamp);
            }
        }
        return context;
    }

    /**
     * This method should be wrapped around code that updates the security model.
     */
    public static void updateSecurityModelInLock(Consumer<Void> updateModel) {
        // This blocks with no timeout. Taking it invalidates every optimistic stamp held by
        // readers.
        long stamp = lock.writeLock();
        try {
            // The consumer is always given null.
            updateModel.accept(null);
        } finally {
            lock.unlock(stamp);
        }
    }
}

/*
 * Gives each calling thread its own ForkJoinPool, held in a ThreadLocal, whose worker threads take
 * on the security and transaction contexts that the creating thread held when the pool was built.
 * createForkJoinPool stores the pool and raises a per-thread reference count. clearForkJoinPool
 * lowers that count and shuts the pool down and removes it once the count falls below one, so
 * creates and clears should be paired on the same thread. Workers install the captured contexts in
 * onStart and clear them in onTermination, marking the transaction as failed when a worker ends
 * with an exception.
 */
package com.brilabex.utils;

import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.ThreadLocalTransactionContext;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class InheritableForkJoinPoolManager  {

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(InheritableForkJoinPoolManager.class);

    private final static ThreadLocal<ForkJoinPool> _customForkJoinPool = new ThreadLocal<>();

    private final static LoggingExceptionHandler _exceptionHandler = new LoggingExceptionHandler();

    private final static int _processorCount = Runtime.getRuntime().availableProcessors();
    /**
     * Caps default parallelism at 20, so 8 processors give 8 and 32 processors give 20.
     */
    private final static int _parallelism = Math.min(20, _processorCount);

    public static void createForkJoinPool() {
        createForkJoinPool(_parallelism);
    }

    public static void createForkJoinPool(int parallelism) {
        ForkJoinPool.ForkJoinWorkerThreadFactory factory = getCustomForkJoinWorkerThreadFactory();

        // The final true puts the pool in asynchronous FIFO mode for forked tasks that are never
        // joined, and the handler logs any exception that ends a worker thread.
        ForkJoinPool pool = new ForkJoinPool(
                parallelism,
                factory,
                _exceptionHandler,
                true
        );
        _customForkJoinPool.set(pool);
        references.get().incrementAndGet();
    }

    public static ForkJoinPool getForkJoinPool() {
        // Returns null on a thread that has not created a pool, or after its pool was cleared.
        return _customForkJoinPool.get();
    }

    public static void clearForkJoinPool() {
        // With two creates followed by two clears, the count goes 1 and then 0, so only the second
        // clear shuts the pool down.
        int referenceCount = references.get().decrementAndGet();
        if(referenceCount < 1) {
            ForkJoinPool fjp = _customForkJoinPool.get();
            if (fjp != null) {
                // Stops the pool at once, attempting to cancel its outstanding tasks, before the
                // ThreadLocal slot is dropped.
                fjp.shutdownNow();
                _logger.info("Called ShutdownNow Local ForkJoin Pool for {}", Thread.currentThread().getName());
                _customForkJoinPool.remove();
                _logger.info("Removed Local ForkJoin Pool for {}", Thread.currentThread().getName());
            }
        }
    }

    protected static ForkJoinPool.ForkJoinWorkerThreadFactory getCustomForkJoinWorkerThreadFactory() {
        return new InheritableForkJoinWorkerThreadFactory();
    }

    static class InheritableForkJoinWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {

        private SecurityContext _securityContext;
        private ThreadLocalTransactionContext.TransactionContext _transactionContext;

        public InheritableForkJoinWorkerThreadFactory() {
            // The contexts are read on the thread that builds the factory, which is the caller of
            // createForkJoinPool, so every worker of that pool gets the same captured objects.
            _securityContext = ThreadLocalContext.getSecurityContext();
            _transactionContext = ThreadLocalTransactionContext.getTransactionContext();
        }

        public final ForkJoinWorkerThread newThread(ForkJoinPool pool) {
            return new InheritableForkJoinWorkerThread(pool, _securityContext, _transactionContext);
        }
    }

    static class InheritableForkJoinWorkerThread extends ForkJoinWorkerThread {

        private SecurityContext _securityContext;
        private ThreadLocalTransactionContext.TransactionContext _transactionContext;

        protected InheritableForkJoinWorkerThread(ForkJoinPool pool,
                                                  SecurityContext securityContext,
                                                  ThreadLocalTransactionContext.TransactionContext transactionContext) {
            super(pool);

            _securityContext = securityContext;
            _transactionContext = transactionContext;
        }

        @Override
        protected void onStart() {
            super.onStart();
            // onStart runs on the new worker itself, so these thread-local setters bind the
            // contexts to the worker thread.
            ThreadLocalContext.setSecurityContext(_securityContext);
            ThreadLocalTransactionContext.setTransactionContext(_transactionContext);

            _logger.debug("Set Context On Thread {}" , Thread.currentThread().getName());
        }

        @Override
        protected void onTermination(Throwable exception) {

        	if(exception != null) {
        		_logger.error("{} {}",exception.getMessage(), exception);

        		try {
        			// A failure while marking the transaction is only logged, so the contexts
        			// below are still cleared.
        			TransactionFactory.failure();
        			_logger.error("Marked trasaction as failure from this thread");
        		}catch(Exception exp) {
        			_logger.error("Error marking trasaction as failure {} {}", exp.getMessage(), exp);
        		}        		
        	}
        	
        	// The contexts are cleared before super.onTermination, so the worker no longer holds
        	// them as it exits.
        	ThreadLocalTransactionContext.clearTransactionContext();
        	ThreadLocalContext.clearSecurityContext();
        	_logger.debug("Removed Context {}", Thread.currentThread().getName());

        	super.onTermination(exception);
        }
    }

    private static class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {
        public void uncaughtException(Thread t, Throwable ex) {
            _logger.error("Thread: {} terminated with exception: {} {}", t.getName(), ex.getMessage(), ex);
        }
    }

    // Keep track of how many times a thread uses the ForkJoinPool
    private static final ThreadLocal<AtomicInteger> references = new ThreadLocal<AtomicInteger>() {
        // Each thread's count starts at zero the first time that thread touches it.
        @Override public AtomicInteger initialValue() {
            return new AtomicInteger(0);
        }
    };
}

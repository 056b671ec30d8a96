/*
 * Holds each thread's transaction state in one TransactionContext: transactions keyed by provider
 * name, the scope depth, the current transaction and a lock object. The context is created on
 * first access, and after clearTransactionContext the next access on that thread creates an empty
 * one.
 */
package com.brilabex.persistence;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadLocalTransactionContext {
    
    private static final ThreadLocal<TransactionContext> _transactionContext = ThreadLocal.withInitial(TransactionContext::new);
        
    public static TransactionContext getTransactionContext() {
        return _transactionContext.get();
    }

    public static void setTransactionContext(TransactionContext context) {
        _transactionContext.set(context);
    }
    
    public static void clearTransactionContext() {
        _transactionContext.remove();
    }
    
    /**
     * Creates the counter at 0 and returns 0 on the first call; later calls increment first, so
     * they return 1, 2 and so on.
     */
    static int incrementDepth() {
        int dep = 0;
        if (_transactionContext.get().depth == null) {
            _transactionContext.get().depth = new AtomicInteger(0);
        } else {
            dep = _transactionContext.get().depth.incrementAndGet();
        }
        return dep;
    }
    
    /**
     * Needs a prior incrementDepth on this context; endTransactionRequired calls it only when the
     * depth is above zero.
     */
    static int decrementDepth() {
        return _transactionContext.get().depth.decrementAndGet();
    }
    
    /**
     * Null means no scope was begun since the context was created or cleared.
     */
    public static Integer getCurrentDepth() {
        if (_transactionContext.get().depth == null) {
            return null;
        } else {
            return _transactionContext.get().depth.intValue();
        }
    }
    
    static Map<String, ITransactionState> getLocalTransactions() {
        return _transactionContext.get().context;
    }
    
    static void addTransactionState(String key, ITransactionState state) {
        _transactionContext.get().context.put(key, state);
    }
    
    static ITransactionState getTransactionState(String key) {
        return _transactionContext.get().context.get(key);
    }
    
    static void setLocalCurrentTransaction(ITransactionState currentTransaction) {
        _transactionContext.get().currentTransaction = currentTransaction;
    }
    
    static ITransactionState getLocalCurrentTransaction() {
        return _transactionContext.get().currentTransaction;
    }
    
    /**
     * The lock belongs to the thread's own context, so it only contends between threads given the
     * same context object through setTransactionContext.
     */
    static Object getLock() {
        return _transactionContext.get().lock;
    }
    
    public static final class TransactionContext {
        private Map<String, ITransactionState> context = new HashMap<>();
        private AtomicInteger depth;
        private ITransactionState currentTransaction = null;
        private final Object lock = new Object();
    }
}

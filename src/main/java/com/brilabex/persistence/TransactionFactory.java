/*
 * Public entry point for transaction scopes, forwarding to PersistenceProviderTransactionManager.
 * The create*Transaction helpers each wrap a callback in one scope: begin it, obtain and start the
 * transaction, run the callback, mark success or failure, and always end the scope. Nested calls
 * therefore join the outer scope, and only the outermost end commits. The class also keeps an
 * optional per-thread map of batched prepared statements, and a static flag deciding whether
 * beginning a scope opens the model provider transaction at once.
 */
package com.brilabex.persistence;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.persistence.ITransactionState.TransactionType;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

@BrilabexExtensionApiClass(since={6, 6}, canInstantiate=true)
public class TransactionFactory {
    
    // Per-thread batch update statements, keyed by name
    private static final ThreadLocal<Map<String, PreparedStatement>> _batchContext = new ThreadLocal<>();

    // Static and shared by all threads; when false, beginTransactionRequired creates the model
    // provider transaction eagerly instead of on first use.
    private static boolean lazyLoadModelTransaction = true;

    private TransactionFactory()  {
        
    }
    
    public static ITransactionState getModelProviderTransaction() throws Exception{
        return PersistenceProviderTransactionManager.getModelProviderTransaction();
    }
    
    public static ITransactionState getCurrentTransaction() {
        return PersistenceProviderTransactionManager.getCurrentTransaction();        
    }
    
    public static ITransactionState getPropertyProviderTransaction() throws Exception {
        return PersistenceProviderTransactionManager.getOrCreateTransaction(PlatformSubsystem.getSubsystemInstance().GetDefaultPropertyPersistenceProviderName(), TransactionType.DATA);        
    }
    
    /**
     * Forces all of the transactions to be set to failed. This will cause all of the transactions to be rolled back at the end of the current
     * scope
     */
    @BrilabexExtensionApiMethod(since={6, 6})
    public static void failure() {
        // Synchronizes on the calling thread's context lock, the same object
        // getOrCreateTransaction uses, so marking and creating transactions on a shared context do
        // not interleave.
        synchronized (ThreadLocalTransactionContext.getLock()) {
            PersistenceProviderTransactionManager.failure();
        }
    }
    
    @BrilabexExtensionApiMethod(since={6, 6})
    public static void beginTransactionRequired() throws Exception {
        PersistenceProviderTransactionManager.beginTransactionRequired();
        // The eager path calls the manager directly, outside the context lock.
        if(!isLazyLoadModelTransaction()) {
            PersistenceProviderTransactionManager.getModelProviderTransaction();
        }
    }
    
    public static final ITransactionState getOrCreateTransaction(String persistenceProviderName, TransactionType transactionType) throws Exception {
        synchronized (ThreadLocalTransactionContext.getLock()) {
            return PersistenceProviderTransactionManager.getOrCreateTransaction(persistenceProviderName, transactionType);
        }
    }
    
    /**
     * Marks the end of the current scope. At the top level scope, will allow the transactions to be committed, then closed.
     */
    @BrilabexExtensionApiMethod(since={6, 6})
    public static void endTransactionRequired() {
        PersistenceProviderTransactionManager.endTransactionRequired();
    }
    
    
     /**
     * Enables Batch Update Context
     *
     */
    public static void startBatch(){            
        // Replaces any batch map this thread already had with an empty one.
        _batchContext.set(new HashMap<>());
    }
    
    
    /**
     * Gets the BatchUpdates for this threads BatchContext. 
     * It is up to you to flush the statements during Commit.  
     *
     */
    public static Map<String, PreparedStatement> getBatch(){            
        // Null unless startBatch ran on this thread and endBatch has not run since.
        return _batchContext.get();
    }
    
    /**
     * Clears the Batch Update Context   
     *
     */
    public static void endBatch(){            
        // Drops the map without touching the statements it holds.
        _batchContext.set(null);
    }
    
    
    // Nested inside an outer scope, the callback's work is committed only when the outermost scope
    // ends. If the callback throws, the transaction is marked failed, so that end marks every
    // transaction of the scope failed, and later getOrCreateTransaction calls for the same
    // provider throw.
    public static <T> void createDataTransaction(Runnable r, ExecutionContext context) throws Exception {
        
    	ITransactionState transaction = null;
		try {
			TransactionFactory.beginTransactionRequired();
			transaction = TransactionFactory.getOrCreateTransaction(context.getPersistenceProviderName(), TransactionType.DATA);
			// Runs again on a cached transaction. For BrilabexDefaultTransaction this re-reads
			// the model version.
			transaction.start();
		    r.run();
		    transaction.success();
		} catch (Exception e){
		    // Null when beginning the scope or obtaining the transaction threw, so there is
		    // nothing to mark.
		    if(transaction != null){
				transaction.failure();
			}
			throw e;
		} finally {
			// Runs even on failure so the depth stays balanced; at the outermost scope this
			// commits or rolls back.
			TransactionFactory.endTransactionRequired();
		}
    }
    
    // endTransactionRequired rethrows only concurrent modification failures, so other commit
    // errors are only logged and the supplied value is still returned.
    public static <T> T createDataTransactionAndReturn(Supplier<T> supplier, ExecutionContext context) throws Exception {
        
        ITransactionState transaction = null;
        T item = null;
        try {
            TransactionFactory.beginTransactionRequired();
            transaction = TransactionFactory.getOrCreateTransaction(context.getPersistenceProviderName(), TransactionType.DATA);
            transaction.start();
            item = supplier.get();
            transaction.success();
        } catch (Exception e){
            if(transaction != null){
                transaction.failure();
            }
            throw e;
        } finally {
            TransactionFactory.endTransactionRequired();
        }
        
        return item;
    }
 
    public static <T> void createModelTransaction(Runnable r) throws Exception {
        
        
        ITransactionState transaction = null;
        try { 
            TransactionFactory.beginTransactionRequired();
            transaction = TransactionFactory.getModelProviderTransaction();
            // getModelProviderTransaction already starts a newly created transaction, so start
            // runs a second time here; on a cached one it runs again on each call.
            transaction.start();
            r.run();
            transaction.success();
        } catch (Exception e){
            if(transaction != null){
                transaction.failure();
            }
            throw e;
        } finally {
            TransactionFactory.endTransactionRequired();
        }
    }
    
    public static <T> T createModelTransactionAndReturn(Supplier<T> supplier) throws Exception {
        
        ITransactionState transaction = null;
        T item = null;
        try {
            TransactionFactory.beginTransactionRequired();
            transaction = TransactionFactory.getModelProviderTransaction();
            transaction.start();
            item = supplier.get();
            transaction.success();
        } catch (Exception e){
            if(transaction != null){
                transaction.failure();
            }
            throw e;
        } finally {
            TransactionFactory.endTransactionRequired();
        }
        return item;
    }
    

    public static boolean isLazyLoadModelTransaction() {
        return lazyLoadModelTransaction;
    }

    public static void setLazyLoadModelTransaction(boolean lazyLoadModelTransaction) {
        TransactionFactory.lazyLoadModelTransaction = lazyLoadModelTransaction;
    }
   
}

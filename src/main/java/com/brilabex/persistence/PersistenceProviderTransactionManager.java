/*
 * Keeps one transaction per persistence provider name for each thread and drives them through
 * nested scopes. beginTransactionRequired and endTransactionRequired raise and lower a depth
 * counter held in ThreadLocalTransactionContext. Only the end of the outermost scope commits every
 * cached transaction, closes it and clears the thread's context. If any one transaction has
 * failed, that end marks all of them failed before committing. A concurrent modification during
 * any commit reaches the caller only after all transactions have been handled.
 */
package com.brilabex.persistence;

import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.ITransactionState.TransactionType;
import com.brilabex.persistence.provider.IPersistenceConnection;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.PersistenceProviderManager;
import com.brilabex.persistence.sync.ISyncLogProvider;
import com.brilabex.persistence.sync.SyncLogEntry;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

class PersistenceProviderTransactionManager {
	
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(PersistenceProviderTransactionManager.class);
	
	/**
	 * The first call in a fresh context returns depth 0, the top level; each further call before
	 * the context is cleared returns 1, 2 and so on.
	 */
	public static void beginTransactionRequired() throws Exception{
        int dep = ThreadLocalTransactionContext.incrementDepth();
        if(dep == 0) {
        	_logger.trace("***Creating top level scope for transaction***");
        }
        else {
        	_logger.trace("***Creating level [{}] scope for transaction***", dep);
        }
	}
	
	public static ITransactionState getCurrentTransaction() {
		return ThreadLocalTransactionContext.getLocalCurrentTransaction();
	}
	
	
	/**
	 * The lookup is by provider name, so repeated calls for the same name in one thread context
	 * share one transaction until the context is cleared; the result also becomes the current
	 * transaction.
	 */
	public static final ITransactionState getOrCreateTransaction(String persistenceProviderName, TransactionType transactionType) throws Exception {
		ITransactionState transaction;
        try {
            final Map<String, ITransactionState> transactions = ThreadLocalTransactionContext.getLocalTransactions();
            if (transactions.containsKey(persistenceProviderName)) {
                transaction = transactions.get(persistenceProviderName);
                _logger.trace("***Retrieving transaction {} from cache***", persistenceProviderName);
                // A cached transaction already marked failed is refused; the catch below wraps
                // this exception and resets the current transaction to null.
                if (transaction.isFailure()) {
                    throw new Exception("Transaction is in failure state.");
                }
            } else {
                PersistenceProvider pp = PersistenceProviderManager.getInstance().getEntity(persistenceProviderName);
                // Only the default provider name falls back to the platform's model persistence
                // provider when the manager has no entity of that name; any other unknown name
                // fails.
                if (pp == null){
                    //Allow the model provider to be fetched with the default persistence provider name 
            		if("BrilabexPersistenceProvider".equals(persistenceProviderName)){
            			pp = PlatformSubsystem.getModelPersistenceProvider();
            		}
            	}
                if (pp == null){
            		throw new Exception("Entity " + persistenceProviderName + " not found");
            	}
               
                IPersistenceConnection pc = pp.getPersistenceConnection();
                // Providers without transaction support get a fresh no-op transaction that always
                // reports success, so it never forces a rollback of the others.
                if(pc.supportsTransactions()){
                    transaction = pc.createTransaction();
                    transaction.start();
                    _logger.trace("***Created transaction from {} ***", persistenceProviderName);
                }else{
                	transaction = getAnonymousTransaction();
                	_logger.trace("***Created anonymouse transaction ***");
                }
                transactions.put(persistenceProviderName, transaction);
            }
        } catch (Exception e) {
        	ThreadLocalTransactionContext.setLocalCurrentTransaction(null);
            throw new Exception("Could not create a transaction for " + persistenceProviderName, e);
        }

        ThreadLocalTransactionContext.setLocalCurrentTransaction(transaction);
        return transaction;
    }
	
	
	/**
	 * Marks every cached transaction of this thread as failed, skipping those already failed; an
	 * exception from one is logged so the rest are still marked.
	 */
	public static void failure() {
	    
	    Map<String, ITransactionState> transactions = ThreadLocalTransactionContext.getLocalTransactions();
	    transactions.forEach( (name, item) -> {
	      try{
	          if (!item.isFailure()){
	              _logger.debug("***Setting transaction {} to failure***", name);
	              item.failure();
	          }
	        }
	        catch (Exception e){
	            _logger.error("Error occurred while setting the transaction for the " + name + " persistence provider to failure.", e);
	        }
	    });
	}
	
	public static void endTransactionRequired() {
		
		Map<String, ITransactionState> transactions = ThreadLocalTransactionContext.getLocalTransactions();
		Integer dep = ThreadLocalTransactionContext.getCurrentDepth();
		
		// Depth 0 is the outermost scope, and null, meaning no begin on this context, is treated
		// the same. Example: begin, begin, end, end gives depths 0 and 1, then 1 decremented to 0,
		// then a commit at 0.
		if((dep == null) || (dep == 0)){
			// The failure decision is taken once for the whole set: if any transaction failed,
			// every one of them is marked failed before commit.
			boolean fail = checkIfMapContainsFailedTransaction(transactions, dep);

			final AtomicBoolean concurrentExceptionFound = new AtomicBoolean();
			
			transactions.forEach( (name, item) -> handleCommitTransaction(name, item, fail, concurrentExceptionFound));
			// Clearing drops the map, depth and current transaction, so the next
			// beginTransactionRequired on this thread starts a new top-level scope with new
			// transactions.
			ThreadLocalTransactionContext.clearTransactionContext();
			
			// Raised only after every transaction was committed or rolled back and closed; other
			// commit errors are only logged and do not reach the caller.
			if (concurrentExceptionFound.get()) {
			    throw new ConcurrentModificationException("Concurrent Modification Exception thrown upon trying to commit items in the transaction.");
			}
		}else{
		    int ndep = ThreadLocalTransactionContext.decrementDepth();
			_logger.debug("***ending transaction level {}***", ndep);
		}
	}
	
	private static boolean checkIfMapContainsFailedTransaction(Map<String, ITransactionState> transactions, Integer depth) {
	    Collection<ITransactionState> values = transactions.values();
        Iterator<ITransactionState> valuesIterator = values.iterator();
        while (valuesIterator.hasNext()) {
            if(valuesIterator.next().isFailure()) {
                _logger.debug("***setting transactions to failure for transaction level {}***", depth);
                return true;
            }
        }
        return false;
	}
	
	/**
	 * With fail false each transaction is marked success before commit; with fail true each one
	 * not yet failed is marked failed, so a BrilabexDefaultTransaction commit rolls it back.
	 * Example: A failed and B fine gives fail true, B.failure(), then both roll back.
	 */
	private static void handleCommitTransaction(String name, ITransactionState item, boolean fail, AtomicBoolean concurrentExceptionFound) {
	    try {
            if(!fail)
            {
                item.success();
            }
            else if (!item.isFailure()) {
                item.failure();
            }
            item.commit();
        } catch(ConcurrentModificationException concurrentEx) {
            _logger.error("Concurrent modification error occurred during commit for the " + name + " persistence provider.", concurrentEx);
            concurrentExceptionFound.set(true);
        } catch(Exception e) {
            _logger.error("Error occurred during commit for the " + name + " persistence provider.", e);
        } finally {
            try {
                item.close();
            } catch (Exception e) {
                _logger.error("Error occurred while closing the connection for the " + name + " persistence provider.", e);
            }
        }  
	}
	
	/**
	 * Both this and getDataProviderTransaction use the same provider name, so within one thread
	 * context they return the same cached transaction.
	 */
	public static ITransactionState getModelProviderTransaction() throws Exception{
		return PersistenceProviderTransactionManager.getOrCreateTransaction("BrilabexPersistenceProvider", TransactionType.MODEL);
	}
	
	public static ITransactionState getDataProviderTransaction() throws Exception{
		return PersistenceProviderTransactionManager.getOrCreateTransaction("BrilabexPersistenceProvider", TransactionType.DATA);
	}
	
	private static ITransactionState getAnonymousTransaction(){
		ITransactionState ret = new ITransactionState() {
			
			@Override
			public void start() throws Exception {
			}
			
			@Override
			public void success() throws Exception {
			}
			
			@Override
			public void failure() throws Exception {
			}
			
			@Override
			public void commit() throws Exception {
			}
			
			@Override
			public Object getTransactionObject() throws Exception {
				return null;
			}
			
			@Override
			public boolean isSuccess() {
				return true;
			}
			
			@Override
			public boolean isFailure() {
				return false;
			}
			
			@Override
			public final void close() throws Exception {
			}

			@Override
			public void appendSyncLog(SyncLogEntry mod) {
				// Anonymous transaction can't do a sync
			}
			
			@Override
			public ISyncLogProvider getSyncLogProvider() {
			    return null;
			}
		};
		
		return ret;
	}

}

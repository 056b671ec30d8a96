/*
 * Contract for one per-provider transaction: it is started, marked success or failure, then
 * committed and closed, with the outcome readable through isSuccess and isFailure; the sync log
 * hooks default to doing nothing and returning no provider.
 */
package com.brilabex.persistence;

import com.brilabex.persistence.sync.ISyncLogProvider;
import com.brilabex.persistence.sync.SyncLogEntry;

public interface ITransactionState {
	
	public enum TransactionType{
		MODEL,
		DATA
	}
	
	
	public void start() throws Exception;
	public void success() throws Exception;
	public void failure() throws Exception;
	public void commit() throws Exception;
	public Object getTransactionObject() throws Exception;

	
	public boolean isSuccess();
	public boolean isFailure();
	
	public void close() throws Exception;
	
	// Sync Log Support
	public default void appendSyncLog(SyncLogEntry mod) { };
	public default ISyncLogProvider getSyncLogProvider() { return null; }
	
}

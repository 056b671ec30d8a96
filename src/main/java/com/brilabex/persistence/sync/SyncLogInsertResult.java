/*
 * Carries the version a sync log write assigned (-1 when the log was empty) and whether concurrent
 * changes were found.
 */
package com.brilabex.persistence.sync;

public class SyncLogInsertResult {
	int modelVersion = -1;
	boolean isConcurrent = false;
	
	public SyncLogInsertResult(int modelVersion, boolean isConcurrent) {
		this.isConcurrent = isConcurrent;
		this.modelVersion = modelVersion;
	}
	
	public int getModelVersion() {
		return modelVersion;
	}
	public boolean wasConcurrent() {
		return isConcurrent;
	}
}

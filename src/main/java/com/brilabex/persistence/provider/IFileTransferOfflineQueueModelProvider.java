/*
 * Declares storage for queued transfer jobs: add one, remove one by string id, or list them
 * filtered by QueryCriteria.
 */
package com.brilabex.persistence.provider;

import java.util.List;

public interface IFileTransferOfflineQueueModelProvider {
	
	void addQueuedTransferJob(QueuedTransferJob qtj) throws Exception;
	void removeQueuedTransferJob(String id) throws Exception;
	List<QueuedTransferJob> getQueuedTransferJobs(QueryCriteria query) throws Exception;
	
}

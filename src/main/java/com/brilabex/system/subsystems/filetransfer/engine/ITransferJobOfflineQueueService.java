package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.things.Thing;

import java.util.List;

/**
 * Jobs are grouped per source Thing. getQueuedTransferJobCount() counts Things, while the overload
 * counts jobs for one Thing. Dequeuing a Thing's last job removes its entry. FileTransferTask
 * passes this service to enqueueAsNecessary so offline repositories defer the job instead of
 * failing it.
 */
public interface ITransferJobOfflineQueueService {

	/**
	 * Enqueues a job into this manager's queue entry for the specified source Thing
	 */
	void enqueueTransferJob(Thing sourceThing, TransferJob job) throws TransferException;

	/**
	 * Enqueues a job into this manager's queue entry for the source Thing having the specified name.
	 * @throws TransferException if the thing name is not found or is unavailable from the EntityManager
	 */
	void enqueueTransferJob(String sourceThingName, TransferJob job) throws TransferException;

	/**
	 * Dequeues one job for the specified source Thing. Will remove the Thing from the queue if no more jobs are available for that Thing.
	 */
	TransferJob dequeueTransferJob(Thing sourceThing);

	/**
	 * Dequeues one job for the source Thing having the supplied name. Will remove the Thing from the queue if no more jobs are available for that Thing.
	 */
	TransferJob dequeueTransferJob(String sourceThingName);

	/**
	 * Returns all queued jobs from all sources
	 */
	List<TransferJob> getQueuedTransferJobs();

	/**
	 * Returns all queued jobs associated with the specified source Thing's name
	 */
	List<TransferJob> getQueuedTransferJobs(String sourceThingName);

	/**
	 * Returns the queued TransferJob associated with the source Thing's name
	 */
	TransferJob getQueuedTransferJob(String sourceThingName);

	/**
	 * @return the number of entries in the queue (i.e. the number of unique Things that have enqueued TransferJobs).
	 * Does not indicate the total number of TransferJobs in the queue.
	 */
	int getQueuedTransferJobCount();

	/**
	 * Returns a count of enqueued TransferJobs for the specified source Thing
	 */
	int getQueuedTransferJobCount(String sourceThingName);

	/**
	 * Removes the specified source Thing's name from the queue and returns the TransferJob associated with said Thing
	 */
	TransferJob removeQueuedTransferJob(String sourceThingName);

	/**
	 * Sets the maximum number of queued transfers this manager will allow.
	 */
	void setMaxQueueSize(int maxQueueSize);

	/**
	 * Sets the maximum number of queued transfers allowed for each entry in the queue.
	 */
	void setMaxQueuePerThingSize(int maxQueuePerThingSize);

	/**
	 * Time before a queued TransferJob expires
	 */
	void setTransferTimeToLive(int timeToLive);

	/**
	 * Loads all persisted, queued TransferJobs into the queue
	 */
	void loadPersistedQueuedTransferJobs() throws TransferException;

	/**
	 * Shutdowns the instance releasing any scheduling threads in the case this implementation has time to live scheduled for entries added to the queue.
	 */
	void shutdown();

}

package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.things.Thing;

/**
 * This is the connection, queue and event API used by FileTransferTask. enqueueAsNecessary
 * returning true makes the task return its reservation and abort.
 */
public interface ITransferService {

	/**
	 * Returns whether or not the thing associated with the supplied name is a connected repository or not
	 *
	 * @param type Whether the thing should be checked against the SourceRepository or TargetRepository shape. Some endpoints may implement one, but not the other.
	 */
	boolean isConnected(String repoName, RepositoryType type) throws TransferException;

	boolean isConnected(Thing thing, RepositoryType type) throws TransferException;

	void sendFileTransferEvent(String thingName, TransferJob job);

	/**
	 * FileTransferTask sends this for each repository when the job becomes active, after platform
	 * completion, and before each cancel.
	 */
	void sendFileTransferEvent(Thing thing, TransferJob job);

	/**
	 * Returns whether or not the Thing supports edge transfer
	 */
	boolean supportsEdgeTransferControl(Thing thing);

	/**
	 * Returns the Edge Repository Thing extending from RemoteThing that is referenced either by the source or target repositories connected directly to this BrilaBex
	 * Return null if the edge repository could not be found.
	 */
	Thing getEdgeRepositoryThing(TransferJob job) throws TransferException;

	/**
	 * Attempts to enqueue the TransferJob in the ITransferJobOfflineQueueService if both repositories are connected repositories and one or both is not connected. If the TransferJob is enqueued,
	 * the job will be in the Offline state. Otherwise, the TransferJob will remain in a Pending state.
	 * @param job - The TransferJob to potentially enqueue
	 * @param transferJobOfflineQueueService - The ITransferJobOfflineQueueService to enqueue the job into if either endpoint repository is not online.
	 * @param force - used for testing. must be set to false in real usage of this method.
	 * @return boolean representing whether or not the TransferJob was enqueued
	 * @throws TransferException - Thrown when either the source or target repository cannot be found in the EntityManager
	 */
	boolean enqueueAsNecessary(TransferJob job, ITransferJobOfflineQueueService transferJobOfflineQueueService, boolean force) throws TransferException;

}

package com.brilabex.things.connected;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.subsystems.filetransfer.FileTransferSubsystem;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.slf4j.Logger;

@BrilabexImplementedShapeDefinitions(shapes = {
		@BrilabexImplementedShapeDefinition(name = "EdgeControlled") })
public class EdgeControlled
{
	private static final String FILE_TRANSFER_THING_SHAPE_NAME = "FileTransfer";

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(EdgeControlled.class);
	
	// Works out how many egress messages the edge should expect. FileTransfer jobs are dequeued
	// first, then queued service invocations and property writes. Leftover quota permits are then
	// drained, and any remaining shortfall is counted as non-queueable egress.
	@BrilabexServiceDefinition(name = "DequeueEgress", category = "EdgeControlled", isAllowOverride = true, description = "Allow a maximum number of egress messages to be sent to the edge device.  Only one outstanding call to DequeueEgress can exist per Thing.")
	@BrilabexServiceResult(name = "result", description = "The number of dequeued egress messages to expect.", baseType = "INTEGER")
	public Integer DequeueEgress(
			@BrilabexServiceParameter(name = "maxCount", description = "The maximum number of messages desired by the edge device.", baseType = "INTEGER") Integer maxCount
			) throws Exception
	{
		IServiceProvider myServiceProvider = (IServiceProvider) ThreadLocalContext.getMeContext();
		// A Thing that is not a RemoteThing, or is disconnected, yields 0 without the egress quota
		// being touched.
		if (! (myServiceProvider instanceof RemoteThing)) {
			_logger.debug("Cannot Dequeue Egress from a Thing that does not extend RemoteThing, returning 0.");
			return 0;
		}

		RemoteThing theThing = (RemoteThing)myServiceProvider;
		if (! theThing.isConnected()) {
			_logger.debug("Cannot Dequeue Egress from a Thing that is not connected, returning 0.");
			return 0;
		}

		// maxCount is unboxed here, so it must not be null. It is checked only after the
		// connection tests, so a disconnected Thing returns 0 even when maxCount is below 1.
		if (maxCount < 1) {
			throw new InvalidRequestException("maxCount must be 1 or greater.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		
		boolean dequeueFileTransferMessages = theThing.implementsShape(FILE_TRANSFER_THING_SHAPE_NAME);
		
		// Once a maxCount is set, egressQuotaPermits cannot be dequeued unless FileTransfer messages
		// are present and clean up those left due to Thing disconnection.
		theThing.setEdgeControlledEgressQuota(maxCount);
		int messageTally = 0;
		
		// FileTransfer jobs use the quota first, and only the remainder goes to MessageStore
		// tasks.
		if (dequeueFileTransferMessages) {
			messageTally += dequeueFileTransferJobs(theThing, maxCount);
		} else {
			_logger.debug("FileTransfer messages are irrelevant for Thing {} since it does not implement the {} ThingShape.", theThing, FILE_TRANSFER_THING_SHAPE_NAME);
		}

		int numFileTransfer = messageTally;
		
		// Re-checked because the Thing can disconnect while file transfers are dequeued. In that
		// case no MessageStore tasks are sent.
		if (! theThing.isConnected()) {
			_logger.debug("Thing {} disconnected during DequeueEgress.  {} FileTransfer messages were sent.", theThing.getName(), numFileTransfer);
		} else {
			if (messageTally < maxCount) {
				// For example, maxCount 10 with 4 file transfers asks SendMaxQueuedTasks for at
				// most 6.
				messageTally += dequeueRemoteServiceInvocationsAndPropertyWrites(theThing, maxCount - messageTally);
			}
		
			_logger.debug("{} FileTransfer messages and {} MessageStore messages have been dequeued out of a maxCount of {}.",
							numFileTransfer,
							messageTally - numFileTransfer,
							maxCount);
		}

		// Either disconnection cleaned up egressQuotaPermits, or some are leftover.
		// If there are leftover permits, we can safely discard them so long as we
		// have obtained as meny permits as we can.  If we obtain permits, it is
		// necessary to verify that the number acquired is the correct number in case
		// that egressQuotaPermits have returned since the operation began.
		int permitsRemaining = 0;
		int permitsDiscarded = 0;
		// Loops until one acquire succeeds or no permits remain. The available count is re-read on
		// each pass because it can change between the read and the acquire.
		while ((permitsDiscarded == 0) &&(0 < (permitsRemaining = theThing.getEdgeControlledEgressQuotaPermitsAvailable())))
		{
			if (theThing.acquireEdgeControlledEgressQuotaSemaphorePermits(permitsRemaining)) {
				permitsDiscarded = permitsRemaining;
			}
		}
		// All egress quota permits have been dequeued or consolidated, now compute any unexpected egress messages that remain.
		int unexpectedNonQueueableEgress = maxCount - (messageTally + permitsDiscarded);
		// After this the total is always maxCount minus permitsDiscarded, in the example above 10
		// - 2 = 8. A negative term lowers the total.
		messageTally += unexpectedNonQueueableEgress;
		
		if (unexpectedNonQueueableEgress > 0) {
			_logger.debug("{} unexpected non-queueable egress messages were sent to the Thing {}", unexpectedNonQueueableEgress, theThing.getName());
		}
		
		_logger.debug("Thing {} should expect {} messages.", theThing.getName(), messageTally);
		
		return messageTally;
	}

	private int dequeueFileTransferJobs(RemoteThing theThing, int maxCount)
	{
		// Returns 0 when no FileTransferSubsystem is registered.
		FileTransferSubsystem ftss = (FileTransferSubsystem) SubsystemManager.getInstance().getEntity(FileTransferSubsystem.class.getSimpleName());
		if (ftss == null) {
			return 0;
		}
		return ftss.dequeueTransferJobs(theThing.getName(), maxCount);
	}

	private int dequeueRemoteServiceInvocationsAndPropertyWrites(RemoteThing theThing, Integer maxCount) throws Exception {
		Integer numberSent = theThing.SendMaxQueuedTasks(maxCount);
		return numberSent.intValue();
	}

}

/*
 * Runs one file transfer job between two repository Things by calling named services on them.
 * runImpl resolves both Things by name, requires a tracker, may re-enqueue the job when endpoints
 * are not connected, checks the reservation for EDGE control, marks the job ACTIVE and sends
 * StartFileTransfer to each endpoint not already aware of it; for PLATFORM control it then runs
 * the subclass's execute and sends CompleteFileTransfer. The protected helpers each call
 * checkState, invoke one service and touch the job, while create and write also advance the byte
 * and block counters that subclasses use as the resume offset. On failure the job is set to ERROR
 * with a status code and the resolved endpoints get CancelFileTransfer.
 */
package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.GenericHTTPException;
import com.brilabex.exceptions.CouldNotConnectException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.EdgeControlled;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.slf4j.Logger;

/**
 * File Transfer task.
 */
public abstract class FileTransferTask extends TransferTask {

	private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(FileTransferTask.class);

	protected ITransferService transferService;
	protected ITransferJobOfflineQueueService transferJobOfflineQueueService;
	/**
	 * Set through setTransferTracker; if it is still null when runImpl starts, the run fails with
	 * an internal-error TransferException.
	 */
	private TransferTracker tracker;
	/**
	 * Only consulted when the job's transfer control is EDGE.
	 */
	private boolean validateReservation;

	public FileTransferTask(TransferJob job, ITransferService transferService,
	                        ITransferJobOfflineQueueService transferJobOfflineQueueService) {
		// Reservation validation is on by default.
		this(job, transferService, transferJobOfflineQueueService, true);
	}

	/**
	 * @param job - The TransferJob that describes the transfer.
	 * @param transferService - The ITransferService used as a common API to query connection and enqueue status of Things.
	 * @param validateReservation - If true, the TransferTracker reservation needs to be confirmed before execution.
	 */
	public FileTransferTask(TransferJob job, ITransferService transferService,
	                        ITransferJobOfflineQueueService transferJobOfflineQueueService, boolean validateReservation) {
		super(job);
		this.transferService = transferService;
		this.transferJobOfflineQueueService = transferJobOfflineQueueService;
		this.validateReservation = validateReservation;
	}

	protected abstract void execute(TransferJob job, Thing sourceThing, Thing targetThing) throws Exception;

	/**
	 * Must be called before runImpl, which needs the tracker for re-enqueueing, reservation checks
	 * and cache updates.
	 */
	public void setTransferTracker(TransferTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public void runImpl() throws Exception {
		Thing sourceThing = null;
		Thing targetThing = null;

		try {
			// Service calls on this thread run under the task's security context; the finally
			// block clears it again.
			ThreadLocalContext.setSecurityContext(this.getSecurityContext());

			TransferJob job = this.getJob();;

			LOG.debug("Loading source and target repository things. {}", job);
			String source = job.getSourceRepo();
			String target = job.getTargetRepo();
			// Repository names resolve to Things here; a null result means no such entity and
			// fails with STATUS_NOT_FOUND.
			sourceThing = ThingManager.getInstance().getEntity(source);
			targetThing = ThingManager.getInstance().getEntity(target);

			if (sourceThing == null) {
				throw new TransferException(RESTAPIConstants.StatusCode.STATUS_NOT_FOUND,
						"Could not find source repository: " + source);
			}
			if (targetThing == null) {
				throw new TransferException(RESTAPIConstants.StatusCode.STATUS_NOT_FOUND,
						"Could not find target repository: " + target);
			}
			if (this.tracker == null) {
				throw new TransferException(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR,
						"No transfer tracker provided.");
			}

			// When enqueueAsNecessary queues the job (force is false here), the reservation goes
			// back to the tracker and TransferReenqueuedException is thrown, which the first catch
			// rethrows without marking an error or cancelling.
			if (transferService.enqueueAsNecessary(job, transferJobOfflineQueueService, false)) {
				tracker.returnReservation(job);
				throw new TransferReenqueuedException("Transfer job was re-enqueued before it ran because one or both Things were not connected.");
			}

			// The reservation check applies only to EDGE control with validateReservation true;
			// PLATFORM jobs skip it.
			if (TransferControl.EDGE == job.getTransferControl()) {
				if (validateReservation) {
					// This is a sanity check which ensures that we have a valid reservation in the TransferTracker for which we are trying to start a job.
					if (!tracker.validateReservation(job)) {
						throw new ReservationRejectedException("Cannot start transfer job without a valid reservation.");
					}
				}
			}

			LOG.debug("Checking initial job state for error. {}", job);
			this.checkState();

			// The cache is updated right after the state change so the tracker sees ACTIVE before
			// any endpoint is told the transfer is starting.
			job.setState(TransferJob.JobState.ACTIVE);
			this.tracker.updateJobInCache(job);
			LOG.debug("Notifying repositories that transfer is starting. {}", job);
			// StartFileTransfer is skipped only when the job says edge-controlled endpoints are
			// aware and the Thing implements the EdgeControlled shape; the source opens in Read
			// mode, the target in Write mode.
			if (!this.isAwareOfTransfer(job, sourceThing)) {
				this.start(sourceThing, job.getSourcePath(),
						TransferConstants.Mode.Read.toString());
			}
			if (!this.isAwareOfTransfer(job, targetThing)) {
				this.start(targetThing, job.getTargetPath(),
						TransferConstants.Mode.Write.toString());
			}

			transferService.sendFileTransferEvent(sourceThing, this.getJob());
			transferService.sendFileTransferEvent(targetThing, this.getJob());

			// Only PLATFORM control moves bytes in this task; other control modes just recheck
			// state, and the job is not set VALIDATED here.
			if (TransferControl.PLATFORM == job.getTransferControl()) {
				this.execute(job, sourceThing, targetThing);

				// State, code and message are set before CompleteFileTransfer because complete
				// sends the whole job as an info table, so endpoints receive the final VALIDATED
				// state.
				job.setState(TransferJob.JobState.VALIDATED);
				job.setCode(RESTAPIConstants.StatusCode.STATUS_SUCCESS);
				job.setMessage("Transfer complete");

				this.complete(sourceThing, job.getSourcePath());
				this.complete(targetThing, job.getTargetPath());

				transferService.sendFileTransferEvent(sourceThing, this.getJob());
				transferService.sendFileTransferEvent(targetThing, this.getJob());
			} else {
				LOG.debug("short circuiting the transfer since transferControl is not platform. {}", job);
				this.checkState();
			}

		} catch (TransferReenqueuedException | ReservationRejectedException e) {
			// Rethrown untouched: no ERROR state and no cancel calls, though the finally block
			// still updates the tracker cache.
			throw e;
		} catch (Exception e) {
			String message = e.getMessage();
			// Fallback so the job message and log never carry null.
			if (message == null) {
				message = "Error occurred during transfer.";
			}

			// Log the exception
			LogUtilities.logExceptionDetails(this.getClass(), e, buildLogMessage(message, e), true);

			// Determine appropriate status code for job
			RESTAPIConstants.StatusCode statusCode = RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR;
			// A TransferException carries its own status code, e.g. STATUS_NOT_FOUND for a missing
			// repository; every other exception maps to STATUS_INTERNAL_ERROR.
			if (e instanceof TransferException) {
				statusCode = ((TransferException) e).getCode();
			}

			this.getJob().setCode(statusCode);
			this.getJob().setMessage(message);
			this.getJob().setState(TransferJob.JobState.ERROR);

			// Only Things that were resolved are cancelled; both are still null when the lookup
			// itself threw.
			if (sourceThing != null) {
				this.cancel(sourceThing, this.getJob().getSourcePath(), e.getMessage());
			}
			if (targetThing != null) {
				this.cancel(targetThing, this.getJob().getTargetPath(), e.getMessage());
			}

			// The exception is rethrown once the job records ERROR, so callers still see the
			// failure.
			throw e;
		} finally {
			// The tracker can be null when setTransferTracker was never called, which is also one
			// of the failure paths above.
			if (this.tracker != null) {
				this.tracker.updateJobInCache(this.getJob());
			}
			ThreadLocalContext.clearSecurityContext();
		}
	}

	/**
	 * Querying for block size and max file size by GetTransferInfo service request
	 **/
	protected void info(Thing source, Thing target) throws Exception {
		// Both endpoints must answer GetTransferInfo; the job keeps the smaller block size and the
		// smaller maximum file size of the two.
		this.checkState();

		// get info from both ends of the transfer
		InfoTable sourceInfo = source.processServiceRequest("GetTransferInfo",
				new ValueCollection());
		InfoTable targetInfo = target.processServiceRequest("GetTransferInfo",
				new ValueCollection());

		// get current settings
		Integer srcDblBS = (Integer) sourceInfo.getRowValue("blockSize").getValue();
		// maxFileSize can arrive as a Long, Number or other primitive, so getMaxFileSize
		// normalises it to a long.
		Long srcDblMfs = getMaxFileSize(sourceInfo.getRowValue("maxFileSize"));

		Integer tarDblBS = (Integer) targetInfo.getRowValue("blockSize").getValue();
		Long tarDblMfs = getMaxFileSize(targetInfo.getRowValue("maxFileSize"));

		String tarStgDir = "";
		// stagingDir is optional on the target; without it the job gets an empty staging
		// directory.
		if(targetInfo.getRowValue("stagingDir") != null) {
			tarStgDir = (String) targetInfo.getRowValue("stagingDir").getValue();
		}

		// configure our settings now
		int blocksize = Math.min(srcDblBS.intValue(), tarDblBS.intValue());
		// Example: source blockSize 8192 and target 4096 give 4096-byte reads; source maxFileSize
		// 100000 and target 50000 give 50000, the limit execute implementations compare the source
		// size against.
		long maxsize = Math.min(srcDblMfs.longValue(), tarDblMfs.longValue());

		// set data back to transfer job
		getJob().setBlockSize(blocksize);
		getJob().setMaxSize(maxsize);
		getJob().setStagingDir(tarStgDir);
		getJob().touch();
	}

	/**
	 * LongPrimitive is used directly; a NumberPrimitive double is clamped to the long range then
	 * truncated, e.g. 1.5e19 gives Long.MAX_VALUE and 2048.9 gives 2048; NaN fails both
	 * comparisons and casts to 0; anything else goes through LongPrimitive.convertFromObject.
	 */
	private long getMaxFileSize(IPrimitiveType<?,?> primitive) throws Exception {
		if (primitive instanceof LongPrimitive) {
			return ((LongPrimitive) primitive).getValue();
		} else if (primitive instanceof NumberPrimitive) {
			double value = ((NumberPrimitive) primitive).getValue();
			if (value > Long.MAX_VALUE) {
				return Long.MAX_VALUE;
			} else if (value < Long.MIN_VALUE) {
				return Long.MIN_VALUE;
			}
			return (long) value;
		} else {
			return LongPrimitive.convertFromObject(primitive.getValue()).getValue();
		}
	}

	/**
	 * Get the size of the file on the specified thing's filesystem.
	 */
	protected long filesize(Thing thing, String path)
			throws Exception {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Getting file size. thing: {}, path: {}, {}", new Object[] { thing, path,
			this.getJob().toString() });
		}
		this.checkState();

		ValueCollection targetParams = new ValueCollection();
		targetParams.put("path", new StringPrimitive(path));

		// Initialize the filesize to be -1 bytes, indicating the file has not been found.
		long size = -1l;

		// Any exception here, whether GetFileInfo fails, the size row is missing or the value is
		// not a Double, is treated as file not found and leaves the -1 sentinel that callers test
		// for; a checkState failure above still propagates.
		try {
			InfoTable result = thing.processServiceRequest("GetFileInfo", targetParams);
			// Size is returned as a NumberPrimitive
			Double tarDblSize = (Double) result.getRowValue("size").getValue();
			// The size is truncated from a double to a long.
			size = tarDblSize.longValue();
		}  catch (Exception e) {
			LOG.debug("Attempt to get file size failed. File not found: thing:{}, path: {}", thing, path);
		}

		this.getJob().touch();
		return size;
	}

	protected String checksum(Thing thing, String path, String checksumAlgorithm) throws Exception {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Getting file checksum. thing: {}, path: {}", thing, path);
		}
		this.checkState();

		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		params.put("checksumAlgorithm", new StringPrimitive(checksumAlgorithm));

		InfoTable result = thing.processServiceRequest("GetFileChecksum", params);
		// An empty string is returned when the service gives a null or empty result, so callers
		// comparing checksums get an empty value rather than null.
		String checksum = "";

		if (result != null && !result.isEmpty()) {
			checksum = (String) result.getRowValue("result").getValue();
		}
		getJob().touch();
		return checksum;
	}

	private boolean isAwareOfTransfer(TransferJob job, Thing thing) {
		// Both the job flag and the EdgeControlled shape are required; either alone still sends
		// StartFileTransfer.
		return job.isEdgeControlledAwareOfTransfer() && thing.implementsShape(EdgeControlled.class.getSimpleName());
	}

	private InfoTable start(Thing thing, String path, String mode)
			throws Exception {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Starting transfer. thing: {}, path: {}", thing.getName(), path);
		}
		this.checkState();

		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		// The job's tid lets the endpoint tie this start call to the job.
		params.put("tid", new StringPrimitive(getJob().getTid()));
		params.put("mode", new StringPrimitive(mode));

		InfoTable infoTable = thing.processServiceRequest("StartFileTransfer", params);
		getJob().touch();

		return infoTable;
	}

	private void complete(Thing thing, String path)
			throws Exception {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Completing transfer. thing: {}, path: {}", thing.getName(), path);
		}
		this.checkState();

		ValueCollection params = new ValueCollection();
		// The whole job travels as an info table; the path argument is used only for logging.
		params.put("job", new InfoTablePrimitive(getJob().toInfoTable()));

		thing.processServiceRequest("CompleteFileTransfer", params);
		getJob().touch();
	}

	private void cancel(Thing thing, String path, String reason)
			throws Exception {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Cancelling transfer. thing: {}, path: {}", thing.getName(), path);
		}

		// Unlike the other helpers this does not call checkState, and it sends the transfer event
		// before the cancel call, carrying the job's current state (ERROR when called from
		// runImpl's catch).
		transferService.sendFileTransferEvent(thing, this.getJob());

		ValueCollection params = new ValueCollection();
		params.put("job", new InfoTablePrimitive(getJob().toInfoTable()));

		try {
			thing.processServiceRequest("CancelFileTransfer", params);
		} catch (CouldNotConnectException e) {
			LOG.debug("Received CouldNotConnectException while cancelling job thing={} reason={} job={}", thing, reason, this.getJob());
		}
		getJob().touch();
	}

	/**
	 * Read a block of bytes from the source file.
	 */
	protected int read(Thing thing, String path, long offset, byte[] data)
			throws Exception {

		if (LOG.isTraceEnabled()) {
			LOG.trace("Reading block of data from source file. thing: {}, path: {}", thing.getName(), path);
		}
		this.checkState();

		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		params.put("offset", new NumberPrimitive(Long.valueOf(offset)));
		// The requested count is the job's block size, not data.length; the count the endpoint
		// returns decides how many bytes are copied and is the method's result.
		params.put("count", new IntegerPrimitive(Integer.valueOf(getJob().getBlockSize())));

		InfoTable result = thing.processServiceRequest("ReadFromBinaryFile", params);
		byte[] buffer = (byte[]) result.getRowValue("data").getValue();
		// Only the first count bytes of data are overwritten, e.g. a returned count of 1808 leaves
		// later bytes from the previous block in place, so callers trim the array to the returned
		// count.
		int count = (Integer) result.getRowValue("count").getValue();

		// copy buffered data into working data array;
		System.arraycopy(buffer, 0, data, 0, count);

		getJob().touch();
		return count;
	}

	/**
	 * Create the target file in the target filesystem.
	 */
	protected void create(Thing thing, String path, byte[] data) throws Exception {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Creating target file. thing: {}, path: {}", thing.getName(), path);
		}
		this.checkState();

		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		params.put("data", new BlobPrimitive(data));
		// With overwrite true an existing file at the path is replaced, so a fresh part file
		// starts from this first block.
		params.put("overwrite", new BooleanPrimitive(true));

		thing.processServiceRequest("CreateBinaryFile", params);

		// The first block counts toward the totals, so a zero-byte source still records one block
		// and 0 bytes.
		getJob().incrementBytesTransferred(data.length);
		getJob().incrementBlockCount();
		getJob().touch();
	}

	/**
	 * Write a block of bytes into to the target filesystem.
	 */
	protected int write(Thing thing, String path, long offset, byte[] data)
			throws Exception {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Writing to target file. thing: {}, path: {}, offset: {}", thing.getName(), path, offset);
		}
		this.checkState();

		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		params.put("offset", new NumberPrimitive(Long.valueOf(offset)));
		params.put("data", new BlobPrimitive(data));

		thing.processServiceRequest("WriteToBinaryFile", params);

		// bytesTransferred grows by data.length and becomes the offset of the next read and write
		// in a resume loop; the return value is that same length.
		getJob().incrementBytesTransferred(data.length);
		getJob().incrementBlockCount();
		getJob().touch();

		return data.length;
	}

	/**
	 * Move the target .part file to the final destination once it passes checksum.
	 */
	protected void move(Thing thing, String fromPath, String toPath) throws Exception {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Moving .part file to final location. {}", this.getJob().toString());
		}
		this.checkState();

		ValueCollection params = new ValueCollection();
		params.put("sourcePath", new StringPrimitive(fromPath));
		params.put("targetPath", new StringPrimitive(toPath));
		// overwrite true lets the move replace a file already at the destination path.
		params.put("overwrite", new BooleanPrimitive(true));

		thing.processServiceRequest("MoveFile", params);
		getJob().touch();
	}

	/**
	 * DeleteFile is called without any existence check; service failures propagate to the caller.
	 */
	protected void delete(Thing thing, String path) throws Exception {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Deleting file. thing: {}, path: {}, {}", thing.getName(), path, this.getJob().toString());
		}
		this.checkState();

		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		thing.processServiceRequest("DeleteFile", params);

		getJob().touch();
	}

	/**
	 * For a GenericHTTPException the HTTP status is appended, e.g. message "boom" with status 500
	 * gives "boom: service execution failure resultCode=500: job=" followed by the job's string
	 * form.
	 */
	private String buildLogMessage(String message, Exception e) {
		String logMessage = message;
		if (e instanceof GenericHTTPException) {
			logMessage += ": service execution failure resultCode=" + ((GenericHTTPException) e).getStatusCode();
		}
		logMessage += ": job=" + this.getJob();
		return logMessage;
	}
}

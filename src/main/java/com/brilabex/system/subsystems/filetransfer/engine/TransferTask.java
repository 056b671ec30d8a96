package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.subsystems.filetransfer.engine.TransferJob.JobState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Abstract class used to define file transfer task worker thread operations */
public abstract class TransferTask implements Runnable {

  private static final Logger LOG = LoggerFactory.getLogger(com.brilabex.system.subsystems.filetransfer.engine.TransferTask.class);

  /** Constant error/status message text */
  public static interface Message {

    String Accepted = "Transfer request accepted";
    String Success = "Transfer complete";

    /** Time-out error message */
    String Timeout = "File transfer has timed out";

    /** Interruption error message */
    String Interrupt = "File transfer has been interrupted";

    String Queued = "File transfer has been queued";

    String ApproachingExpiration = "File transfer is approaching expiration";

    String Expired = "File transfer has expired and was removed from the queue";
  }

  /** Reference to originating request */
  private TransferJob transferJob;

  private SecurityContext security;

  /**
   * The order of additions is the order in which listeners are notified.
   */
  private List<TransferJobListener> transferJobListeners = new ArrayList<>();
  private CompletableFuture<Void> completableFuture;

  /**
   * Constructs a {@link TransferTask} with the {@link TransferJob} to execute
   * @param job
   */
  public TransferTask(TransferJob job) {
    this.transferJob = job;
    // This future completes only through complete(), not when run() returns.
    completableFuture = new CompletableFuture<>();
  }

  /**
   * Returns the {@link TransferJob} defining the task
   * @return The {@link TransferJob}
   */
  public TransferJob getJob() {
    return transferJob;
  }

  public Future<Void> getFuture() {
    return completableFuture;
  }

  /** Thread abstraction */
  public void run() {

    LOG.debug("Starting FileTransferTask. {}", transferJob);

    // Attempt to invoke transfer operation
    try {
      // Perform verification and I/O operations
      runImpl();
    }
    // Re-enqueued or rejected transfers are passed on to the caller
    catch (TransferReenqueuedException | ReservationRejectedException e) {
      // These two are caught first so they reach the caller unchanged. Otherwise the handlers
      // below would catch them and mark the job ERROR.
      throw e;
    }
    // Transfer error occurred
    catch (TransferException te) {

      // Log error message and stack trace
      LogUtilities.logExceptionDetails(getClass(), te, te.getMessage(), true);

      transferJob.setCode(te.getCode());
      transferJob.setMessage(te.getMessage());
      transferJob.setState(JobState.ERROR);
    }
    // Unknown error occurred
    catch (Exception e) {

      // Determine appropriate error message to use
      String message = e.getMessage();
      // A null exception message is replaced, so the job never stores a null message for this
      // path.
      if (message == null) message = "Error occurred during transfer.";

      // Log error message and stack trace
      LogUtilities.logExceptionDetails(getClass(), e, message, true);

      transferJob.setCode(StatusCode.STATUS_INTERNAL_ERROR);
      transferJob.setMessage(message);
      transferJob.setState(JobState.ERROR);
    }
    LOG.debug("Exiting FileTransferTask. {}", transferJob);
  }

  /**
   * Abstract method that implementer children should implement for launching their transfer action
   * @throws Exception
   */
  public abstract void runImpl() throws Exception;

  /**
   * Verifies that the State of the {@link TransferJob} marked for this transfer has this task is still in a valid state for execution.
   * @throws Exception
   */
  protected void checkState() throws Exception {

    // Verify queue has not timed out
    if (getJob().isExpired()) {
      // Expiry is checked before state, so a job that is both expired and cancelled reports the
      // timeout.
      throw new TransferException(StatusCode.STATUS_GATEWAY_TIMEOUT, Message.Timeout);
    }

    // Verify queue has not been cancelled
    if (getJob().getState() == JobState.CANCELLED) {
      // The code and message already stored on the job are passed on, so callers see the original
      // reason.
      throw new TransferException(getJob().getCode(), getJob().getMessage());
    }

    // Verify queue has not failed
    if (getJob().getState() == JobState.ERROR) {
      throw new TransferException(getJob().getCode(), getJob().getMessage());
    }

    // Verify queue has not been interrupted via original request
    if (Thread.interrupted()) {
      throw new TransferException(StatusCode.STATUS_INTERNAL_ERROR, Message.Interrupt);
    }
  }

  public String toJSON() throws Exception {
    return getJob()
        .toValueCollection()
        .toJSON(new SerializationOptions(new SerializationOption[0]))
        .toString();
  }

  public void fromJSON(JSONObject json) throws Exception {
    TransferJob job = TransferJob.fromJSON(json);
    // Only the job is replaced. Listeners, the future and the security context stay as they were.
    this.transferJob = job;
  }

  public void addListener(TransferJobListener listener) {
    if (listener != null) {
      transferJobListeners.add(listener);
    }
  }

  public void complete() {
    try {
      // If one listener throws, the listeners after it are not notified.
      notifyCompletedListeners();
    } catch (Exception e) {
      LogUtilities.logExceptionDetails(getClass(), e, e.getMessage(), true);
      return; // no need to throw from this point, we want to complete our future in the finally
    } finally {
      // The future still completes when a listener throws, so anyone waiting on getFuture() is
      // released.
      completableFuture.complete(null);
    }
  }
  private void notifyCompletedListeners() throws Exception {
    for (TransferJobListener listener : transferJobListeners) {
      listener.onCompleted(new TransferJobEvent(getJob()));
    }
  }

  public void start() {
    try {
      // A listener failure is only logged and does not stop the task. The listeners after it are
      // skipped.
      notifyStartedListeners();
    } catch (Exception e) {
      LogUtilities.logExceptionDetails(getClass(), e, e.getMessage(), true);
    }
  }

  private void notifyStartedListeners() throws Exception {
    for (TransferJobListener listener : transferJobListeners) {
      listener.onStarted(new TransferJobEvent(getJob()));
    }
  }

  public void setSecurityContext(SecurityContext security) {
    this.security = security;
  }

  SecurityContext getSecurityContext() {
    return this.security;
  }
}

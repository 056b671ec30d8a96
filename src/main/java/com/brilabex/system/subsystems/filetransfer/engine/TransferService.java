/*
 * Decides whether a file transfer job must wait in an offline queue, finds which repository thing
 * controls an edge transfer, and publishes FileTransfer events for jobs. Repository things are
 * looked up by name through ThingManager. A thing counts as connected unless it is a RemoteThing
 * reporting otherwise, and as edge controlled when it implements the EdgeControlled shape. When a
 * job is queued on an edge-controlled target, a single background worker computes the source
 * file's checksum ahead of time, and failures there are only logged at debug level.
 */
package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.EdgeControlled;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.things.repository.FileRepositoryThing;
import com.brilabex.types.InfoTable;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferService implements ITransferService {
  private static final Logger LOG = LoggerFactory.getLogger(TransferService.class);
  private static final String FILE_TRANSFER_EVENT_NAME = "FileTransfer";

  /**
   * At most one worker thread, started on demand and released after ten idle seconds. Up to ten
   * tasks wait in the bounded queue; a submission while the worker is busy and the queue is full
   * throws RejectedExecutionException, which primeSourceFileChecksum catches.
   */
  private ExecutorService _fileChecksumExecutor =
      new ThreadPoolExecutor(0, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(10));

  @Override
  public boolean isConnected(String thingName, RepositoryType repositoryType)
      throws TransferException {
    return isConnected(getThing(thingName), repositoryType);
  }

  @Override
  public boolean isConnected(Thing thing, RepositoryType repositoryType)
      throws TransferException {
    // A null thing means the name did not resolve, so it is reported as not found, with the
    // repository type in the message.
    if (thing == null) {
      throw new TransferException(StatusCode.STATUS_NOT_FOUND, "Could not find " + repositoryType + " repository");
    }

    if (thing instanceof RemoteThing) {
      return ((RemoteThing) thing).isConnected();
    }

    // Things that are not RemoteThing have no link state here and are treated as reachable.
    return true;
  }

  @Override
  public void sendFileTransferEvent(String thingName, TransferJob job) {
    // Resolves the name with getEntityDirect, whereas the other name-based lookups in this class
    // use getEntity.
    sendFileTransferEvent(getThingDirect(thingName), job);
  }

  @Override
  public void sendFileTransferEvent(Thing thing, TransferJob job) {

    // Null arguments and every exception below are logged rather than thrown, so callers cannot
    // tell whether the event was dispatched.
    if (thing == null) {
      LOG.error(
          "Unable to dispatch {} event since Thing is null. job={}",
          FILE_TRANSFER_EVENT_NAME,
          job);
      return;
    }

    if (job == null) {
      LOG.error(
          "Unable to dispatch {} event since job is null. thing={}",
          FILE_TRANSFER_EVENT_NAME,
          thing.getName());
      return;
    }

    SecurityContext securityContext;
    InfoTable jobAsInfoTable;
    // Set just before a rethrow so the final log line names the step that failed; it stays empty
    // when touch or dispatch fails.
    Optional<String> optionalErrorContext = Optional.empty();
    try {
      job.touch();

      try {
        // The literal user name SuperUser gets a super-user context without any lookup. Any other
        // name must resolve to an enabled user, or the dispatch is abandoned.
        if ("SuperUser".equals(job.getUser())) {
          securityContext = SecurityContext.createSuperUserContext();
        } else {
          User user = UserUtilities.findEnabledUser(job.getUser());
          if (user == null) {
            throw new InvalidRequestException(
                "Security context for Job's originating User could not be determined.",
                StatusCode.STATUS_INTERNAL_ERROR);
          }
          securityContext = user.getSecurityContext();
        }
      } catch (InvalidRequestException e) {
        optionalErrorContext =
            Optional.of("Security context for Job's originating User could not be determined.");
        throw e;
      }

      try {
        jobAsInfoTable = job.toInfoTable();
      } catch (Exception e) {
        optionalErrorContext = Optional.of("Failed to convert Job into InfoTable.");
        throw e;
      }

      BrilabexEvent event = new BrilabexEvent();
      event.setEventName(FILE_TRANSFER_EVENT_NAME);
      // The event runs under the job owner's security context rather than the caller's, and takes
      // the current thread's trace flag.
      event.setTraceActive(ThreadLocalContext.isTraceActive());
      event.setSecurityContext(securityContext);
      event.setSource(thing.getName());
      event.setEventData(jobAsInfoTable);
      thing.dispatchBackgroundEvent(event);
    } catch (Exception e) {
      LOG.error(
          "Unable to dispatch {} event for thing={}, job={}. {}",
          FILE_TRANSFER_EVENT_NAME,
          thing.getName(),
          job,
          optionalErrorContext.orElse(""));
    }
  }

  @Override
  public Thing getEdgeRepositoryThing(TransferJob job)
      throws TransferException {

    if (job == null) {
      throw new TransferException(StatusCode.STATUS_NOT_FOUND, "job was null");
    }

    // The source is checked first, so when both repositories are edge controlled the source thing
    // is returned.
    Thing sourceThing = this.getThing(job.getSourceRepo());
    if (this.supportsEdgeTransferControl(sourceThing)) {
      return sourceThing;
    }

    Thing targetThing = this.getThing(job.getTargetRepo());
    if (this.supportsEdgeTransferControl(targetThing)) {
      return targetThing;
    }

    throw new TransferException(
        StatusCode.STATUS_NOT_FOUND,
        "no edge controlled repository things were found for job=" + job.getTid());
  }

  @Override
  public boolean supportsEdgeTransferControl(Thing thing) {
    if (thing == null) {
      return false;
    }
    // The shape is matched by the simple class name of EdgeControlled.
    return thing.implementsShape(EdgeControlled.class.getSimpleName());
  }

  @Override
  public boolean enqueueAsNecessary(
      TransferJob job,
      ITransferJobOfflineQueueService queueService,
      boolean queueIfEdgeControlled)
      throws TransferException {
    boolean wasQueued = false;

    // Jobs that are not queueable are never queued, and the method returns false without looking
    // up any repository.
    if (job.isQueueable()) {
      //Check to see if they want to queue the transfer job if it is edge controlled and if the job transfer control is set to edge
      // and if the job is not already active
      if (queueIfEdgeControlled
          && job.getTransferControl() == TransferControl.EDGE
          && job.getState() != TransferJob.JobState.ACTIVE) {
        // This branch is reached only when the caller asks for it and the job is an
        // edge-controlled job that is not yet active. The job goes to whichever repository
        // supports edge control, source first. If neither does, nothing is queued and the
        // connectivity checks below are skipped.
        ThingManager thingManager = ThingManager.getInstance();
        if(this.supportsEdgeTransferControl(thingManager.getEntity(job.getSourceRepo()))) {
          queueService.enqueueTransferJob(job.getSourceRepo(), job);
          wasQueued = true;
        }
        else if (this.supportsEdgeTransferControl(thingManager.getEntity(job.getTargetRepo()))) {
          //If the target is edge controlled, we will need to preload the source repo file's checksum
          primeSourceFileChecksum(job);
          // Priming only submits work to the executor, so enqueueing does not wait for the
          // checksum.
          queueService.enqueueTransferJob(job.getTargetRepo(), job);
          wasQueued = true;
        }
      }
      //default behavior is to just queue the transfer if the source or target repository is offline
      else if (!isConnected(job.getSourceRepo(), RepositoryType.SOURCE)) {
        // Source connectivity is checked first, so a job whose source and target are both offline
        // is queued under the source name only. isConnected throws TransferException when a
        // repository name does not resolve.
        queueService.enqueueTransferJob(job.getSourceRepo(), job);
        wasQueued = true;
      } else if (!isConnected(job.getTargetRepo(), RepositoryType.TARGET)) {
        queueService.enqueueTransferJob(job.getTargetRepo(), job);
        wasQueued = true;
      }
    }

    return wasQueued;
  }

  private void primeSourceFileChecksum(TransferJob job) {
    Thing sourceRepoThing = ThingManager.getInstance().getEntity(job.getSourceRepo());
    // Repositories that are not FileRepositoryThing are skipped without priming.
    if (sourceRepoThing instanceof FileRepositoryThing) {
      try {
        _fileChecksumExecutor.submit(new FileChecksumExecutor((FileRepositoryThing)sourceRepoThing,  job.getSourcePath()));
      } catch (RejectedExecutionException ex) {
        // Priming is optional; skip it when the checksum worker is saturated.
        LOG.debug("Skipped priming checksum for file " + job.getSourcePath(), ex);
      }
    }
  }

  /**
   * Calls GetFileChecksum only for its side effect. The returned value is discarded, and any
   * exception is logged at debug level instead of being propagated.
   */
  private static class FileChecksumExecutor implements Runnable {
    private FileRepositoryThing sourceRepoThing;
    private String sourceFilePath;

    public FileChecksumExecutor (FileRepositoryThing sourceRepoThing, String sourceFilePath) {
      this.sourceRepoThing = sourceRepoThing;
      this.sourceFilePath = sourceFilePath;
    }

    @Override
    public void run() {
      try {
        this.sourceRepoThing.GetFileChecksum(this.sourceFilePath);
      } catch (Exception ex) {
        // If we were unable to execute the checksum, that's ok, not a functional issue.
        LOG.debug("Failed to prime/calculate checksum for file " + this.sourceFilePath, ex);
      }
    }
  }

  private Thing getThing(String thingName) {
    return ThingManager.getInstance().getEntity(thingName);
  }

  private Thing getThingDirect(String thingName) {
    return ThingManager.getInstance().getEntityDirect(thingName);
  }
}

/*
 * Tracks file transfer jobs in a shared cache and runs two background schedules over them: a
 * once-a-second inspection of jobs and a ten-minute reclaim of transfer reservations. Jobs go in
 * through insert, which claims a per-target key in a shared set before the job enters the shared
 * job cache. PLATFORM jobs are also kept in a per-instance map, and only this instance's inspector
 * acts on them. EDGE jobs must hold a reservation from TransferReservationService, which is
 * acquired on insert when absent and given back on remove. Cancellation requests go through a
 * shared mark map that the inspector reads each run.
 */
package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedValueMap;
import com.brilabex.cache.SharedValueSet;
import com.brilabex.cache.values.Tuple2;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.ExecutorServiceUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.subsystems.filetransfer.FileTransferSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.cache.Cache;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TransferTracker {
	private static final CacheProvider cacheProvider = CacheProvider.getInstance();

	private static final Logger LOG = LoggerFactory.getLogger(TransferTracker.class);
	/**
	 * Inspector start delay and period are in milliseconds; the reservation reclaimer's delay and
	 * period are in minutes, so it first runs after 1 minute and then every 10.
	 */
	private static final int INITIAL_DELAY = 1000;
	private static final int INITIAL_RESERVATION_DELAY = 1;
	private static final int FREQUENCY = 1000;
	private static final int RESERVATION_FREQUENCY = 10;
    private ScheduledExecutorService transferJobMonitor;
    protected ScheduledExecutorService reservationMonitor;
    /**
     * Holds only the PLATFORM jobs inserted through this instance; the inspector's first pass
     * reads only this map.
     */
    private ConcurrentHashMap<String, TransferJob> localTransferJobs;
	/**
	 * Cancellation marks keyed by transfer id; each value is a cancelled flag and a reason.
	 */
	private SharedValueMap<String, Tuple2<Boolean, String>> localTransferJobCancelMarks;
	private Cache<String, TransferJob> transferJobs;
    /**
     * Target keys claimed by inserted jobs, so two jobs cannot write to the same target at once.
     */
    private SharedValueSet<String, HashSet<String>> transferJobTargets;
    private ITransferService transferService;
    private TransferReservationService reservationService;
    private TransferJobExpiredListener transferJobExpiredListener;
    private ReservationReclaimer reservationReclaimer;

    public TransferTracker(ITransferService transferService, TransferJobExpiredListener transferJobExpiredListener) {
        LOG.info("Creating new Transfer Tracker");
        this.transferService = transferService;
		this.localTransferJobs = new ConcurrentHashMap<>();
		this.localTransferJobCancelMarks = cacheProvider.getSharedValueMap(getClass(), "default", "localTransferJobCancelMarks");
		this.transferJobs = cacheProvider.getCache("transferTracker_transferJobs");
		this.transferJobTargets = cacheProvider.getSharedValueSet(getClass(), "default", "transferJobTargets");

		transferJobMonitor =  Executors.newSingleThreadScheduledExecutor();
		transferJobMonitor.scheduleAtFixedRate(new Inspector(), INITIAL_DELAY, FREQUENCY, TimeUnit.MILLISECONDS);

        reservationService = TransferReservationService.getInstance();
        reservationMonitor = Executors.newSingleThreadScheduledExecutor();
        reservationReclaimer = new ReservationReclaimer(this.reservationService, this);
        reservationMonitor.scheduleAtFixedRate(reservationReclaimer,
        		INITIAL_RESERVATION_DELAY,
        		RESERVATION_FREQUENCY,
        		TimeUnit.MINUTES);

        this.transferJobExpiredListener = transferJobExpiredListener;
    }

    /**
     * Removes every job in the shared cache before shutting down the executors, so internal
     * reservations held by those jobs are given back.
     */
    public void stop() {
        LOG.info("Stopping Transfer Tracker");
		for (TransferJob job : getJobsFromCache()) {
        	remove(job);
        }
		ExecutorServiceUtilities.attemptShutdown(transferJobMonitor).logDefaultMessages(LOG, "TransferTracker");
		ExecutorServiceUtilities.attemptShutdown(reservationMonitor).logDefaultMessages(LOG, "ReservationMonitor");
    }

    public TransferJob getJob(String tid) {
        if (tid == null) {
            return null;
        }
        return transferJobs.get(tid);
    }

    public List<TransferJob> getJobs() {
        return Collections.unmodifiableList(getJobsFromCache());
    }

	/**
	 * Copies the shared cache into a fresh list so callers can iterate, or remove entries, without
	 * walking the cache iterator directly.
	 */
	private List<TransferJob> getJobsFromCache() {
    	List<TransferJob> jobs = new ArrayList<>();

		Iterator<Cache.Entry<String, TransferJob>> transferJobEntryIterator = transferJobs.iterator();
		while ((transferJobEntryIterator.hasNext())) {
			Cache.Entry<String, TransferJob> transferJobEntry = transferJobEntryIterator.next();
			if (transferJobEntry != null) {
				jobs.add(transferJobEntry.getValue());
			}
		}

		return jobs;
	}

	public void reclaimReservations() {
		this.reservationReclaimer.reclaimReservations();
	}

    public boolean insert(TransferJob job) {
    	return insert(job, true);
    }

    /**
     * An EDGE job with no reservation gets one for its edge repository thing; if the insert then
     * fails, that reservation is given back. An EDGE job that already holds a reservation is
     * inserted only when validateReservation is false or the reservation is still valid. Non-EDGE
     * jobs are inserted with no reservation handling. A missing edge thing or a rejected
     * reservation is logged and the method returns false.
     */
    public boolean insert(TransferJob job, boolean validateReservation) {
    	boolean inserted = false;

        if (job != null && job.getTransferControl() == TransferControl.EDGE) {
       		if (StringUtils.isBlank(job.getReservationId())) {
       			Thing edgeThing = null;
       			TransferReservation reservation = null;
				try {
					edgeThing = transferService.getEdgeRepositoryThing(job);
					reservation = this.reservationService.getReservation(edgeThing.getName(), job);

					job.setReservationId(reservation.getReservationId());

					LOG.info("acquired reservationId ({}) for transferId ({}) [ thingName: {}, timestamp: {}, availableReservations: {},  availableForThing: {}", job.getReservationId(), job.getTid(), edgeThing.getName(), new Date(), reservationService.getAvailableReservationsCount(), reservationService.getAvailableReservationsCountForThing(edgeThing.getName()));

					inserted = _insert(job);

					if(!inserted) {
						this.reservationService.returnReservation(reservation);

						LOG.info("returned reservationId ({}) for transferId ({}) [ thingName: {}, timestamp: {}, availableReservations: {},  availableForThing: {}", job.getReservationId(), job.getTid(), edgeThing.getName(), new Date(), reservationService.getAvailableReservationsCount(), reservationService.getAvailableReservationsCountForThing(edgeThing.getName()));

					}
				} catch (TransferException e) {
					LOG.warn("Failed to insert the job since it contains an edge repository thing that cannot be found", e);
				} catch (ReservationRejectedException e) {
					LOG.info("transfer reservation rejected for {}", edgeThing.getName(), e);
				}
			} else if (!validateReservation || reservationService.validateReservationById(job.getReservationId())) {
       			try {
					inserted = _insert(job);
				} catch (Exception e) {
       				LOG.error("Failed to insert the job because job has an invalid reservation.", e);
				}
			}
       	} else {
       		inserted = _insert(job);
       	}

    	return inserted;
    }

    /**
     * Claims the target key, then adds the job to the shared cache by tid, then, for PLATFORM
     * jobs, to the local map. Each later failure undoes the earlier steps. Example: a second job
     * with the same target fails at the key claim and nothing is undone; a job with a new target
     * but an existing tid claims the key, fails putIfAbsent, and the key is released.
     */
    private boolean _insert(TransferJob job) {
      	boolean inserted = false;

    	// first queue sharing to see if that succeeds.
    	if (transferJobTargets.add(this.key(job))) {
        	if (transferJobs.putIfAbsent(job.getTid(), job)) {
        		if (job.getTransferControl() == TransferControl.PLATFORM) {
        			if (null == localTransferJobs.putIfAbsent(job.getTid(), job)) {
        				inserted = true;
        			} else {
        				// The shared entry was just added by this call, so removing it leaves the
        				// cache as it was before the insert.
        				transferJobs.remove(job.getTid());
        			}
        		} else {
        			inserted = true;
        		}
        	}
        	if (!inserted) {
        		transferJobTargets.remove(this.key(job));
        	}
    	}

    	return inserted;
    }

    /**
     * External reservations are left alone here; only internal ones are returned. The edge thing
     * is looked up only for the log line, so a lookup failure does not stop the reservation from
     * being returned.
     */
    public void remove(TransferJob job) {
    	if (job != null && !StringUtils.isBlank(job.getReservationId()) && !this.reservationService.isExternalReservation(job.getReservationId())) {
			String edgeThingName = null;

			try {
				Thing edgeThing = transferService.getEdgeRepositoryThing(job);
				edgeThingName = edgeThing == null ? null : edgeThing.getName();
			} catch (TransferException ex) {
				LOG.error("failed to get edge respository thing for transfer job {}", job.getTid(), ex);
			}

			this.reservationService.returnReservation(job.getReservationId());

			LOG.info("returned reservationId ({}) for transferId ({}) [ thingName: {}, timestamp: {}, availableReservations: {},  availableForThing: {}", job.getReservationId(), job.getTid(), edgeThingName, new Date(), reservationService.getAvailableReservationsCount(), edgeThingName == null ? "" : reservationService.getAvailableReservationsCountForThing(edgeThingName));
		}

		// Local and target-key cleanup happens only when this call removed the shared entry, so a
		// second remove of the same job cannot release a target key since claimed by another job.
		if (transferJobs.remove(job.getTid())) {
			localTransferJobs.remove(job.getTid());
			transferJobTargets.remove(this.key(job));
		}
    }

	public boolean validateReservation(TransferJob job) {
		return this.reservationService.validateReservationById(job.getReservationId());
	}

	public boolean validateExternalReservation(String reservationId) {
		return this.reservationService.isExternalReservation(reservationId);
	}

	/**
	 * The job's reservation id is cleared and written to the cache before the return, so
	 * validateReservationNotInUse no longer finds this job holding the reservation.
	 */
	public void returnReservation(TransferJob job) throws Exception {
    	if(job != null) {
			String reservationId = job.getReservationId();

			job.setReservationId(null);
			updateJobInCache(job);

			returnReservation(reservationId);
		}
	}

    /**
     * External reservations are skipped silently here; they must go through
     * returnExternalReservation.
     */
    public void returnReservation(String reservationId) throws Exception {
		if(this.reservationService.isExternalReservation(reservationId)) {
			return;
		}

    	validateReservationNotInUse(reservationId);

		this.reservationService.returnReservation(reservationId);
    }

    public void returnReservation(TransferReservation reservation) throws Exception {
    	this.returnReservation(reservation.getReservationId());
	}

	public void returnExternalReservation(String reservationId) throws Exception {
		if (!this.reservationService.isExternalReservation(reservationId)) {
			throw new InvalidRequestException("Cannot return an internal reservation", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
		}

		validateReservationNotInUse(reservationId);

		this.reservationService.returnReservation(reservationId);
	}

    /**
     * Only valid reservations are checked. It throws if any job in the shared cache that is not
     * terminal still holds the id, and null ids on jobs without a reservation never match a real
     * id.
     */
    private void validateReservationNotInUse(String reservationId) throws InvalidRequestException{
		if(reservationService.validateReservationById(reservationId)) {
			for (TransferJob job : getJobsFromCache()) {
				// jobs without a reservation have a null reservation id
				if(StringUtils.equals(job.getReservationId(), reservationId) && !job.isTerminal()) {
					throw new InvalidRequestException("Cannot return the reservation of an active transfer job.", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
				}
			}
    	}
	}

	public int returnReservationsForThing(String thingName) {
    	return reservationService.returnReservationsForThing(thingName);
	}

	/**
	 * Both _insert and remove build the target key here, so they must agree for remove to release
	 * what insert claimed. Jobs with the same target repository and path produce the same key.
	 */
	private String key(TransferJob job) {
        StringBuilder buf = new StringBuilder(job.getTargetRepo());
        buf.append(job.getTargetRepo());
        buf.append(':');
        buf.append(job.getTargetPath());
        return buf.toString();
    }

	public int getReservationCount() {
		return this.reservationService.getActiveReservationsCount();
	}

	public int getReservationCountOfThing(String thingName) {
		return this.reservationService.getReservationsOfThing(thingName).size();
	}

	public TransferReservation getReservationOfJob(TransferJob job) {
    	return this.reservationService.getReservationById(job.getReservationId());
	}

	public TransferReservation createReservationForJob(TransferJob job) throws TransferException {
		Thing edgeThing = this.transferService.getEdgeRepositoryThing(job);
		return this.reservationService.getReservation(edgeThing.getName(), job);
	}

	public TransferReservation createExternalReservation(String thingName) {
		return this.reservationService.getExternalReservation(thingName);
	}

	public Set<TransferReservation> getReservations() {
		return this.reservationService.getActiveReservations();
	}

	public Set<TransferReservation> getAllReservations() throws Exception {
		return this.reservationService.getAllReservations();
	}

	public Set<TransferReservation> getReservationsForThing(String thingName) {
		return this.reservationService.getReservationsOfThing(thingName);
	}

	/**
	 * Pushes the local copies of the given jobs into the shared cache; cache replace only
	 * overwrites existing entries, so jobs already removed are not re-added.
	 */
	private void syncSharedCacheFromLocalJobs(List<String> tidList) {
		// Locks not currently used in this method
		tidList.iterator().forEachRemaining(tid -> {
			TransferJob job = this.localTransferJobs.get(tid);

			if (null != job) {
				try {
					updateJobInCache(job);
				} catch (Exception ex) {
					LOG.warn("Failed to update transfer jobs [{}]'s information. Exception: [{}]", tid, ex.getMessage());
				}
			}
		});
	}

	public void updateJobInCache(TransferJob job) {
		this.transferJobs.replace(job.getTid(), job);
	}

	/**
	 * The mark is only acted on by the inspector of the instance that holds the job in its local
	 * map; that inspector cancels the job and clears the mark.
	 */
	public void markJobInCacheForCancellation(String tid, String message) {
		this.localTransferJobCancelMarks.put(tid, new Tuple2<>(true, message));
	}

	/**
	 * Each run first handles this instance's PLATFORM jobs: cancel marked ones, time out expired
	 * ones, and collect jobs touched within the last period so their progress reaches the shared
	 * cache. Then, unless this is a non-singleton clustered server, it sweeps the whole shared
	 * cache for stale PLATFORM jobs and expired jobs of other kinds.
	 */
	class Inspector implements Runnable {
		@Override
		public void run() {
			// Runs as super user for the whole pass; the finally block clears it so the scheduler
			// thread does not keep the context.
			ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
			try {
				List<String> touchedLocalJobs = new ArrayList<>();

				// Create a local snapshot of cancellations to reduce the number of hits to this object in cache,
				// but also to ensure that if multiple jobs are marked for cancellation, we only have to get the data once.
				Map<String, Tuple2<Boolean, String>> cancelMarks = localTransferJobCancelMarks.toMap();

				// Find cancelled and expired transfer jobs
				for (TransferJob transferJob : localTransferJobs.values()) {
					if (transferJob.getTransferControl() != TransferControl.PLATFORM) {
						continue;
					}

					Tuple2<Boolean, String> cancelMark = cancelMarks.get(transferJob.getTid());

					Boolean cancelled = cancelMark == null ? false : cancelMark._1;
					if(cancelled) {
						String reason = cancelMark._2;
						try {
							transferJob.cancel(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, "Job has been cancelled. Reason: " + reason);

							updateJobInCache(transferJob);

							localTransferJobCancelMarks.remove(transferJob.getTid());

							FileTransferSubsystem.getSubsystemInstance().completeCancellationOfTransferJob(transferJob);
						} catch( Exception e ) {
							LOG.error("Received unexpected exception when processing cancellation of transfer job={}", transferJob, e);
						}
					} else if (transferJob.isExpired()) {
						try {
							transferJob.cancel(RESTAPIConstants.StatusCode.STATUS_GATEWAY_TIMEOUT, "Transfer has been idle for longer than " + transferJob.getTimeout() + " ms");

							updateJobInCache(transferJob);
						} catch( Exception e ) {
							LOG.error("Received unexpected exception when processing expiration of transfer job={}", transferJob, e);
						}
					} else if (System.currentTimeMillis() - transferJob.getLastTouch() < FREQUENCY && !transferJob.isTerminal()) {
						touchedLocalJobs.add(transferJob.getTid());
					}
				}

				syncSharedCacheFromLocalJobs(touchedLocalJobs);

				// Clean up stale and expired jobs in the shared cache
				BrilaBexServer server = BrilaBexServer.getInstance();
				PlatformSettings platformSettings = PlatformSettings.getInstance();

				boolean isClustered = platformSettings.isClusteredModeEnabled();

				// Returning here still runs the finally block, so the security context is cleared.
				if (isClustered && !server.isSingletonServer()) {
					// only singleton in a clustered environment needs to do the following
					// in a non-clustered environment, there will be only a single server
					return;
				}

				for (TransferJob transferJob : getJobsFromCache()) {
					// A PLATFORM job counts as stale at a threshold of 5000 ms, five inspector
					// periods. It is removed from the shared cache first, which also frees its
					// target key so the resumed transfer can claim it again.
					if (transferJob.getTransferControl() == TransferControl.PLATFORM && transferJob.isStale(5000)) {
						remove(transferJob);

						// In clustered mode, stale PLATFORM transfers that are still in flight are resumed
						if (isClustered && server.isRunning()) {
							if (!transferJob.isTerminal()) { // and this job was in mid-flight
								FileTransferSubsystem.getSubsystemInstance().resumeTransfer(transferJob);
							}
						}
					} else if (transferJob.getTransferControl() != TransferControl.PLATFORM && transferJob.isExpired()) {
						try {
							transferJob.cancel(RESTAPIConstants.StatusCode.STATUS_GATEWAY_TIMEOUT,
									"Transfer has been idle for longer than " + transferJob.getTimeout() + " ms");

							// Return reservation for the expired transfer job
							TransferReservation reservation = getReservationOfJob(transferJob);
							if (reservation != null) {
								try {
									// Clears the job's reservation id in the cache before giving
									// the reservation back; a failure is logged and does not stop
									// the expire notification below.
									returnReservation(transferJob);
								} catch (Exception ex) {
									LOG.error("Could not return reservation {}", reservation, ex);
								}
							}
							// Only EDGE jobs notify the expired listener; other non-PLATFORM jobs
							// are just cancelled.
							if (transferJob.getTransferControl() == TransferControl.EDGE) {
								transferJobExpiredListener.onExpire(new TransferJobEvent(transferJob));
							}
						} catch (Exception e) {
							LOG.error("Received unexpected exception when processing expiration of transfer job={}", transferJob, e);
						}
					}
				}
			} catch( Exception e ) {
				LOG.error("Received unexpected exception inspecting transfer jobs", e);
			} finally {
				ThreadLocalContext.clearSecurityContext();
			}
		}
	}
}

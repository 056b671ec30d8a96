package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.persistence.TransactionFactory;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.Period;
import org.joda.time.ReadablePeriod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically finds reservations that are invalid, older than MAX_RESERVATION_AGE, or not held by
 * any live job, and returns them to the reservation service.
 */
public class ReservationReclaimer implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(ReservationReclaimer.class);

    /**
     * Max age of reservations in days
     */
    public static final Integer MAX_RESERVATION_AGE = 120;

    private TransferReservationService reservationService;
    private TransferTracker            transferTracker;

    public ReservationReclaimer(TransferReservationService reservationService, TransferTracker transferTracker) {
        if (reservationService == null) {
            throw new IllegalArgumentException("TransferReservationService must not be null");
        }
        if (transferTracker == null) {
            throw new IllegalArgumentException("TransferTracker must not be null");
        }
        this.reservationService = reservationService;
        this.transferTracker = transferTracker;
    }

    @Override
    public void run() {
        reclaimReservations();
    }

    /**
     * Synchronized so overlapping runs cannot inspect and return the same reservations at once.
     * Reading happens inside a system-user transaction; inspecting and returning happen outside
     * it, under a superuser context.
     */
    protected synchronized void reclaimReservations() {

        // check for and remove any reservations that are no longer being used
        Set< TransferReservation > allReservations = Collections.emptySet();
        try {
            TransactionFactory.beginTransactionRequired();
            ThreadLocalContext.setSecurityContext(SecurityContext.createSystemUserContext());
            allReservations = this.reservationService.getAllReservations();
            ThreadLocalContext.setTransactionSuccess(true);
        } catch (Exception e) {
            LOG.error("Failed to get any reservations", e);
            ThreadLocalContext.setTransactionSuccess(false);
            // If reading fails, the transaction is marked failed and the run ends before any
            // reservation is returned.
            TransactionFactory.failure();
            return;
        } finally {
            // Runs on both paths, so the system context does not stay on the pooled thread and the
            // transaction is always ended.
            ThreadLocalContext.clearSecurityContext();
            TransactionFactory.endTransactionRequired();
        }

        try {
            ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
            Set< TransferReservation > removalCandidates = allReservations.stream()
                    .filter(this::inspectReservation)
                    .collect(Collectors.toSet());

            // Receives an empty set when nothing qualifies.
            this.reservationService.returnReservations(removalCandidates);

        } finally {
            ThreadLocalContext.clearSecurityContext();
        }
    }

    /**
     * Checks the reservation to see if it is valid
     * Runs outside of a transaction context - assuming it is always inside a SuperUser context
     *
     * @param reservation the reservation to inspect
     * @return true if the reservation can be removed, otherwise false
     */
    private boolean inspectReservation(TransferReservation reservation) {

        // The checks run in order and stop at the first that marks the reservation. A null entry
        // is never removed.
        boolean addReservationToStream = false;
        if (reservation != null) {


            if (!this.reservationService.validateReservation(reservation)) {
                // reservation is no longer valid
                addReservationToStream = true;
            }

            // For example, a reservation made on day 0 is removable once day 120 has passed.
            ReadablePeriod period = Period.days(MAX_RESERVATION_AGE);
            if (!addReservationToStream && reservation.getReservedAt().plus(period).isBeforeNow()) {
                // reservation has been around longer than the max age
                addReservationToStream = true;
            }

            // External reservations skip the job check, so they are removed only when invalid or
            // too old.
            if (!addReservationToStream && !this.reservationService.isExternalReservation(reservation.getReservationId())) {
                // reservation does not belong to an external client
                if (transferTracker.getJobs().isEmpty()) {
                    // no jobs, reservation can be removed
                    addReservationToStream = true;
                } else {
                    // loop through jobs and validate who is using the reservation
                    boolean foundMatchingJob = false;
                    // The loop does not stop at the first match. Any matching job that is
                    // terminal, or whose repository is gone, marks the reservation even if another
                    // matching job is still active.
                    for (TransferJob job : transferTracker.getJobs()) {
                        if (job.getReservationId() == null) {
                            // job has no reservation id, continue checking other jobs
                            continue;
                        }

                        if (job.getReservationId().equals(reservation.getReservationId())) {
                            // we've found at least one job using this reservation
                            foundMatchingJob = true;

                            if (!job.isTerminal()) {
                                try {
                                    // make sure the source and target still exist
                                    ThingManager.getInstance().checkExists(job.getSourceRepo());
                                    // An exception from either check counts as a missing
                                    // repository.
                                    ThingManager.getInstance().checkExists(job.getTargetRepo());
                                } catch (Exception ex) {
                                    // transfer thing(s) no longer exist even though job hasn't reached a terminal state, remove the reservation
                                    addReservationToStream = true;
                                }
                            } else {
                                // job has reached a terminal state, remove the reservation
                                addReservationToStream = true;
                            }
                        }
                    }

                    if (!foundMatchingJob) {
                        // no matching job found, reservation can be removed
                        addReservationToStream = true;
                    }
                }

            }
        }
        return addReservationToStream;
    }
}

package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedPermits;
import com.brilabex.cache.SharedValueMap;
import com.brilabex.cache.values.Tuple4;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.provider.IFileTransferModelProvider;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.cache.Cache;
import javax.cache.processor.EntryProcessorException;
import javax.cache.processor.MutableEntry;

import org.apache.commons.lang.StringUtils;
import org.apache.ignite.cache.CacheEntryProcessor;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages concurrent transfer limits as well as transfer reservations. Transfer reservations are
 * used to keep track of how many transfers are allowed concurrently, as well as which Things have
 * concurrent transfers.
 */
public class TransferReservationService {

    private static final Logger LOG = LoggerFactory.getLogger(TransferReservationService.class);
    /**
     * Initial permit count of the shared permits, in place until initializeService resets it to
     * the configured maximum.
     */
    private static final int UNINITIALIZED = -1;
    /**
     * ADD and REMOVE have two roles: isAdd for addOrRemoveReservation, and the skip flag of
     * TransferReservationThingCache.add, where ADD bypasses the per-thing limit and !ADD enforces
     * it.
     */
    private static final boolean ADD = true;
    private static final boolean REMOVE = false;

    private static TransferReservationService theService;

    private TransferReservationService() {
        this.maxConcurrentFileTransfers = null;
        this.maxConcurrentFileTransfersPerThing = null;
    }

    /**
     * Returns an instance of the service. This ensures there is only ever one service instance.
     * 
     * @return an instance of the TransferReservationService.
     */
    public static TransferReservationService getInstance() {
        // Lazy creation under the class lock, so concurrent first calls share one instance.
        synchronized (TransferReservationService.class) {
            if (theService == null) {
                theService = new TransferReservationService();
            }
        }

        return theService;
    }

    /**
     * Reservations of each thing, stored as tuples keyed by thing name.
     */
    private TransferReservationThingCache thingMapCache = new TransferReservationThingCache(CacheProvider
            .getInstance().getCache("transferReservationThingMapCache"));

    // The lookup maps are shared so that the data is global across nodes.
    private final SharedValueMap<String, String> reverseLookup = CacheProvider.getInstance()
            .getSharedValueMap(this.getClass(), "reverseLookup", "reverseLookup");

    /**
     * Maps reservation id to the full reservation, while reverseLookup maps the same id to the
     * thing name. reverseLookup decides whether a reservation is active, and its size is the
     * active count.
     */
    private final SharedValueMap<String, TransferReservation> reservationLookup = CacheProvider.getInstance()
            .getSharedValueMap(this.getClass(), "reservationLookup", "reservationLookup");

    // These values are initially null until the service is initialized or its configuration is
    // updated.
    private Integer maxConcurrentFileTransfers;
    private Integer maxConcurrentFileTransfersPerThing;

    /**
     * Global permits are shared through the cache. One permit is taken per active reservation and
     * released in cleanupMaps.
     */
    private SharedPermits availableReservations = CacheProvider.getInstance().getSharedPermits(this.getClass(),
            "availableReservations", UNINITIALIZED);

    /**
     * Initializes the TransferReservation service in-memory cache configurations and sets the
     * values for the maximum reservations allowed accross all things and per thing. Clears out any
     * exiting references in the cache to be extra sure that everything is
     * re-initialized/reinitiated.
     *
     * @param _maxConcurrentFileTransfers
     * @param _maxConcurrentFileTransfersPerThing
     */
    public void initializeService(int _maxConcurrentFileTransfers, int _maxConcurrentFileTransfersPerThing) {

        this.maxConcurrentFileTransfers = _maxConcurrentFileTransfers;
        this.maxConcurrentFileTransfersPerThing = _maxConcurrentFileTransfersPerThing;
        // Permits are reset before the maps are cleared, so the count equals the full maximum with
        // no reservations held.
        this.availableReservations.resetAvailable(this.maxConcurrentFileTransfers);

        // The lock is this service's thingMapCache object, shared with the other initializeService
        // overload.
        synchronized (thingMapCache) {
            this.thingMapCache.clear();
            this.reverseLookup.clear();
            this.reservationLookup.clear();
        }
    }

    /**
     * Initializes the TransferReservation service in-memory cache configurations and sets the
     * values for the maximum reservations allowed accross all things and per thing. Clears out any
     * exiting references in the cache to be extra sure that everything is
     * re-initialized/reinitiated.
     *
     * @param _maxConcurrentFileTransfers
     * @param _maxConcurrentFileTransfersPerThing
     * @param _initialReservationMapByThing Reservations that are currently in persistence that can
     *            be used to initialize the reservation caches.
     */
    public void initializeService(int _maxConcurrentFileTransfers,
                                  int _maxConcurrentFileTransfersPerThing,
                                  Map<String, Set<TransferReservation>> _initialReservationMapByThing) {

        this.initializeService(_maxConcurrentFileTransfers, _maxConcurrentFileTransfersPerThing);

        synchronized (thingMapCache) {

            // The map must not be null. Each persisted reservation goes into both lookups and its
            // thing's set as given.
            _initialReservationMapByThing.forEach((thingName, reservations) -> {
                reservations.forEach(reservation -> {
                    this.reverseLookup.put(reservation.getReservationId(), thingName);
                    this.reservationLookup.put(reservation.getReservationId(), reservation);
                    this.availableReservations.acquire();
                    // ADD skips the per-thing limit, so every persisted reservation is restored
                    // even when a thing holds more than the current maximum.
                    this.thingMapCache.add(thingName, toTransferReservationTuple(reservation), ADD);
                });
            });

            // Overrides whatever the acquire calls above achieved: available equals max minus
            // restored reservations. For example, max 10 with 3 restored gives 7. Restoring more
            // than max yields a negative value.
            this.availableReservations
                    .resetAvailable(this.maxConcurrentFileTransfers.intValue() - this.reverseLookup.size());
        }
    }

    /**
     * Updates the maximum values, they take affect immediately BUT if the number is dropped below
     * the current number of transfers it has no affect until earlier transfers are released.
     *
     * @param _maxConcurrentFileTransfers
     * @param _maxConcurrentFileTransfersPerThing
     */
    public synchronized void updateConfiguration(int _maxConcurrentFileTransfers,
                                                 int _maxConcurrentFileTransfersPerThing) {

        // This could cause things that are already in process for this thing to exceed this max
        // count
        if (this.maxConcurrentFileTransfersPerThing != null
                && _maxConcurrentFileTransfersPerThing < maxConcurrentFileTransfersPerThing.intValue()) {
            LOG.warn(
                     "Changing the maxConcurrentFileTransfersPerThing below the existing maximum ({} -> {}) while the platform is running may allow existing Things to have more reservations already assigned than the new max value allows. New reservations will not exceed this value.",
                     this.maxConcurrentFileTransfersPerThing, _maxConcurrentFileTransfersPerThing);
        }
        // The per-thing maximum is set before the permits are reset. Existing reservations above
        // it are kept; only new ones are limited.
        this.maxConcurrentFileTransfersPerThing = _maxConcurrentFileTransfersPerThing;

        // Available permits are recomputed from current activity. For example, a new max of 20
        // with 5 active gives 15. A max below the active count gives a negative value, and
        // acquisition fails until enough reservations are returned.
        this.availableReservations.resetAvailable(_maxConcurrentFileTransfers - this.reverseLookup.size());

        if (this.maxConcurrentFileTransfers != null
                && _maxConcurrentFileTransfers < maxConcurrentFileTransfers.intValue()) {
            LOG.warn(
                     "Changing the maxConcurrentFileTransfers below the existing maximum ({} -> {}) while the platform is running may allow there to be more reservations already assigned than the new max value allows. New reservations will not be allowed until the number of existing reservations drops below this new value.",
                     this.maxConcurrentFileTransfers, _maxConcurrentFileTransfers);
        }
        this.maxConcurrentFileTransfers = _maxConcurrentFileTransfers;
    }

    /**
     * Returns a TransferReservation that can be used to identify the specified transfer as long as
     * the service allows the reservation. The returned TransferReservation MUST be returned to the
     * service when done or else it will continue to reserve resources.
     *
     * @param thingName The name of the Thing the reservation should be related to. This will be
     *            used when reserving and releasing reservations.
     * @param job The transfer job that needs a reservation.
     * @return A TransferReservation to use when interacting with the transfer job AKA file
     *         processing storage provider.
     * @throw ReservationRejectedException When there are either too many concurrent transfers for
     *        this thing OR the platform is at maximum capacity for concurrent reservations.
     */
    public TransferReservation getReservation(String thingName, TransferJob job) {

        // A null job is rejected before any permit is taken.
        if (job == null) {
            throw new IllegalArgumentException("Transfer job cannot be null when requesting a reservation");
        }

        // use the current reservation id if the job already has a reservation otherwise a new one
        // should be generated for this job.
        String reservationId = StringUtils.isNotBlank(job.getReservationId()) ? job.getReservationId()
                : generateReservationId();

        final String reservedBy;
        // A user that cannot be found is recorded as "System" instead of failing the request.
        final User jobUser = UserUtilities.findUserDirect(job.getUser());
        if (jobUser == null) {
            reservedBy = "System";
        } else {
            reservedBy = jobUser.getName();
        }

        TransferReservation newReservation = new TransferReservation(reservationId, reservedBy);

        return attemptReservationAcquisition(newReservation, thingName);
    }

    /**
     * Returns a TransferReservation that can be used to identify the specified transfer as long as
     * the service allows the reservation. The returned TransferReservation MUST be returned to the
     * service when done or else it will continue to reserve resources.
     *
     * @param thingName The name of the Thing the reservation should be related to. This will be
     *            used when reserving and releasing reservations.
     * @return A TransferReservation to use when interacting with the transfer job AKA file
     *         processing storage provider.
     * @throw ReservationRejectedException When there are either too many concurrent transfers for
     *        this thing OR the platform is at maximum capacity for concurrent reservations.
     */
    public TransferReservation getExternalReservation(String thingName) {

        String reservationId = generateReservationId();
        // The caller's name is read here, before addOrRemoveReservation replaces and then clears
        // the thread's security context.
        final String reservedBy = ThreadLocalContext.getSecurityContext().getName();

        // External reservations still count against the global and per-thing limits.
        TransferReservation newReservation = new TransferReservation(reservationId, reservedBy, true);

        return attemptReservationAcquisition(newReservation, thingName);
    }

    private String generateReservationId() {
        return UUID.randomUUID().toString();
    }

    private TransferReservation attemptReservationAcquisition(TransferReservation reservation, String thingName) {

        // A global permit is taken first. Every path below that does not keep the reservation must
        // release it.
        if (acquireReservation()) {

            final Tuple4<String, String, Long, Boolean> reservationTuple = toTransferReservationTuple(reservation);

            final Set<Tuple4<String, String, Long, Boolean>> existingThingReservations = this.thingMapCache
                    .get(thingName);
            if (existingThingReservations != null && existingThingReservations.contains(reservationTuple)) {
                LOG.debug("Existing transfer ({}) found for thing '{}'", reservation, thingName);
                // The existing reservation already holds its permit, so the one taken above is
                // given back.
                this.availableReservations.release();
            } else {
                // !ADD enforces the per-thing limit inside the entry processor. False means the
                // tuple was already present or the thing is at its maximum.
                final boolean added = this.thingMapCache.add(thingName, reservationTuple, !ADD);
                if (!added) {
                    // Gives back the global permit taken above, so a per-thing rejection does not
                    // shrink the global pool.
                    this.availableReservations.release();
                    throw new ReservationRejectedException(
                            "cannot reserve more than " + this.maxConcurrentFileTransfersPerThing
                                    + " transfers per thing for " + thingName);
                }

                // map the reserved session to the thing so that we can find who it belongs to
                // during release reservation
                this.reverseLookup.put(reservation.getReservationId(), thingName);
                // Both lookups are written only after the thing set accepted the tuple, so
                // validation never sees a reservation the per-thing limit refused.
                this.reservationLookup.put(reservation.getReservationId(), reservation);
                LOG.debug("Reserving transfer ({}) for thing '{}'", reservation, thingName);
            }
            // A persistence failure is logged inside addOrRemoveReservation and its result is
            // ignored here. The caller still receives a reservation held in the caches.
            addOrRemoveReservation(reservation, ADD);
            return reservation;
        } else {
            throw new ReservationRejectedException("no reservations available");
        }
    }

    private boolean acquireReservation() {
        return this.availableReservations.acquire();
    }

    /**
     * Reserves X (not more) number of reservations and returns them as a set. If nothing can be
     * reserved an error is yielded but if 1 or greater reservations can be reserved it will return
     * once it cannot add any more. For example, if the max available reservations to a thing are
     * 50, and there are 10 reservations already allocated then if 50 concurrent transfers are
     * requested then only 40 will be returned. If before the call there were no limitations imposed
     * on the thing and 50 concurrent transfers are requested then 50 will be returned.
     * 
     * @param thingName
     * @param job
     * @param howMany
     * @return Set of {@link TransferReservation} reserved successfully.
     */
    public Set<TransferReservation> getReservations(String thingName, TransferJob job, int howMany) {

        // A negative howMany makes the HashSet constructor throw IllegalArgumentException; zero
        // returns an empty set without touching the permits.
        Set<TransferReservation> reservations = new HashSet<>(howMany);

        try {
            for (int i = 0; i < howMany; i++) {
                reservations.add(getReservation(thingName, job));
            }
        } catch (ReservationRejectedException ex) {
            // Only fail if not even one reservation was obtained
            if (reservations.size() == 0) {
                // Only a total failure propagates. A partial result is returned without error, so
                // the caller must compare its size with howMany, e.g. 40 of 50 requested.
                throw ex;
            }
        }

        return reservations;
    }

    /**
     * Returns an immutable set of all the reservations that are active in this TransferReservation
     * service. The set is immutable to help ensure that the caller does not try to manipulate what
     * reservations are currently available.
     *
     * @return the set of active reservations.
     */
    public Set<TransferReservation> getActiveReservations() {
        // Copies the values into a new set, so later reservations or returns do not change the
        // result.
        return Collections.unmodifiableSet(new HashSet<>(this.reservationLookup.toMap().values()));
    }

    /**
     * Method to get all the reservations from persistence.
     * 
     * @return the set of persisted reservations.
     * @throws Exception
     */
    public Set<TransferReservation> getAllReservations() throws Exception {
        // Reads persistence, not the caches. The result may differ from getActiveReservations,
        // e.g. when a persistence write failed.
        IFileTransferModelProvider provider = PlatformSubsystem.getModelProvider()
                .getFileTransferModelProvider();
        return new HashSet<>(provider.getFileTransferReservations());
    }

    /**
     * Returns an immutable set of the reservations for the thing identified by the thing name
     * parameter.
     *
     * @param thingName The name of the thing that is reserving the transfer.
     * @return a set of TransferReservation pertaining to the thing name. Returns an empty set if
     *         the thing name does not match the name of any reserved thing.
     */
    public Set<TransferReservation> getReservationsOfThing(String thingName) {

        Set<Tuple4<String, String, Long, Boolean>> thingReservationTuples = this.thingMapCache.get(thingName);

        if (thingReservationTuples != null) {
            // Each tuple becomes a new TransferReservation, equal to the original by id but a
            // different object.
            return Collections.unmodifiableSet(
                                               thingReservationTuples.stream()
                                                       .map(t -> fromTransferReservationTuple(t))
                                                       .collect(Collectors.toSet()));
        }
        return Collections.emptySet();
    }

    /**
     * Returns a TransferReservation object for the reservationId that is passed in.
     * 
     * @param reservationId
     * @return TransferReservation corresponding to the reservationId.
     */
    public TransferReservation getReservationById(String reservationId) {
        return this.reservationLookup.get(reservationId);
    }

    /**
     * Returns a previously reserved TransferReservation back to the service to ensure resources are
     * returned to the service for others to use. No checks are performed to determine if the same
     * object that was returned is just a replica, the only values that are checked are the
     * reservation ID.
     *
     * @param reservation The reservation that will be returned to the service
     */
    public void returnReservation(TransferReservation reservation) {
        // A null reservation throws here, while the String overload ignores null and blank ids.
        returnReservation(reservation.getReservationId());
    }

    /**
     * Returns a previously reserved TransferReservation ID back to the service to ensure resources
     * are returned to the service for others to use. No checks are performed to determine if the
     * same object that was returned is just a replica, the only values that are checked are the
     * reservation ID.
     *
     * @param reservationId The ID of the reservation that will be returned to the service
     */
    public void returnReservation(String reservationId) {
        if (!StringUtils.isBlank(reservationId)) {
            // Persistence is updated before the caches. An unknown id gives a null reservation,
            // which addOrRemoveReservation treats as success, and cleanupMaps then ignores the id.
            addOrRemoveReservation(getReservationById(reservationId), !ADD);
            cleanupMaps(reservationId);
        }
    }

    /**
     * Returns a set of transfer reservations from cache and removes reservations from persistence.
     * 
     * @param reservations
     */
    public void returnReservations(Set<TransferReservation> reservations) {
        if (reservations != null && !reservations.isEmpty()) {
            // One bulk persistence delete covers the whole set, then each id is cleaned from the
            // caches. Persistence failures are only logged and the caches are cleaned anyway.
            removeReservations(reservations);
            for (TransferReservation reservation : reservations) {
                cleanupMaps(reservation.getReservationId());
            }
        }
    }

    private void cleanupMaps(String reservationId) {
        // Ids missing from reverseLookup are ignored, so returning the same id twice releases at
        // most one permit.
        if (this.reverseLookup.get(reservationId) != null) {
            final TransferReservation removedReservation = this.reservationLookup
                    .remove(reservationId);
            final String thingName = this.reverseLookup.remove(reservationId);
            if (thingName != null) {
                // The tuple is rebuilt from the stored reservation, so it matches the one added
                // for it. The permit is released only when that tuple was actually in the thing's
                // set.
                if (this.thingMapCache.remove(thingName, toTransferReservationTuple(removedReservation))) {
                    availableReservations.release();
                    final int size = this.thingMapCache.getSize(thingName);
                    LOG.debug(
                              "Returning reservation ({}) for thing '{}'. (available now - thing:{}, total:{})",
                              removedReservation, thingName,
                              this.maxConcurrentFileTransfersPerThing - size,
                              availableReservations.getAvailablePermits());
                }

            }
        }
    }

    /**
     * Removes and also revalidates all the reservations associated with the thing.
     * 
     * @param thingName
     * @return count of revalidated reservations.
     */
    public int returnReservationsForThing(String thingName) {

        // The snapshot is taken before any removal, and persistence entries for all of them are
        // removed in bulk first.
        final Set<TransferReservation> thingReservations = new HashSet<>(getReservationsOfThing(thingName));
        removeReservations(thingReservations);
        AtomicInteger successfullyReturned = new AtomicInteger(0);

        thingReservations.forEach(reservation -> {
            // Only reservations still present in reverseLookup are returned and counted, so the
            // result can be smaller than the thing's set size.
            if (validateReservation(reservation)) {
                returnReservation(reservation);
                successfullyReturned.getAndIncrement();
            }
        });
        return successfullyReturned.get();
    }

    /**
     * Returns the number of reservations that are available to all things. This does not take any
     * per-thing limits into account so there may be fewer reservations available to a specific
     * thing depending on the configuration.
     *
     * @return the number of reservations that are available to all things.
     */
    public int getAvailableReservationsCount() {
        return this.availableReservations.getAvailablePermits();
    }

    /**
     * Returns the number of requests that can be made for this particular thing, a null thing name
     * will NOT error but will return 0.
     *
     * @param thingName
     * @return the number of reservations available for the thing.
     */
    public int getAvailableReservationsCountForThing(String thingName) {

        if (thingName == null) {
            return 0;
        }

        // Requires a configured per-thing maximum. The field is null before initializeService or
        // updateConfiguration, and unboxing it throws NullPointerException.
        int numAvailable = this.maxConcurrentFileTransfersPerThing;
        final Set<Tuple4<String, String, Long, Boolean>> thingReservations = this.thingMapCache.get(thingName);
        if (thingReservations != null) {

            numAvailable -= thingReservations.size();
            // Clamped at zero when the maximum was lowered below current use. For example, max 5
            // with 7 held gives 0, not -2.
            numAvailable = numAvailable < 0 ? 0 : numAvailable;
        }
        return numAvailable;
    }

    /**
     * Returns the number of active reservations that are active. This can be used to help manage
     * the number of resources that are actively being used by the transfer service. Typically will
     * be the equivalent of getActiveReservations().size() however this may perform faster when the
     * size of active reservations gets large.
     *
     * @return the count of how many reservations have been made.
     */
    public int getActiveReservationsCount() {
        // Counts reverseLookup entries, the same map used for validation and for recomputing
        // permits.
        return this.reverseLookup.size();
    }

    /**
     * Returns whether or not the service is aware of this reservation. The service does NOT monitor
     * or validate how the reservation is being used. The return value can be used to help determine
     * if a particular reservation is valid and currently active or enabled through the transfer
     * service.
     *
     * @param reservationId The ID of the reservation that you want to validate.
     * @return returns true IF and ONLY IF the service is currently aware of the specified
     *         reservation otherwise returns false.
     */
    public boolean validateReservationById(String reservationId) {
        // Active means present in reverseLookup; returned or cleared reservations give false.
        if (reservationId == null) {
            return false;
        } else {
            return this.reverseLookup.get(reservationId) != null;
        }
    }

    /**
     * Validate the reservation, null objects validate as false.
     * 
     * @param reservation
     * @return true if the reservation is valid.
     */
    public boolean validateReservation(TransferReservation reservation) {
        if (reservation != null && reservation.getReservationId() != null) {
            return this.reverseLookup.get(reservation.getReservationId()) != null;
        }
        return false;
    }

    /**
     * Whether the reservation is external or not based on the reservation ID, the value is false
     * return if no reservation is found with the specified ID.
     * 
     * @param reservationId
     * @return true if the reservation was external
     */
    public boolean isExternalReservation(String reservationId) {
        // Unknown ids give false.
        TransferReservation reservation = this.reservationLookup.get(reservationId);
        return (reservation != null && reservation.isExternal());
    }

    /**
     * Tries to add/remove specified reservation in persistence.
     * 
     * @param reservation
     * @param isAdd will add the reservation to persistence if true, otherwise will remove the
     *            reservation from persistence.
     * @return true if the reservation is null or the persistence operation succeeded.
     */
    public boolean addOrRemoveReservation(TransferReservation reservation, boolean isAdd) {

        if (reservation == null) {
            return true;
        }

        boolean returnValue = false;
        try {
            // Runs in its own required transaction under a system user context, which the finally
            // block tears down.
            TransactionFactory.beginTransactionRequired();
            ThreadLocalContext.setSecurityContext(SecurityContext.createSystemUserContext());
            IFileTransferModelProvider provider = PlatformSubsystem.getModelProvider()
                    .getFileTransferModelProvider();
            if (isAdd) {
                provider.addFileTransferReservation(reservation);
            } else {
                provider.removeFileTransferReservation(reservation);
            }
            returnValue = true;
            ThreadLocalContext.setTransactionSuccess(true);
        } catch (Exception e) {
            // returnValue is false unless the provider call completed, so the transaction is
            // marked failed when the add or remove threw.
            ThreadLocalContext.setTransactionSuccess(returnValue);
            TransactionFactory.failure();
            LOG.warn("Failed to {} reservation (id: {}) {} persistence.",
                     isAdd ? "ADD" : "REMOVE",
                     reservation.getReservationId(),
                     isAdd ? "to" : "from",
                     e);
        } finally {
            // The security context is cleared, not restored, so the thread has none afterwards,
            // whatever it had before the call.
            ThreadLocalContext.clearSecurityContext();
            TransactionFactory.endTransactionRequired();
        }
        // False only when the provider or transaction code threw; callers in this class ignore it.
        return returnValue;
    }

    /**
     * Removes the set of reservations from persistence.
     * 
     * @param toRemove
     */
    private void removeReservations(Set<TransferReservation> toRemove) {
        if (toRemove != null && !toRemove.isEmpty()) {
            try {
                TransactionFactory.beginTransactionRequired();
                ThreadLocalContext.setSecurityContext(SecurityContext.createSystemUserContext());
                IFileTransferModelProvider provider = PlatformSubsystem.getModelProvider()
                        .getFileTransferModelProvider();
                provider.removeFileTransferReservations(toRemove);
                ThreadLocalContext.setTransactionSuccess(true);
            } catch (Exception e) {
                ThreadLocalContext.setTransactionSuccess(false);
                TransactionFactory.failure();
                LOG.warn("Failed to REMOVE reservations ({}) from persistence.",
                         toRemove,
                         e);
            } finally {
                ThreadLocalContext.clearSecurityContext();
                TransactionFactory.endTransactionRequired();
            }
        }
    }

    /**
     * Utility method that converts a TransferReservation object to its Tuple4 counterpart.
     * @param transferReservation
     * @return the tuple of id, reservedBy, reservedAt millis and external flag.
     */
    public Tuple4<String, String, Long, Boolean> toTransferReservationTuple(TransferReservation transferReservation) {
        // reservedAt must not be null; instances from fromId have none and cannot be converted.
        // The time is kept as epoch millis.
        Tuple4<String, String, Long, Boolean> transferReservationTuple = new Tuple4<String, String, Long, Boolean>(transferReservation.getReservationId(),
                                                                                                                   transferReservation.getReservedBy(),
                                                                                                                   new Long(transferReservation.getReservedAt()
                                                                                                                           .getMillis()),
                                                                                                                   transferReservation.isExternal());
        return transferReservationTuple;
    }

    /**
     * Utility method that converts a Tuple4 object to its TransferReservation counterpart.
     * @param transferReservationTuple
     * @return the reservation built from the tuple.
     */
    public TransferReservation fromTransferReservationTuple(Tuple4<String, String, Long, Boolean> transferReservationTuple) {
        // new DateTime(long) uses the default time zone, so the rebuilt time is the same instant
        // but may carry a different zone than the original.
        TransferReservation transferReservation = new TransferReservation(transferReservationTuple._1,
                                                                          transferReservationTuple._2,
                                                                          new DateTime(transferReservationTuple._3),
                                                                          transferReservationTuple._4);
        return transferReservation;
    }

    /**
     * Cache storing all the reservations related to a thing.
     */
    class TransferReservationThingCache {

        private final Cache<String, Set<Tuple4<String, String, Long, Boolean>>> cache;

        public TransferReservationThingCache(final Cache<String, Set<Tuple4<String, String, Long, Boolean>>> cache) {
            this.cache = cache;
        }

        public boolean add(String thingName,
                           Tuple4<String, String, Long, Boolean> tupleValue,
                           boolean canSkipMaxConcurrentFileCheck) {

            // invoke runs the check and the add as one operation on the thing's entry, so
            // concurrent requests for the same thing cannot both pass the limit check.
            boolean isUpdated = cache.invoke(thingName, new CacheEntryProcessor<String, Set<Tuple4<String, String, Long, Boolean>>, Boolean>() {

                @Override
                public Boolean process(MutableEntry<String, Set<Tuple4<String, String, Long, Boolean>>> entry,
                                       Object... arguments) throws EntryProcessorException {
                    final Tuple4<String, String, Long, Boolean> transferReservationTuple = (Tuple4<String, String, Long, Boolean>) arguments[0];
                    final boolean canSkipMaxConcurrentFileCheck = (boolean) arguments[1];

                    Set<Tuple4<String, String, Long, Boolean>> existingThingReservation = entry.getValue();

                    if (existingThingReservation == null) {
                        existingThingReservation = new HashSet<Tuple4<String, String, Long, Boolean>>();
                    }
                    // A tuple already present is rejected. Otherwise the tuple is accepted when
                    // skipping is requested or the set holds fewer than the per-thing maximum.
                    // With max 3, a set of 2 accepts and a set of 3 rejects.
                    if (!existingThingReservation.contains(transferReservationTuple) &&
                            (canSkipMaxConcurrentFileCheck
                                    || existingThingReservation.size() < maxConcurrentFileTransfersPerThing)) {
                        existingThingReservation.add(transferReservationTuple);
                        // The changed set is written back with setValue; changing it in place
                        // alone is not guaranteed to be stored by the cache.
                        entry.setValue(existingThingReservation);
                        return true;
                    }
                    return false;
                }
            }, tupleValue, canSkipMaxConcurrentFileCheck);
            return isUpdated;
        }

        public Set<Tuple4<String, String, Long, Boolean>> get(String thingName) {
            return cache.get(thingName);
        }

        public void clear() {
            this.cache.clear();
        }

        public boolean remove(String thingName, Tuple4<String, String, Long, Boolean> tupleValue) {
            boolean isRemoved = cache.invoke(thingName, new CacheEntryProcessor<String, Set<Tuple4<String, String, Long, Boolean>>, Boolean>() {

                @Override
                public Boolean process(MutableEntry<String, Set<Tuple4<String, String, Long, Boolean>>> entry,
                                       Object... arguments) throws EntryProcessorException {
                    final Tuple4<String, String, Long, Boolean> removedReservationTuple = (Tuple4<String, String, Long, Boolean>) arguments[0];
                    Set<Tuple4<String, String, Long, Boolean>> existingThingReservation = entry.getValue();

                    // A missing tuple returns false, which cleanupMaps relies on to avoid
                    // releasing a permit twice. An emptied set stays stored under the thing name.
                    if (existingThingReservation != null && existingThingReservation.contains(removedReservationTuple)) {
                        existingThingReservation.remove(removedReservationTuple);
                        entry.setValue(existingThingReservation);
                        return true;
                    }
                    return false;
                }
            }, tupleValue);
            return isRemoved;
        }

        /**
         * Zero for a thing with no entry, matching the empty set from getReservationsOfThing.
         */
        public int getSize(String thingName) {
            Set<Tuple4<String, String, Long, Boolean>> thingReservation = this.cache.get(thingName);
            if (thingReservation != null) {
                return thingReservation.size();
            } else {
                return 0;
            }
        }
    }
}

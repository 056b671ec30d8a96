/*
 * Adapts file transfer jobs and reservations to the document-model driver. Objects are turned into
 * JSON strings through their value collections on write, and jobs are parsed back from JSON on
 * read. Reading all jobs and removing all jobs log and swallow errors, while every other method
 * lets exceptions reach the caller. The reservation methods check their arguments before calling
 * the driver.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IFileTransferModelProvider;
import com.brilabex.system.subsystems.filetransfer.engine.TransferJob;
import com.brilabex.system.subsystems.filetransfer.engine.TransferReservation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class FileTransferDocumentModelProvider implements IFileTransferModelProvider {

    /**
     * Set once in the constructor and used by every method.
     */
    IDocumentModelDriver _driver;

    public FileTransferDocumentModelProvider(IDocumentModelDriver driver) {
        _driver = driver;
    }

    @Override
    public List<TransferJob> getFileTransferJobs() {
        List<TransferJob> jobs = new ArrayList<TransferJob>();
        try {
            List<String> tempJobs = _driver.getFileTransferJobs();

            for (String tempJob : tempJobs) {
                jobs.add(TransferJob.fromJSON(new JSONObject(tempJob)));
            }
        } catch (Exception e) {
            LogUtilities.logExceptionDetails(getClass(), e, e.getMessage(), true);
        }
        return jobs;
    }

    @Override
    public void removeFileTransferJobs() {
        try {
            _driver.removeFileTransferJobs();
        } catch (ModelAccessException e) {
            LogUtilities.logExceptionDetails(getClass(), e, e.getMessage(), true);
        }
    }

    /**
     * The job is removed by its tid, the same key addFileTransferJob stores it under.
     */
    @Override
    public void removeFileTransferJob(TransferJob job) throws Exception {
        _driver.removeFileTransferJob(job.getTid());
    }

    /**
     * The JSON comes from the job's value collection, which is the counterpart of
     * TransferJob.fromJSON used when reading.
     */
    @Override
    public void addFileTransferJob(TransferJob job) throws Exception {
        String json = job.toValueCollection().toJSON().toString();
        _driver.addFileTransferJob(job.getTid(), json);
    }

    @Override
    public void addFileTransferReservation(TransferReservation reservation) throws Exception {
        if (reservation == null) {
            throw new IllegalArgumentException("cannot persist a null reservation");
        }

        // The reservation id is the driver key, so a reservation without one cannot be stored.
        if (reservation.getReservationId() == null) {
            throw new IllegalArgumentException("cannot persist a reservation without an id");
        }

        String json = reservation.toValueCollection()
            .toJSON()
            .toString();

        _driver.addReservation(reservation.getReservationId(), json);
    }

    @Override
    public void removeFileTransferReservation(TransferReservation reservation) throws Exception {
        if (reservation == null) {
            throw new IllegalArgumentException("cannot remove a null reservation");
        }

        if (reservation.getReservationId() == null) {
            throw new IllegalArgumentException("cannot remove a reservation without an id");
        }

        _driver.removeReservation(reservation.getReservationId());
    }

    /**
     * Only null is rejected; an empty set makes no driver call. Reservations with a null id are
     * dropped, and repeated ids collapse into one entry of the id set.
     */
    @Override
    public void removeFileTransferReservations(Set<TransferReservation> reservations) throws Exception {
        if (reservations == null) {
            throw new IllegalArgumentException("cannot remove a null or empty set of reservations");
        }

        if (!reservations.isEmpty()) {
            Set<String> reservationIds = reservations.stream()
                .filter(r -> r.getReservationId() != null)
                .map(r -> r.getReservationId())
                .collect(Collectors.toSet());

            _driver.removeReservations(reservationIds);
        }
    }

    /**
     * A null, empty or whitespace-only id throws IllegalArgumentException. Any other id is passed
     * on, and the driver's result is returned as is.
     */
    @Override
    public TransferReservation getFileTransferReservationById(String reservationId) throws Exception {

        if (StringUtils.isNotBlank(reservationId)) {
            return _driver.getReservation(reservationId);
        }

        throw new IllegalArgumentException("reservationId cannot be null/blank");
    }

    @Override
    public List<TransferReservation> getFileTransferReservations() throws Exception {
        return _driver.getAllReservations();
    }
}

/*
 * Drives an audit archive run. archiveAuditHistory caps the cutoff at the run's start time, holds
 * the shared "audit" mutex, and calls the subclass's processIteration over and over until it
 * returns false. Each call receives the scheduler thing and the name of the property that stores
 * the last archived timestamp; subclasses read that value through getLastArchiveTimestamp to
 * decide where the next batch starts. After the loop, the elapsed time is reported to the audit
 * subsystem, and a warning is logged if no iteration archived anything.
 */
package com.brilabex.system.subsystems.audit;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.locking.Lock;
import com.brilabex.locking.LockHelper;
import com.brilabex.logging.LogUtilities;
import com.brilabex.things.scheduler.SchedulerThing;

import org.joda.time.DateTime;
import org.slf4j.Logger;

abstract class AuditArchiver {
    private static final Logger APPLICATION_LOGGER = LogUtilities.getInstance().getApplicationLogger(AuditArchiver.class);

    private String lastArchivedTimePropertyName;
    private SchedulerThing auditArchiveSchedulerThing;

    AuditArchiver(String lastArchivedTimePropertyName, SchedulerThing auditArchiveSchedulerThing) {
        ArgumentValidator.validateNotNullOrEmpty(lastArchivedTimePropertyName, "LastArchivedTimePropertyName cannot be null or empty");
        ArgumentValidator.validateNotNull(auditArchiveSchedulerThing, "AuditArchiveSchedulerThing cannot be null");

        this.lastArchivedTimePropertyName = lastArchivedTimePropertyName;
        this.auditArchiveSchedulerThing = auditArchiveSchedulerThing;
    }

    final String getLastArchivedTimePropertyName() {
        return this.lastArchivedTimePropertyName;
    }

    /**
     * Contract: archive one batch up to olderThanDate and return true if records were archived and
     * another pass should run; false ends the loop. isFirstLoop is true only on the first call of
     * a run.
     */
    abstract boolean processIteration(DateTime olderThanDate, boolean isFirstLoop, SchedulerThing auditArchiveSchedulerThing, String lastArchivedTimePropertyName) throws Exception;

    final void archiveAuditHistory(DateTime olderThanDate) throws Exception {
        // The start time is taken before waiting on the lock, so the reported execution time
        // includes any wait.
        long auditArchiveExecutionStartTime = new DateTime().getMillis();
        olderThanDate = (olderThanDate.isAfter(auditArchiveExecutionStartTime)) ? new DateTime(auditArchiveExecutionStartTime) : olderThanDate;

        boolean anyRecordsArchived = false;
        Lock archiveLock = LockHelper.getMutex("audit");
        archiveLock.lock();
        try {
            APPLICATION_LOGGER.info("ArchiveAuditHistory called with olderThanDate: " + olderThanDate.getMillis());
            boolean moreEntriesToBeArchived = true;
            boolean isFirstLoop = true;
            while (moreEntriesToBeArchived) {
                moreEntriesToBeArchived = processIteration(olderThanDate, isFirstLoop, this.auditArchiveSchedulerThing, this.lastArchivedTimePropertyName);
                isFirstLoop = false;
                // The loop stops at the first false, so this stays false only when the very first
                // iteration returns false.
                anyRecordsArchived = anyRecordsArchived || moreEntriesToBeArchived;
            }
        } finally {
            archiveLock.unlock();
        }

        // Runs only if the loop completes; an exception from processIteration propagates after the
        // unlock and skips both the timing report and the warning.
        setExecutionTimeAuditArchive(new DateTime().getMillis() - auditArchiveExecutionStartTime);

        // An archive was attempted but no records were archived.
        if (!anyRecordsArchived) {
            APPLICATION_LOGGER.warn("AuditArchive processed audits up to {} but no records were archived.", olderThanDate);
        }
    }

    final Long getLastArchiveTimestamp(String lastArchivedTimePropertyName) throws InvalidRequestException {
        Long lastArchivedTime;
        try {
            // Any failure here, including a stored value that is not a Long, is rethrown as
            // InvalidRequestException with STATUS_NOT_ACCEPTABLE.
            lastArchivedTime = (Long) auditArchiveSchedulerThing.getPropertyValue(lastArchivedTimePropertyName).getValue();
        } catch (Exception ex) {
            throw new InvalidRequestException("Error in getting the lastArchivedTime." + ex.getMessage(), RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        return lastArchivedTime;
    }

    private void setExecutionTimeAuditArchive(Long value) {
        AuditSubsystem.getSubsystemInstance().setExecutionTimeAuditArchive(value);
    }
}

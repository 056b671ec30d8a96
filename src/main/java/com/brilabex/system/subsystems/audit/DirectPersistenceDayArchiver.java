/*
 * Archives the audit entries of one day within a given timespan, reading them from the audit
 * subsystem in chunks and writing each chunk under the AuditArchiveDirectPersistence folder. A
 * one-row probe finds the oldest entry, and that entry's day bounds the chunk queries. The
 * timestamp of each chunk's last row is stored so the next pass can resume after it.
 */
package com.brilabex.system.subsystems.audit;

import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.persistence.provider.AuditQueryCriteria;
import com.brilabex.things.scheduler.SchedulerThing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.structs.Timespan;

import org.joda.time.DateTime;

class DirectPersistenceDayArchiver extends DayArchiver {
    private static final int INITIAL_LIMIT = 1;
    private static final String AUDIT_ARCHIVE_DIRECT_PERSISTENCE = "AuditArchiveDirectPersistence";
    private Timespan timespan;

    DirectPersistenceDayArchiver(Timespan timespan) throws InvalidRequestException {
        this.timespan = timespan;
    }

    boolean archiveDataForDay(Query query, DateTime olderThanDate, SchedulerThing auditArchiveSchedulerThing, String lastArchivedTimePropertyName) throws Exception {
        AuditSubsystem auditSubsystemInstance = AuditSubsystem.getSubsystemInstance();

        long offset = 0;
        AuditQueryCriteria auditQueryCriteria = new AuditQueryCriteria.AuditQueryCriteriaBuilder()
                .withTimespan(this.timespan)
                .withQuery(query)
                .withOldestFirst(true)
                .withMaxItems(INITIAL_LIMIT)
                .withOffset(offset)
                .createAuditQueryCriteria();
        // Probes for the single oldest entry in the incoming timespan; an empty result means
        // archiving is finished and the caller's loop stops.
        InfoTable auditEntries = auditSubsystemInstance.queryEntriesWithCriteria(auditQueryCriteria);

        if (noMoreRecordsToArchive(auditEntries)) {
            return false;
        }

        // This local timespan runs from the oldest entry to the end of its day or to the cutoff,
        // and it replaces the field for all chunk queries.
        Timespan timespan = prepareTimespan(olderThanDate, auditEntries);

        int chunkSize = getChunkSize().intValue();
        auditQueryCriteria = new AuditQueryCriteria.AuditQueryCriteriaBuilder()
                .withTimespan(timespan)
                .withQuery(query)
                .withOldestFirst(true)
                .withMaxItems(chunkSize)
                .withOffset(offset)
                .withReturnedId(true)
                .createAuditQueryCriteria();
        InfoTable auditEntriesInfoTable = auditSubsystemInstance.queryEntriesWithCriteria(auditQueryCriteria);
        int auditEntriesCount = auditEntriesInfoTable.getRowCount();

        boolean hasProcessedAnyResults = false;
        boolean isMoreResultsThanChunkSize = true;

        // Pages by offset. With a chunk size of 50000 and 120000 entries, the queries return
        // 50000, 50000 and 20000 rows and the loop stops after writing the short chunk. With
        // exactly 100000 entries, the third query returns 0 and the count check ends the loop.
        while (auditEntriesCount != 0 && isMoreResultsThanChunkSize) {
            hasProcessedAnyResults = true;
            // The folder date comes from the timespan end, which lies in the same day as the
            // oldest entry.
            executeArchive(timespan.getEnd(), auditEntriesInfoTable, AUDIT_ARCHIVE_DIRECT_PERSISTENCE);
            DateTime lastRowTimestamp = ((DatetimePrimitive) auditEntriesInfoTable.getLastRow().get("timestamp")).getValue();

            if (auditEntriesCount == chunkSize) {
                offset = offset + chunkSize;
                auditQueryCriteria.setOffset(offset);
                auditEntriesInfoTable = auditSubsystemInstance.queryEntriesWithCriteria(auditQueryCriteria);
                auditEntriesCount = auditEntriesInfoTable.getRowCount();
            } else {
                isMoreResultsThanChunkSize = false;
            }
            // Updated after every chunk, so a failure later in the loop leaves the stored
            // timestamp at the last chunk written.
            setLastArchiveTimestamp(auditArchiveSchedulerThing, lastRowTimestamp.getMillis(), lastArchivedTimePropertyName);
        }
        return hasProcessedAnyResults;
    }

    private Timespan prepareTimespan(DateTime olderThanDate, InfoTable auditEntries) {
        DateTime startDate = ((DatetimePrimitive) auditEntries.getFirstRow().get("timestamp")).getValue();
        DateTime endDate = prepareEndDateToCoverEntriesForEntireDay(olderThanDate, startDate);
        return new Timespan(startDate, endDate);
    }
}

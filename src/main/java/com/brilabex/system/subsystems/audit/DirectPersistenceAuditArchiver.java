/*
 * Supplies the per-iteration step of AuditArchiver by querying audit storage through a timespan.
 * Each pass builds a query sorted by ascending timestamp and a timespan that starts from the
 * stored last archived timestamp and ends at the cutoff. It then hands both to a new
 * DirectPersistenceDayArchiver, whose result decides whether the loop continues.
 */
package com.brilabex.system.subsystems.audit;

import com.brilabex.things.scheduler.SchedulerThing;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.structs.Timespan;

import org.joda.time.DateTime;

class DirectPersistenceAuditArchiver extends AuditArchiver {
    public DirectPersistenceAuditArchiver(String lastArchivedTimePropertyName, SchedulerThing auditArchiveSchedulerThing) {
        super(lastArchivedTimePropertyName, auditArchiveSchedulerThing);
    }

    protected boolean processIteration(DateTime olderThanDate, boolean isFirstLoop, SchedulerThing auditArchiveSchedulerThing, String lastArchivedTimePropertyName) throws Exception {
        Query query = prepareQuery();
        // The last archived timestamp is read again on each iteration, so it reflects what the
        // previous pass stored; the new day archiver also rereads the chunk size and repository
        // each time.
        DirectPersistenceDayArchiver dayArchiver = new DirectPersistenceDayArchiver(prepareTimespan(getLastArchiveTimestamp(lastArchivedTimePropertyName), isFirstLoop, olderThanDate));
        return dayArchiver.archiveDataForDay(query, olderThanDate, auditArchiveSchedulerThing, lastArchivedTimePropertyName);
    }

    private Query prepareQuery() {
        Query query = new Query();

        ISort sorter = prepareSorter();
        query.setSorters(sorter);

        return query;
    }

    private ISort prepareSorter() {
        SortCollection sortCollection = new SortCollection();
        ISort timestampSorter = new GenericSorter();
        timestampSorter.setFieldName("timestamp");
        timestampSorter.setAscending(true);
        sortCollection.addSort(timestampSorter);
        return sortCollection;
    }

    /**
     * A stored value of 0 means nothing has been archived yet, which gives an open start.
     * Otherwise, with a stored 1000 ms, the first loop starts at 1000 and later loops at 1001, so
     * within a run the row whose timestamp was just stored is not read again.
     */
    private Timespan prepareTimespan(long lastArchivedTimeStamp, boolean isFirstLoop, DateTime olderThanDate) {
        if (isArchiveCalledForTheFirstTime(lastArchivedTimeStamp)) {
            return new Timespan(null, olderThanDate);
        } else {
            DateTime lastArchiveDate = new DateTime(lastArchivedTimeStamp);
            DateTime startDay = (isFirstLoop) ? lastArchiveDate : lastArchiveDate.plusMillis(1);
            return new Timespan(startDay, olderThanDate);
        }
    }

    private boolean isArchiveCalledForTheFirstTime(long lastArchivedTimeStamp) {
        return lastArchivedTimeStamp == 0;
    }
}

/*
 * Supplies the per-iteration step of AuditArchiver by putting the range in a query filter. Each
 * iteration builds a query with an ascending timestamp sort and a timestamp BetweenFilter that
 * ends at the cutoff. It passes the query to a new LegacyDayArchiver, whose boolean result decides
 * whether AuditArchiver runs another pass.
 */
package com.brilabex.system.subsystems.audit;

import com.brilabex.things.scheduler.SchedulerThing;
import com.brilabex.types.data.filters.BetweenFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.ISort;

import org.joda.time.DateTime;

class LegacyAuditArchiver extends AuditArchiver {
    public LegacyAuditArchiver(String lastArchivedTimePropertyName, SchedulerThing auditArchiveSchedulerThing) {
        super(lastArchivedTimePropertyName, auditArchiveSchedulerThing);
    }

    protected boolean processIteration(DateTime olderThanDate, boolean isFirstLoop, SchedulerThing auditArchiveSchedulerThing, String lastArchivedTimePropertyName)
            throws Exception {
        Query query = prepareQuery(olderThanDate, isFirstLoop);
        LegacyDayArchiver legacyDayArchiver = new LegacyDayArchiver();
        return legacyDayArchiver.archiveDataForDay(query, olderThanDate, auditArchiveSchedulerThing, lastArchivedTimePropertyName);
    }

    private Query prepareQuery(DateTime olderThanDate, boolean isFirstLoop) throws Exception {
        ISort timestampSorter = prepareSorter();

        // Read through the getter rather than the parameter; both name the same property, because
        // archiveAuditHistory passes in the stored field.
        Long lastArchivedTimeStamp = getLastArchiveTimestamp(getLastArchivedTimePropertyName());
        BetweenFilter betweenFilter = prepareFilter(lastArchivedTimeStamp, isFirstLoop, olderThanDate);

        Query query = new Query();
        query.setSorters(timestampSorter);
        query.setFilters(betweenFilter);
        return query;
    }

    private ISort prepareSorter() {
        ISort timestampSorter = new GenericSorter();
        timestampSorter.setFieldName("timestamp");
        timestampSorter.setAscending(true);
        return timestampSorter;
    }

    /**
     * A stored value of 0 means no lower bound. Otherwise the stored time is the lower bound on
     * the first loop and one millisecond after it on later loops, e.g. 1000 and then 1001.
     */
    private BetweenFilter prepareFilter(long lastArchivedTimeStamp, boolean isFirstLoop, DateTime olderThanDate) {
        if (isArchiveCalledForTheFirstTime(lastArchivedTimeStamp)) {
            return new BetweenFilter("timestamp", null, olderThanDate, true);
        } else {
            DateTime lastArchiveDate = new DateTime(lastArchivedTimeStamp);
            DateTime startDay = (isFirstLoop) ? (lastArchiveDate) : (lastArchiveDate.plusMillis(1));
            return new BetweenFilter("timestamp", startDay, olderThanDate, true);
        }
    }

    private boolean isArchiveCalledForTheFirstTime(long lastArchivedTimeStamp) {
        return lastArchivedTimeStamp == 0;
    }
}

package com.brilabex.system.subsystems.audit;

import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.system.subsystems.audit.data.AuditDataTableThing;
import com.brilabex.things.scheduler.SchedulerThing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.BetweenFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.DatetimePrimitive;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Legacy implementation of {@link DayArchiver}. Archives audit entries day by day, in chunks,
 * into the legacy audit archive folder.
 */
class LegacyDayArchiver extends DayArchiver {
	
	/**
	 * Fetches one row only, to find the timestamp the day's archiving starts from.
	 */
	private static final double INITIAL_LIMIT = 1.0;
	private static final String LEGACY_AUDIT_FOLDER_NAME = "AuditArchive";

	public LegacyDayArchiver () throws InvalidRequestException {
		super();
	}

	@Override
	boolean archiveDataForDay (Query query, DateTime olderThanDate, SchedulerThing auditArchiveSchedulerThing,
			String lastArchivedTimePropertyName) throws Exception {
		
		AuditDataTableThing auditDataTableThing = AuditSubsystem.getSubsystemInstance().getAuditDataTable();
		
		// The caller's query and sorters decide which entry comes back first, so they set the
		// start of the day.
		InfoTable dataTableEntries = auditDataTableThing.QueryDataTableEntries(null, INITIAL_LIMIT, null, null, query.toJSON());
		
		if(noMoreRecordsToArchive(dataTableEntries)) {
			return false;
		}
		
		DateTime startDate = ((DatetimePrimitive)dataTableEntries.getFirstRow().get("timestamp")).getValue();
		// The end date is computed from the first entry's timestamp, so one call covers one day.
		DateTime endDate = prepareEndDateToCoverEntriesForEntireDay(olderThanDate, startDate);
		
		Double chunkSize = getChunkSize();
		
		Query searchQuery = updateQuery(query, startDate, endDate);
		
		InfoTable auditEntriesInfoTable = auditDataTableThing.QueryDataTableEntries(null, chunkSize, null, null, searchQuery.toJSON());
		int auditEntriesCount = auditEntriesInfoTable.getRowCount();
		boolean hasProcessedAnyResults = false;
		boolean isMoreResultsThanChunkSize = true;
		// Keys of the rows already archived at chunkStartDate, which the next query includes.
		Set<String> archivedKeysAtChunkStart = new HashSet<>();
		DateTime chunkStartDate = startDate;
		
		while(auditEntriesCount != 0 && isMoreResultsThanChunkSize) {
			
			hasProcessedAnyResults = true;
		
			executeArchive(endDate, auditEntriesInfoTable, LEGACY_AUDIT_FOLDER_NAME);
			DatetimePrimitive lastRowTimestamp = (DatetimePrimitive) auditEntriesInfoTable.getLastRow().get("timestamp");
			
			// A full chunk means more rows may remain, so the next query starts at the last
			// archived row's timestamp rather than at an offset. It asks for the rows of that
			// timestamp archived so far on top of a chunk and drops them by their key. With a chunk
			// size of 500, a fetch of 500 rows queries again, while a fetch of 120 archives and stops.
			if (auditEntriesCount == chunkSize.intValue()) {
				DateTime updatedStartDate =  lastRowTimestamp.getValue();
				if (!updatedStartDate.isEqual(chunkStartDate)) {
					archivedKeysAtChunkStart.clear();
					chunkStartDate = updatedStartDate;
				}
				for (ValueCollection row : auditEntriesInfoTable.getRows()) {
					if (updatedStartDate.isEqual(((DatetimePrimitive) row.get("timestamp")).getValue())) {
						archivedKeysAtChunkStart.add(row.getStringValue("key"));
					}
				}
				Query updatedQuery = updateQuery(query, updatedStartDate, endDate);
				auditEntriesInfoTable = auditDataTableThing.QueryDataTableEntries(null, chunkSize + archivedKeysAtChunkStart.size(), null, null, updatedQuery.toJSON());
				auditEntriesInfoTable.getRows().removeIf(row -> archivedKeysAtChunkStart.contains(row.getStringValue("key")));
				auditEntriesCount = auditEntriesInfoTable.getRowCount();
			}
			else {
				isMoreResultsThanChunkSize = false;
			}
			
			// Progress is stored after every chunk, so a failure partway through keeps the
			// timestamps already archived.
			setLastArchiveTimestamp(auditArchiveSchedulerThing, lastRowTimestamp.getValue().getMillis(), lastArchivedTimePropertyName);
		}
		
		// This is false when the probe found a row but the first chunk came back empty.
		return hasProcessedAnyResults;
		
	}

	private Query updateQuery(Query query, DateTime startDate, DateTime endDate) {
		// The new query keeps only this timestamp filter and the caller's sorters. Any other
		// filters on the original query are dropped.
		BetweenFilter betweenFilter = new BetweenFilter("timestamp", startDate, endDate, true);
		Query searchQuery = new Query();
		searchQuery.setFilters(betweenFilter);
		searchQuery.setSorters(query.getSorters());
		return searchQuery;
	}

}

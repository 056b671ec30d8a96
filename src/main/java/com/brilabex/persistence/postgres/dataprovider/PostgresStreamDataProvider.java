package com.brilabex.persistence.postgres.dataprovider;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.common.sql.SqlEntryIterator;
import com.brilabex.common.exceptions.BulkInsertException;
import com.brilabex.persistence.postgres.dao.PostgresSearchQueryBuilder;
import com.brilabex.persistence.postgres.dao.PostgresStreamDao;
import com.brilabex.persistence.provider.IDataEntryCloseableIterator;
import com.brilabex.persistence.provider.IStreamDataProvider;
import com.brilabex.persistence.provider.StreamQueryCriteria;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.streams.StreamEntry;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.List;

/**
 * Singleton stream provider that delegates to PostgresStreamDao. Sorting, paging and filtering for
 * queryEntries are shared through BasePostgresStreamDataProvider.
 */
public class PostgresStreamDataProvider extends BasePostgresStreamDataProvider<StreamEntry, String> implements IStreamDataProvider {

	private static PostgresStreamDataProvider _instance;

	private PostgresStreamDao _dao;


	private PostgresStreamDataProvider() throws Exception {
		this._dao = PostgresStreamDao.getInstance();
	}

	/**
	 * Returns the singleton data provider instance for local configuration
	 *
	 * @return the provider
	 * @throws Exception
	 */
	public static PostgresStreamDataProvider getInstance() throws Exception {
		// Double-checked lazy creation. The inner check runs under the class lock so only one
		// instance is ever built.
		if (_instance == null) {
			//only use the synchronized keyword when there isn't already an instance
			synchronized (PostgresStreamDataProvider.class) {
				//need to double check since other thread might have created the instance already
				//between the time the first one created it and the time the synchronized lock is obtained
				if (_instance == null) {
					_instance = new PostgresStreamDataProvider();
				}
			}
		}

		return _instance;
	}

	/**
	 * Adds a stream entry to the stream
	 *
	 * @param entry the entry to add
	 * @return the unique id set on the entry
	 * @throws Exception
	 */
	@Override
	public String addEntry(StreamEntry entry, ExecutionContext context) throws Exception {
		// The ID comes from the DAO and is written back onto the caller's entry before it is
		// returned.
		String id = _dao.save(entry, context);
		entry.setID(id);
		return id;
	}

	/**
	 * @param id the id of the entry to find
	 * @return the entry
	 * @throws Exception
	 */
	@Override
	public StreamEntry getEntryById(String id, ExecutionContext context) throws Exception {
		return _dao.getEntryById(id, context);
	}

	/**
	 * Updates the information for a stream entry
	 *
	 * @param entry the entry to update
	 * @return the unique id for the entry
	 * @throws Exception
	 */
	@Override
	public String updateEntry(StreamEntry entry, ExecutionContext context) throws Exception {
		// An update is the same save as an add, so the entry's ID is overwritten with whatever the
		// DAO returns.
		return addEntry(entry, context);
	}

	/**
	 * Deletes a stream entry
	 *
	 * @param entry the entry to delete
	 * @throws Exception
	 */
	@Override
	public void deleteEntry(StreamEntry entry, ExecutionContext context) throws Exception {
		_dao.deleteEntryById(entry.getID(), context);
	}

	/**
	 * Purges all entries from the stream
	 *
	 * @param context
	 * @throws Exception
	 */
	public void purgeEntries(ExecutionContext context) throws Exception {
		// A null query builder is passed to deleteEntries here, which differs from the timespan
		// overload below.
		_dao.deleteEntries(context.getEntityName(), null, context);
	}

	/**
	 * Purges all entries from the stream within the specified timespan
	 *
	 * @param timespan the timespan in which to remove the stream entries
	 * @throws Exception
	 */
	public void purgeEntries(Timespan timespan, ExecutionContext context) throws Exception {
		// Both the start and end dates are added without null checks, unlike in getEntriesBetween.
		PostgresSearchQueryBuilder searchQuery = new PostgresSearchQueryBuilder();
		searchQuery.addStartDate(timespan.getStart())
				.addEndDate(timespan.getEnd());

		_dao.deleteEntries(context.getEntityName(), searchQuery, context);
	}

	/**
	 * Retrieves all entries for a stream up to the specified maximum items
	 *
	 * @param maxItems the maximum number of items to return
	 * @return the list of entries
	 * @throws Exception
	 */
	public List<StreamEntry> getEntries(int maxItems, ExecutionContext context) throws Exception {
		PostgresSearchQueryBuilder searchQuery = new PostgresSearchQueryBuilder();
		// The limit is the only restriction, so at most maxItems entries are returned, in whatever
		// order the DAO uses by default.
		searchQuery.setLimit(maxItems);

		// getAll reads the whole iterator into memory.
		return _dao.getEntries(context.getEntityName(), searchQuery, context).getAll();
	}

	@Override
	SqlEntryIterator<StreamEntry> getEntries(PostgresSearchQueryBuilder searchQuery, ExecutionContext context) throws Exception {
		return _dao.getEntries(context.getEntityName(), searchQuery, context);
	}

	/**
	 * Returns a count of total entries for a stream
	 *
	 * @return the count
	 * @throws Exception
	 */
	public int getStreamEntryCount(ExecutionContext context) throws Exception {
		// The DAO count is narrowed through Double to an int, so values above Integer.MAX_VALUE
		// saturate at that value.
		return new Double(_dao.getStreamEntriesCount(context.getEntityName(), context)).intValue();
	}

	/**
	 * Gets all stream entries between the start and end dates or all entries if start and end dates are null
	 *
	 * @param timespan the timespan between the stream entries
	 * @return the list of entries
	 * @throws Exception
	 */
	public List<StreamEntry> getEntriesBetween(Timespan timespan, ExecutionContext context) throws Exception {
		PostgresSearchQueryBuilder searchQuery = new PostgresSearchQueryBuilder();
		// Null bounds are skipped, so an open start or end means there is no limit on that side.
		if (timespan.getStart() != null) {
			searchQuery.addStartDate(timespan.getStart());
		}
		if (timespan.getEnd() != null) {
			searchQuery.addEndDate(timespan.getEnd());
		}

		return _dao.getEntries(context.getEntityName(), searchQuery, context).getAll();
	}

	public List<StreamEntry> queryEntries(StreamQueryCriteria queryCriteria, ExecutionContext context) throws Exception {
		// The query is parsed against the StreamEntry columns, plus the data shape fields unless
		// only entries are requested.
		if (queryCriteria.getQuery() != null) {
			InfoTable streamEntries = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(RelationshipTypes.BrilabexRelationshipTypes.StreamEntry);

			if (!queryCriteria.isEntriesOnly()) {
				for (FieldDefinition field : context.getDataShape().getFields().values()) {
					streamEntries.getDataShape().addFieldDefinition(field);
				}
			}

			queryCriteria.getQuery().parseQuery(streamEntries);
		}

		PostgresSearchQueryBuilder searchQuery = new PostgresSearchQueryBuilder();
		searchQuery.addTags(queryCriteria.getDataTags());

		// No base type is passed for streams. Source tags and the filtered flag are passed through
		// to the shared query logic.
		return queryEntriesInternal(searchQuery, queryCriteria.getTimespan(), queryCriteria.getSource(),
				null, queryCriteria.getSourceTags(), queryCriteria.getQuery(), queryCriteria.isOldestFirst(),
				queryCriteria.getMaxItems(), queryCriteria.isFiltered(), context);
	}

	public void addEntries(List<StreamEntry> entries, ExecutionContext context) throws Exception, BulkInsertException {
		_dao.save(entries, context);
	}

	/**
	 * Returns an open iterator that the caller must close. Null bounds leave that side of the
	 * range open.
	 */
	public IDataEntryCloseableIterator<StreamEntry> getEntryIterator(Timespan timespan, ExecutionContext context) throws Exception {
		PostgresSearchQueryBuilder searchQuery = new PostgresSearchQueryBuilder();
		if (timespan.getStart() != null) {
			searchQuery.addStartDate(timespan.getStart());
		}
		if (timespan.getEnd() != null) {
			searchQuery.addEndDate(timespan.getEnd());
		}
		return _dao.getEntries(context.getEntityName(), searchQuery, context);
	}

	/**
	 * The options do not change how the stored entries are read.
	 */
	public IDataEntryCloseableIterator<StreamEntry> getEntryIterator(Timespan timespan, ExecutionContext context, SerializationOptions options) throws Exception {
		return getEntryIterator(timespan, context);
	}

	@Override
	String getDBSortField(String sortField) {
		// Returns null for a sort field that has no mapping.
		return PostgresStreamDao.SORT_FIELD_MAPPINGS.get(sortField);
	}
}

package com.brilabex.persistence.postgres.dataprovider;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.common.sql.SqlEntryIterator;
import com.brilabex.common.exceptions.BulkInsertException;
import com.brilabex.persistence.postgres.dao.PostgresSearchQueryBuilder;
import com.brilabex.persistence.postgres.dao.PostgresValueStreamDao;
import com.brilabex.persistence.postgres.dao.PostgresValueStreamSearchQueryBuilder;
import com.brilabex.persistence.provider.IDataEntryCloseableIterator;
import com.brilabex.persistence.provider.IValueStreamDataProvider;
import com.brilabex.persistence.provider.ValueStreamQueryCriteria;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.valuestreams.MultiPropertyValueStreamEntry;
import com.brilabex.valuestreams.ValueStreamCombiner;
import com.brilabex.valuestreams.ValueStreamEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton value stream provider that delegates to PostgresValueStreamDao. Entries are selected
 * by entity name, source and property name.
 */
public class PostgresValueStreamDataProvider extends BasePostgresStreamDataProvider<ValueStreamEntry, String> implements IValueStreamDataProvider {

	private static PostgresValueStreamDataProvider _instance;

	private PostgresValueStreamDao _dao;

	private PostgresValueStreamDataProvider() throws Exception {
		this._dao = PostgresValueStreamDao.getInstance();
	}

	/**
	 * Returns the singleton data provider instance for local configuration
	 *
	 * @return the provider
	 * @throws Exception
	 */
	public static PostgresValueStreamDataProvider getInstance() throws Exception {
		// Double-checked lazy creation guarded by this class's own lock.
		if (_instance == null) {
			//only use the synchronized keyword when there isn't already an instance
			synchronized (PostgresValueStreamDataProvider.class) {
				//need to double check since other thread might have created the instance already
				//between the time the first one created it and the time the synchronized lock is obtained
				if (_instance == null) {
					_instance = new PostgresValueStreamDataProvider();
				}
			}
		}

		return _instance;
	}

	/**
	 * Adds a value stream entry to the stream
	 *
	 * @param entry the entry to add
	 * @return the unique id set on the entry
	 * @throws Exception
	 */
	@Override
	public String addEntry(ValueStreamEntry entry, ExecutionContext context) throws Exception {
		// Saved under the context's entity name, and the returned ID is written back onto the
		// entry.
		String id = _dao.save(entry, context.getEntityName());
		entry.setID(id);
		return id;
	}

	/**
	 * @param id the id of the entry to find
	 * @return the entry
	 * @throws Exception
	 */
	@Override
	public ValueStreamEntry getEntryById(String id, ExecutionContext context) throws Exception {
		return _dao.getEntryById(id);
	}

	/**
	 * Updates the information for a value stream entry
	 *
	 * @param entry the entry to update
	 * @return the unique id for the entry
	 * @throws Exception
	 */
	@Override
	public String updateEntry(ValueStreamEntry entry, ExecutionContext context) throws Exception {
		// An update is an add, so the entry's ID is replaced with the one the DAO returns.
		return addEntry(entry, context);
	}

	/**
	 * Deletes a value stream entry
	 *
	 * @param entity the entry to delete
	 * @throws Exception
	 */
	@Override
	public void deleteEntry(ValueStreamEntry entity, ExecutionContext context) throws Exception {
		_dao.deleteEntryById(entity.getID());
	}

	/**
	 * Purges all entries from the stream
	 *
	 * @throws Exception
	 */
	public void purgeEntries(ExecutionContext context) throws Exception {
		_dao.deleteEntries(context.getEntityName(), null);
	}

	public Set<String> getSources(ExecutionContext context) throws DataAccessException {
		return _dao.getSources(context.getEntityName());
	}

	public List<ValueStreamEntry> getEntriesBetween(Timespan timespan, String source, String propertyName, ExecutionContext context) throws Exception {
		PostgresValueStreamSearchQueryBuilder searchQuery = new PostgresValueStreamSearchQueryBuilder();
		// A null timespan adds no date bounds. A non-null timespan adds both its start and its end
		// as given.
		if (timespan != null) {
			searchQuery.addStartDate(timespan.getStart())
					.addEndDate(timespan.getEnd());
		}
		searchQuery.addPropertyName(propertyName)
				.addSource(source);

		return _dao.getEntries(context.getEntityName(), searchQuery).getAll();
	}

	public Set<String> getPropertyNamesForSource(String source, ExecutionContext context) throws DataAccessException {
		return _dao.getNamesForSource(context.getEntityName(), source);
	}

	public List<ValueStreamEntry> queryEntries(ValueStreamQueryCriteria queryCriteria, ExecutionContext context) throws Exception {
		if (queryCriteria.getQuery() != null) {
			// The query is parsed against a minimal table of id, timestamp and value, where value
			// has the property's base type, so filters can refer to those columns.
			InfoTable streamEntries = new InfoTable();
			streamEntries.addField(new FieldDefinition("id", BaseTypes.STRING));
			streamEntries.addField(new FieldDefinition("timestamp", BaseTypes.DATETIME));
			streamEntries.addField(new FieldDefinition("value", queryCriteria.getBaseType()));

			queryCriteria.getQuery().parseQuery(streamEntries);
		}

		PostgresValueStreamSearchQueryBuilder searchQuery = new PostgresValueStreamSearchQueryBuilder();
		// Narrows the search to a single property name and base type before the shared query logic
		// adds its own criteria.
		searchQuery.addPropertyName(queryCriteria.getPropertyName())
				.addPropertyType(queryCriteria.getBaseType());

		// Passes false for the filtered flag and no source tags, unlike the stream variant.
		return queryEntriesInternal(searchQuery, queryCriteria.getTimespan(), queryCriteria.getSource(),
				queryCriteria.getBaseType(), null, queryCriteria.getQuery(), queryCriteria.isOldestFirst(),
				queryCriteria.getMaxItems(), false, context);
	}

	/**
	 * Queries each property of the criteria on its own and merges the results into one row per
	 * timestamp (see ValueStreamCombiner). The criteria's query is not applied here. Rows come
	 * oldest first or newest first as asked, at most maxItems of them when that is positive.
	 */
	public List<MultiPropertyValueStreamEntry> queryMultiPropertyEntries(ValueStreamQueryCriteria queryCriteria, ExecutionContext context) throws Exception {
		Map<String, List<ValueStreamEntry>> entriesByProperty = new LinkedHashMap<>();
		for (PropertyDefinition propertyDefinition : queryCriteria.getPropertyDefinitionCollection().values()) {
			ValueStreamQueryCriteria propertyCriteria = new ValueStreamQueryCriteria(queryCriteria.getTimespan(), propertyDefinition.getBaseType(),
					queryCriteria.getSource(), propertyDefinition.getName(), null, queryCriteria.getMaxItems(), queryCriteria.isOldestFirst());
			entriesByProperty.put(propertyDefinition.getName(), queryEntries(propertyCriteria, context));
		}

		List<MultiPropertyValueStreamEntry> rows = ValueStreamCombiner.combine(entriesByProperty, null);
		if (!queryCriteria.isOldestFirst()) {
			Collections.reverse(rows);
		}
		if (queryCriteria.getMaxItems() > 0 && rows.size() > queryCriteria.getMaxItems()) {
			rows = new ArrayList<>(rows.subList(0, queryCriteria.getMaxItems()));
		}
		return rows;
	}

	public void purgeBetween(String source, String propertyName, Timespan timespan, ExecutionContext context) throws Exception {
		PostgresValueStreamSearchQueryBuilder searchQuery = new PostgresValueStreamSearchQueryBuilder();
		// The purge criteria are built the same way as in getEntriesBetween, so a null timespan
		// purges every time for that source and property.
		if (timespan != null) {
			searchQuery.addStartDate(timespan.getStart())
					.addEndDate(timespan.getEnd());
		}
		searchQuery.addPropertyName(propertyName)
				.addSource(source);

		_dao.deleteEntries(context.getEntityName(), searchQuery);
	}

	public int getStreamEntryCountBySourceAndPropertyName(String source, String name, ExecutionContext context) throws Exception {
		// The long count is cast to int, which wraps around for counts above Integer.MAX_VALUE.
		// The count is looked up by source and name only, without the entity name.
		return (int) _dao.getCount(source, name);
	}

	public void addEntries(List<ValueStreamEntry> entries, ExecutionContext context) throws Exception, BulkInsertException {
		_dao.save(entries, context);
	}

	public IDataEntryCloseableIterator<ValueStreamEntry> getEntryIterator(String source, String propertyName, Timespan timespan, ExecutionContext context) throws Exception {
		PostgresValueStreamSearchQueryBuilder searchQuery = new PostgresValueStreamSearchQueryBuilder();
		if (timespan != null) {
			searchQuery.addStartDate(timespan.getStart())
					.addEndDate(timespan.getEnd());
		}
		searchQuery.addPropertyName(propertyName)
				.addSource(source);
		// Returns an open iterator that the caller must close.
		return _dao.getEntries(context.getEntityName(), searchQuery);
	}

	public List<ValueStreamEntry> getEntries(int maxItems, ExecutionContext context) throws Exception {
		PostgresValueStreamSearchQueryBuilder searchQuery = new PostgresValueStreamSearchQueryBuilder();
		searchQuery.setLimit(maxItems);

		return _dao.getEntries(context.getEntityName(), searchQuery).getAll();
	}

	@Override
	SqlEntryIterator<ValueStreamEntry> getEntries(PostgresSearchQueryBuilder searchQuery, ExecutionContext context) throws Exception {
		return _dao.getEntries(context.getEntityName(), searchQuery);
	}

	@Override
	String getDBSortField(String sortField) {
		// Returns null for a sort field that has no mapping.
		return PostgresValueStreamDao.SORT_FIELD_MAPPINGS.get(sortField);
	}
}

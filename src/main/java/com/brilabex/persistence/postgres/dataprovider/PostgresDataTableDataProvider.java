package com.brilabex.persistence.postgres.dataprovider;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.common.sql.SqlDataElement;
import com.brilabex.persistence.common.sql.SqlDataTableProvider;
import com.brilabex.persistence.common.sql.SqlEntryIterator;
import com.brilabex.persistence.postgres.dao.PostgresDataTableDao;
import com.brilabex.persistence.postgres.dao.PostgresDataTableSearchQueryBuilder;
import com.brilabex.persistence.provider.DataTableQueryCriteria;
import com.brilabex.persistence.provider.SearchProviderQueryCriteria;
import com.brilabex.persistence.search.IDataElement;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.sorters.ISort;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Singleton data provider that turns data table queries into paged SQL searches. Data shape
 * filters run in memory on each fetched row, not in SQL.
 */
public class PostgresDataTableDataProvider extends SqlDataTableProvider {

	private static PostgresDataTableDataProvider _instance;
	private static String JSON_FIELD_VALUES = "field_values";
	private static int SQL_QUERY_LIMIT = 10000;

	private PostgresDataTableDataProvider() throws Exception {
		_dao = new PostgresDataTableDao();
	}

	/**
	 * Returns the singleton data provider instance for local configuration
	 *
	 * @return the provider
	 * @throws Exception
	 */
	public static PostgresDataTableDataProvider getInstance() throws Exception {
		// Double-checked lazy creation. The lock is taken only while no instance exists yet, and
		// the inner check stops a second thread from building another instance.
		if (_instance == null) {
			//only use the synchronized keyword when there isn't already an instance
			synchronized (PostgresStreamDataProvider.class) {
				//need to double check since other thread might have created the instance already
				//between the time the first one created it and the time the synchronized lock is obtained
				if (_instance == null) {
					_instance = new PostgresDataTableDataProvider();
				}
			}
		}

		return _instance;
	}

	/**
	 * Package-private constructor that takes an externally supplied DAO instead of building its
	 * own.
	 */
	PostgresDataTableDataProvider(PostgresDataTableDao _dao) throws Exception {
		this._dao = _dao;
	}

	/**
	 * Retrieves a list of data table entries for the specified datatable
	 * that match the query criteria provided.
	 *
	 * @param queryCriteria a DataTableQueryCriteria object containing query information
	 * @return a list of matching DataTableEntry objects
	 * @throws Exception
	 */
	public List<DataTableEntry> queryEntries(DataTableQueryCriteria queryCriteria, ExecutionContext context) throws Exception {
		// Starts from the base DataTableEntry columns and then adds the table's data shape fields,
		// so the query can parse and filter on both kinds of column.
		InfoTable dataTableEntryInfoTable = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry);

		for (FieldDefinition fieldDefinition : context.getDataShape().getFields().values()) {
			dataTableEntryInfoTable.addField(fieldDefinition);
		}
		ISort sorters = null;
		IFilter filters = null;

		if (queryCriteria.getQuery() != null) {
			// The query is parsed against the combined table so its sorters and filters can refer
			// to data shape fields.
			queryCriteria.getQuery().parseQuery(dataTableEntryInfoTable);
			sorters = queryCriteria.getQuery().getSorters();
			filters = queryCriteria.getQuery().getFilters();
		}

		PostgresDataTableSearchQueryBuilder searchQuery = new PostgresDataTableSearchQueryBuilder();
		searchQuery.addSearchExpression(queryCriteria.getSearchExpression());
		searchQuery.addTags(queryCriteria.getDataTags());
		searchQuery.addSource(queryCriteria.getSource());

		// Each key/value pair becomes an equality filter on the JSON field_values column, so rows
		// must match all supplied values.
		ValueCollection values = queryCriteria.getValues();
		if (values != null) {
			for (String key : values.keySet()) {
				searchQuery.addJsonFilter(JSON_FIELD_VALUES, key, values.getPrimitive(key));
			}
		}

		if(sorters != null){
			searchQuery.addJSONFieldSort(JSON_FIELD_VALUES, sorters);
		}

		// there is no way to know in advance number of rows to be fetched
		searchQuery.addSort("entry_id", true);
		// Rows are fetched in pages of SQL_QUERY_LIMIT. A filter applied in memory can drop rows,
		// so the number of pages needed is unknown in advance.
		searchQuery.setLimit(SQL_QUERY_LIMIT);
		int maxItems = queryCriteria.getMaxItems();
		int offset = 0;

		// Loops until maxItems rows have passed the filter or a page comes back empty. If maxItems
		// is 0 or less, no query runs and an empty list is returned.
		while(dataTableEntryInfoTable.getLength() < maxItems) {
			searchQuery.setOffset(offset);
			// Try-with-resources closes each page's iterator before the next page is requested.
			try(SqlEntryIterator<DataTableEntry> it = ((PostgresDataTableDao) _dao).searchEntries(searchQuery, context)) {
				if(!it.hasNext()) {
					break;
				}
				// Stops mid-page once maxItems is reached, so the result never exceeds maxItems.
				while(it.hasNext() && dataTableEntryInfoTable.getLength() < maxItems) {
					DataTableEntry entry = it.next();
					ValueCollection row = entry.toValueCollection();
					if (filters != null) {
						if (filters.evaluateFilter(row)) {
							dataTableEntryInfoTable.addRow(row);
						}
					} else {
						dataTableEntryInfoTable.addRow(row);
					}
				}

			}
			// The offset moves by a whole page even when the loop stopped early. It is only used
			// again if the limit was not yet reached.
			offset += SQL_QUERY_LIMIT;
		}

		// Rows are converted back into DataTableEntry objects, keeping the sorted order.
		List<DataTableEntry> dataTableEntries = new ArrayList<>();
		for(ValueCollection vcItem : dataTableEntryInfoTable.getRows()){
			DataTableEntry dte = new DataTableEntry();
			dte.fromValueCollection(vcItem);
			dataTableEntries.add(dte);
		}
		return dataTableEntries;
	}

	/**
	 * Search variant that wraps each matching entry with its containing data table. It uses the
	 * same paging by entry_id as the query above.
	 */
	public LinkedHashSet<IDataElement> queryEntries(SearchProviderQueryCriteria queryCriteria, ExecutionContext context) throws Exception {
		PostgresDataTableSearchQueryBuilder queryBuilder = new PostgresDataTableSearchQueryBuilder();
		queryBuilder.addSearchExpression(queryCriteria.getSearchExpression());
		queryBuilder.addSources(queryCriteria.getSources());
		queryBuilder.addTags(queryCriteria.getDataTags());
		queryBuilder.addStartDate(queryCriteria.getTimespan().getStart());
		queryBuilder.addEndDate(queryCriteria.getTimespan().getEnd());

		int maxItems = queryCriteria.getMaxItems();
		queryBuilder.addSort("entry_id", true);
		queryBuilder.setLimit(SQL_QUERY_LIMIT);
		int offset = 0;
		DataTableEntry datatableEntry = null;
		LinkedHashSet<IDataElement> queryResults = new LinkedHashSet<>();
		// Like the loop above, a page is read only until maxItems elements have been collected,
		// so the result never exceeds maxItems.
		while(queryResults.size() < maxItems) {
			queryBuilder.setOffset(offset);
			try(SqlEntryIterator<DataTableEntry> entryIterator = ((PostgresDataTableDao) _dao).searchEntries(queryBuilder, context)) {
				if(!entryIterator.hasNext()) {
					break;
				}

				while(entryIterator.hasNext() && queryResults.size() < maxItems) {
					datatableEntry = entryIterator.next();
					SqlDataElement postgresDataElement = new SqlDataElement(
							datatableEntry,
							RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry,
							datatableEntry.getContainerID(),
							RelationshipTypes.BrilabexRelationshipTypes.DataTable
					);
					// The set removes any element equal to one already present, and LinkedHashSet
					// keeps the order in which elements were inserted.
					queryResults.add(postgresDataElement);
				}

			}

			offset += SQL_QUERY_LIMIT;
		}
		return queryResults;
	}
}

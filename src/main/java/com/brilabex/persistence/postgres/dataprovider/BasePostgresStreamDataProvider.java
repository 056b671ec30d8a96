package com.brilabex.persistence.postgres.dataprovider;

import com.brilabex.datastorage.DataEntry;
import com.brilabex.datastorage.IEntry;
import com.brilabex.persistence.common.BaseDataProvider;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.common.sql.SqlEntryIterator;
import com.brilabex.persistence.postgres.dao.BasePostgresDao;
import com.brilabex.persistence.postgres.dao.PostgresSearchQueryBuilder;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.SourceTagsFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.valuestreams.ValueStreamEntry;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class BasePostgresStreamDataProvider<T extends IEntry, I extends Serializable> extends BaseDataProvider<T ,I> {

	protected static String JSON_FIELD_VALUES = "field_values";

	abstract SqlEntryIterator<T> getEntries(PostgresSearchQueryBuilder searchQuery, ExecutionContext context) throws Exception;
	abstract String getDBSortField(String column);

	/**
	 * Sorters run in order, so user sorts take precedence and the time sort added afterwards only
	 * breaks ties. A sort field is checked against the data shape before the table column, so a
	 * shape field named like a column sorts on the JSON value.
	 */
	protected List<T> queryEntriesInternal(PostgresSearchQueryBuilder searchQuery, Timespan timespan, String source, BaseTypes propertyType, TagCollection sourceTags,
			Query query, boolean oldestFirst, double maxItems, boolean isFiltered, ExecutionContext context) throws IOException, Exception {

		SourceTagsFilter sourceTagsFilter = (sourceTags == null ? null : new SourceTagsFilter(sourceTags));

        IFilter filters = null;
        if (query != null) {
        	filters = query.getFilters();

            SortCollection sorters = (SortCollection) query.getSorters();
            if (sorters != null) {
                for (ISort sort : sorters.getSorters()) {
                	if(context.getDataShape() != null && context.getDataShape().hasField(sort.getFieldName())) {
            			searchQuery.addJSONFieldSort(JSON_FIELD_VALUES, sort.getFieldName(), sort.isAscending(), sort.isCaseSensitive());
                	}
                	else {
                    	String dbField = getDBSortField(sort.getFieldName());
                    	
                    	if(dbField != null) {
                    		if ("value".equals(sort.getFieldName()) && propertyType != null && !BaseTypes.isStringBaseType(propertyType)) {
                    			// When the value column is not simply stored as a text, we need to cast the value to store type (SQL)
                    			searchQuery.addSort("CAST(" + dbField + " as " + BasePostgresDao.getSQLTypeName(propertyType) + ")",sort.isAscending());
                    		} else {
                    			searchQuery.addSort(dbField, sort.isAscending());
                    		}
                    	}
                	}
                }
            }
        }
        // The time sort always comes last, with its direction from oldestFirst. Timespan and
        // source are added whether or not a query was given.
        searchQuery.addTimespan(timespan).addSource(source).addSort("time", oldestFirst);

        // optimization - if there are no additional filtering criteria, limit the number of DB rows that are fetched from the DB
        if(sourceTagsFilter == null && filters == null && !isFiltered) {
        	// A DB limit is only used when every row read will be kept. With a tag, query or thing
        	// filter, rows dropped in code would otherwise leave fewer than maxItems results. The
        	// cast truncates, so 10.9 becomes 10, and a value above Integer.MAX_VALUE becomes
        	// Integer.MAX_VALUE.
        	searchQuery.setLimit((int) maxItems);
        }

        // if we are filtering entries based on whether a thing exists, keep a set of
        // existing things so we only make one search per thing
        HashSet<String> permittedThings = new HashSet<>();
        // These sets live for one call only, so a thing created or deleted during the loop keeps
        // the verdict from its first lookup.
        HashSet<String> deniedThings = new HashSet<>();

        List<T> entries = new ArrayList<T>();
		try(SqlEntryIterator<T> it = getEntries(searchQuery, context) ) {
			// maxItems is also enforced here because the DB limit is skipped when filtering. A
			// maxItems of zero or less returns an empty list.
			while(it.hasNext() && entries.size() <  maxItems) {
				T entry = it.next();
				if(isFiltered) {
					String entrySource = entry.getSource();
					if (!permittedThings.contains(entrySource))
					{
						if (deniedThings.contains(entrySource))
						{
							// A source already found missing is skipped without another
							// ThingManager lookup.
							continue;
						}
						Thing thing = ThingManager.getInstance().getEntity(entrySource);
						if (thing == null)
						{
							deniedThings.add(entrySource);
							continue;
						}
						else
						{
							permittedThings.add(entrySource);
						}
					}
				}
				// only include the stream entries that match all the filters
                if (	(filters == null
                		|| !((entry instanceof DataEntry && !filters.evaluateFilter(((DataEntry) entry).toTypedValueCollection()))
                		|| (entry instanceof ValueStreamEntry && !filters.evaluateFilter(((ValueStreamEntry) entry).toValueCollection())))
                		)
                		&&
                        (sourceTagsFilter == null || sourceTagsFilter.matches(entry.getSource()))) {
					// An entry that is neither a DataEntry nor a ValueStreamEntry passes the query
					// filter unchecked and is kept if the source tags match.
					entries.add(entry);
				}
			}
		}
		return entries;
	}
}

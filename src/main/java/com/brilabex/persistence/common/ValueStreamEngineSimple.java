/*
 * Runs value stream queries directly against a data provider, without the transactions or write
 * and purge operations of the full engine. It holds the stream's identity, persistence provider
 * name and custom config only to build the execution context for each provider call. Both query
 * methods use the provider's optimised table-building path when the provider offers one, and
 * otherwise build the table from the returned entries. The multi-property query may then filter
 * and sort the result in memory, depending on the thread's query context.
 */
package com.brilabex.persistence.common;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.persistence.provider.IValueStreamDataProvider;
import com.brilabex.persistence.provider.IValueStreamDataProviderOptimised;
import com.brilabex.persistence.provider.ValueStreamQueryCriteria;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.valuestreams.MultiPropertyValueStreamEntry;
import com.brilabex.valuestreams.QueryContext;
import com.brilabex.valuestreams.ValueStreamEntry;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.List;

public class ValueStreamEngineSimple
	{
	private String persistenceProviderName;							
    private InfoTable customConfig;
    private String valueStreamId;
    private String valueStreamName;
    private IValueStreamDataProvider valueStreamDataProvider;
	
	/**
	 * Only stores its arguments; no provider initialisation is done here.
	 */
	public ValueStreamEngineSimple(String valueStreamId, String valueStreamName, String persistenceProviderName,
			InfoTable customConfig, IValueStreamDataProvider valueStreamDataProvider)
			throws Exception
		{
		this.valueStreamId = valueStreamId;
		this.valueStreamName = valueStreamName;
		this.persistenceProviderName = persistenceProviderName;
		this.customConfig = customConfig;
		this.valueStreamDataProvider = valueStreamDataProvider;
		}

	public InfoTable queryEntries(Timespan timespan, String source, String name, BaseTypes baseType,
			Query query, int maxItems, boolean oldestFirst) throws Exception 
	{
		// The caller's query goes into the criteria, so filtering is left to the provider;
		// exceptions from the provider propagate unwrapped.
		ValueStreamQueryCriteria queryCriteria = new ValueStreamQueryCriteria(timespan, baseType, source, name, query, maxItems, oldestFirst);
		InfoTable streamEntries = null;
		if(valueStreamDataProvider instanceof IValueStreamDataProviderOptimised)
			{
			streamEntries = ((IValueStreamDataProviderOptimised)valueStreamDataProvider).queryValueCollections(queryCriteria, getExecutionContext());
			}
		else
			{
			// Builds the same three-column id, timestamp and value table as the full engine's
			// fallback path.
			streamEntries = new InfoTable();
			streamEntries.addField(new FieldDefinition("id", BaseTypes.STRING));
			streamEntries.addField(new FieldDefinition("timestamp", BaseTypes.DATETIME));
			streamEntries.addField(new FieldDefinition("value", baseType));

			List<ValueStreamEntry> entries = valueStreamDataProvider.queryEntries(queryCriteria, getExecutionContext());
			for(ValueStreamEntry streamEntry : entries)
				{
				ValueCollection streamEntryValues = new ValueCollection();
				streamEntryValues.put("id", new StringPrimitive(streamEntry.getID()));
				streamEntryValues.put("timestamp", new DatetimePrimitive(streamEntry.getTimestamp()));
				// The stored value is converted to the requested base type before it is placed in
				// the row.
				streamEntryValues.put("value", BaseTypes.ConvertToPrimitive(streamEntry.getValue().getValue(), baseType));
				streamEntries.addRow(streamEntryValues);
				}
			} 
			
		
		return streamEntries;
	}
	
	public InfoTable queryMultiPropertyEntries(Timespan timespan, String source, PropertyDefinitionCollection propertyDefinitionCollection, Query query,
			int maxItems, boolean oldestFirst) throws Exception 
	{
		// Only the fallback path adds fields to this table; the optimised path replaces it with
		// the provider's own table.
		InfoTable streamEntries = new InfoTable();
				
		try {
			if(valueStreamDataProvider instanceof IValueStreamDataProviderOptimised)
			{
				ValueStreamQueryCriteria queryCriteria = new ValueStreamQueryCriteria(timespan, propertyDefinitionCollection, source, query, maxItems, oldestFirst);
				streamEntries = ((IValueStreamDataProviderOptimised)valueStreamDataProvider).queryMultiPropertyValueCollections(queryCriteria, getExecutionContext(), propertyDefinitionCollection);
			} 
			else 
			{
				// With a null query the provider returns unfiltered entries, and filtering is left
				// to the in-memory step below.
				ValueStreamQueryCriteria queryCriteria = new ValueStreamQueryCriteria(timespan,propertyDefinitionCollection, source, null, maxItems, oldestFirst);
				List<MultiPropertyValueStreamEntry> entries = valueStreamDataProvider.queryMultiPropertyEntries(queryCriteria, getExecutionContext());
				
				// Columns are a timestamp plus one per property definition, in the collection's
				// iteration order, and each entry becomes one row without flattening.
				streamEntries.addField(new FieldDefinition("timestamp", BaseTypes.DATETIME));
				for(PropertyDefinition propertyDefinition : propertyDefinitionCollection.values()) {
					streamEntries.addField(new FieldDefinition(propertyDefinition.getName(), propertyDefinition.getBaseType()));
				}
	
				for(MultiPropertyValueStreamEntry streamEntry : entries) {
					streamEntries.addRow(streamEntry.getValueCollection());
				}
			} 
		}
		catch (Exception e) 
		{
			// Any provider or table failure reaches the caller as a RuntimeException with the
			// original as its cause.
			throw new RuntimeException(e);
		}
		
		QueryContext queryContext = ThreadLocalContext.getQueryContextObj();
		if( queryContext.doInMemoryQuery() )
			return applyInMemoryQuery(streamEntries, query,oldestFirst);
		else
			return streamEntries;
	}
	
	/**
	 * Parses the query against the result, filters it, then sorts it in place, newest first by
	 * default unless oldestFirst is set.
	 */
	private InfoTable applyInMemoryQuery(InfoTable result, Query query,boolean oldestFirst)
			throws Exception {
		
		if (query != null) {
			query.parseQuery(result);
			result.filterRows(query.getFilters());
			if (query.getSorters() != null) {
				// apply any sorters
				result.sortRows(query.getSorters());
			} else {
				// apply default sorter
				if (!oldestFirst)
					result.sortRows(new GenericSorter("timestamp", false));
			}
		} else {
			if (!oldestFirst)
				result.sortRows(new GenericSorter("timestamp", false));
		}

		return result;
	}
	
	/**
	 * Builds a new context from the stored fields on each call.
	 */
	private ExecutionContext getExecutionContext() {
		return ExecutionContext.createValueStreamExecutionContext(valueStreamId,
				valueStreamName, customConfig, persistenceProviderName);
	}
}

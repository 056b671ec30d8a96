/*
 * Persists and reads value stream entries through a pluggable data provider, running each provider
 * call inside a transaction created by the base engine. Every call gets a fresh execution context
 * built from the engine's id, name, custom config and persistence provider name. Writes either go
 * straight to the provider or, when the persistence provider supplies a stream data processor, are
 * handed to that processor as messages. Queries use the provider's optimised table-building path
 * when it offers one, and otherwise build the result table here. Purges are found by reflection
 * and run either at once or asynchronously.
 */
package com.brilabex.persistence.common;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.persistence.provider.IDataEntryCloseableIterator;
import com.brilabex.persistence.provider.IStreamEntryDataProcessor;
import com.brilabex.persistence.provider.IThingModelProvider;
import com.brilabex.persistence.provider.IValueStreamDataProvider;
import com.brilabex.persistence.provider.IValueStreamDataProviderOptimised;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.PersistenceProviderManager;
import com.brilabex.persistence.provider.StreamEntryMessage;
import com.brilabex.persistence.provider.ValueStreamQueryCriteria;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Engine for a single value stream, with the data provider and thing model provider held by the
 * base engine.
 */
public class ValueStreamEngine extends BaseEngine<IValueStreamDataProvider, IThingModelProvider> implements ValueStreamServiceProvider
{
	private ValueStreamEngine(String id, String name, String persistanceProviderName, IValueStreamDataProvider dataProvider, IThingModelProvider modelProvider, InfoTable customConfig) throws Exception {
		super(id, name, persistanceProviderName, customConfig, dataProvider, modelProvider);
		// Runs after the super call so that the provider passed to the base engine is the one
		// being initialised.
		initializeEngine(id, name);
	}
	
	public static ValueStreamEngine createInstance(String id, String name, String persistenceProviderName, RelationshipTypes.BrilabexRelationshipTypes itemEntityType, InfoTable customConfig) throws Exception {
		// Looks up the provider registered under the persistence provider name for the given
		// entity type and casts it to the value stream provider interface, so a provider of
		// another kind fails here with a ClassCastException.
		return new ValueStreamEngine(id, name, persistenceProviderName, (IValueStreamDataProvider)getDataProvider(persistenceProviderName, itemEntityType), PlatformSubsystem.getModelProvider().getThingModelProvider(), customConfig);
	}
	
	private void initializeEngine(String id, String name) throws Exception {
			getDataProvider().initializeDataProvider(getExecutionContext());
	}
	
	@Override
	public ValueStreamEntry getStreamEntryByID(String streamEntryId) throws Exception {
		return this.<ValueStreamEntry>createTransactionAndReturn(() -> {
			ValueStreamEntry vse = null;
			try {
				vse = getDataProvider().getEntryById(streamEntryId, getExecutionContext());
			} catch (Exception e) {
				// Wraps the checked exception so it can leave the lambda body; callers see a
				// RuntimeException whose cause is the provider's exception.
				throw new RuntimeException(e);
			}
			return vse;
		}, getExecutionContext());
	}
	
	
	@Override
	public List<ValueStreamEntry> getEntriesBetween(String source, String name, Timespan timespan)
		throws Exception 
	{
		return this.<List<ValueStreamEntry>>createTransactionAndReturn(() -> {
			List<ValueStreamEntry> vse = null;
			try {
				vse = getDataProvider().getEntriesBetween(timespan, source, name, getExecutionContext());
			} catch (Exception e) {
					throw new RuntimeException(e);
			}
			return vse;
		}, getExecutionContext());
	}

	@Override
	public Set<String> getSources()
		throws Exception 
	{
		return this.<Set<String>>createTransactionAndReturn(() -> {
			Set<String> sources = null;
			try {
				sources = getDataProvider().getSources(getExecutionContext());
			} catch (Exception e) {
					throw new RuntimeException(e);
			}
			return sources;
		}, getExecutionContext());
	}

	@Override
	public Set<String> getPropertyNamesForSource(String source)
		throws Exception 
	{
		return this.<Set<String>>createTransactionAndReturn(() -> {
			Set<String> propertyNames = null;
			try {
				propertyNames = getDataProvider().getPropertyNamesForSource(source, getExecutionContext());
			} catch (Exception e) {
					throw new RuntimeException(e);
			}
			return propertyNames;
		}, getExecutionContext());
	}

	@Override
	public int getStreamEntryCount()
		throws Exception 
	{
		// Sums per-source counts, so each property of each source is counted in its own
		// transaction; for example, two sources with three and one property names make one sources
		// call, two name lookups and four count calls.
		int total = 0;
		Set<String> sources = getSources();
		for(String source : sources) {
			total += getStreamEntryCountBySource(source);
		}
		return total;
	}
	
	@Override
	public int getStreamEntryCountBySource(String source)
		throws Exception 
	{
		// An empty set of names gives a count of zero without touching the provider's count
		// method.
		Set<String> names = getPropertyNamesForSource(source);
		int sourceTotal = 0;
		for(String name : names) {
			sourceTotal += getStreamEntryCountBySourceAndPropertyName(source, name);
		}
		return sourceTotal;
	}

	@Override
	public int getStreamEntryCountBySourceAndPropertyName(
			String source, String name) 
					throws Exception 
	{
		return this.<Integer>createTransactionAndReturn(() -> {
			int count = 0;
			try {
				count = getDataProvider().getStreamEntryCountBySourceAndPropertyName(source, name, getExecutionContext());
			} catch (Exception e) {
					throw new RuntimeException(e);
			}
			return count;
		}, getExecutionContext());
	}

	/**
	 * Returns the custom processor used to persist data instead of the data provider, or null if there is none.
	 */
	
	private IStreamEntryDataProcessor<ValueStreamEntry, StreamEntryMessage<ValueStreamEntry>> getValueStreamEntryProcessor(String persistenceProviderName) {
		// Resolves the persistence provider by name on every call rather than caching it.
		PersistenceProviderManager mgr = PersistenceProviderManager.getInstance();
		PersistenceProvider pp = mgr.getEntity(persistenceProviderName);
		return pp.getValueStreamDataProcessor();
	}
	
	@Override
	public void queueEntry(ValueStreamEntry entry) throws Exception 
	{
		// With a processor the entry is only queued as a message tagged with this stream's name,
		// outside any transaction; otherwise it is written synchronously in a transaction, like
		// writeStreamEntry.
		IStreamEntryDataProcessor<ValueStreamEntry, StreamEntryMessage<ValueStreamEntry>> valueStreamDataProcessor = getValueStreamEntryProcessor(getPersistanceProviderName());
		if(valueStreamDataProcessor != null){
			valueStreamDataProcessor.queueEntry(new StreamEntryMessage<ValueStreamEntry>(getName(), entry));
		}
		else{
			createTransaction(() -> {
				try {
					getDataProvider().addEntry(entry, getExecutionContext());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}, getExecutionContext());
		}
	}	
		
	
	@Override
	public void queueEntryForDeletion(ValueStreamEntry entry) throws Exception 
		{
			IStreamEntryDataProcessor<ValueStreamEntry, StreamEntryMessage<ValueStreamEntry>> valueStreamDataProcessor = getValueStreamEntryProcessor(getPersistanceProviderName());
			if(valueStreamDataProcessor != null){
				// Unlike queueEntry, the processor path here runs inside a transaction, and the
				// message carries true as a third argument to tell it apart from an add message.
				this.createTransaction(() -> {
					try {
						valueStreamDataProcessor.queueEntry(new StreamEntryMessage<ValueStreamEntry>(getName(), entry, true));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}, getExecutionContext());
			}
			else{
				this.createTransaction(() -> {
					try {
						getDataProvider().deleteEntry(entry, getExecutionContext());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}, getExecutionContext());
			}
		
	}
	
	@Override
	public void writeStreamEntry(ValueStreamEntry entry) throws Exception {
		createTransaction(() -> {
			try {
				getDataProvider().addEntry(entry, getExecutionContext());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, getExecutionContext());
	}

	@Override
	public void deleteStreamEntry(ValueStreamEntry streamEntry)
		throws Exception {
			this.createTransaction(() -> {
				try {
					getDataProvider().deleteEntry(streamEntry, getExecutionContext());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}, getExecutionContext());
	}

	@Override
	public void dispose() throws Exception {
		createTransaction(() -> {
			try {
				getDataProvider().dispose(getExecutionContext());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, getExecutionContext());
	}

	@Override
	public InfoTable queryEntries(Timespan timespan, String source, String name, BaseTypes baseType,
			Query query, int maxItems, boolean oldestFirst) throws Exception 
	{
		// The caller's query is placed in the criteria, so any filtering and sorting is left to
		// the provider; no in-memory query pass follows in this method.
		ValueStreamQueryCriteria queryCriteria = new ValueStreamQueryCriteria(timespan, baseType, source, name, query, maxItems, oldestFirst);
		InfoTable streamEntries = this.createTransactionAndReturn(() -> {
			InfoTable entriesTable = null;
			try {
				// An optimised provider builds the result table itself and the fallback below is
				// skipped.
				if(getDataProvider() instanceof IValueStreamDataProviderOptimised) {
					entriesTable = ((IValueStreamDataProviderOptimised)getDataProvider()).queryValueCollections(queryCriteria, getExecutionContext());
				} else {
					// The fallback table has three columns, id, timestamp and value, with the
					// value column typed by the requested base type.
					entriesTable = new InfoTable();
					entriesTable.addField(new FieldDefinition("id", BaseTypes.STRING));
					entriesTable.addField(new FieldDefinition("timestamp", BaseTypes.DATETIME));
					entriesTable.addField(new FieldDefinition("value", baseType));

					List<ValueStreamEntry> entries = getDataProvider().queryEntries(queryCriteria, getExecutionContext());
					for(ValueStreamEntry streamEntry : entries) {
						ValueCollection streamEntryValues = new ValueCollection();
						streamEntryValues.put("id", new StringPrimitive(streamEntry.getID()));
						streamEntryValues.put("timestamp", new DatetimePrimitive(streamEntry.getTimestamp()));
						// Converts each stored value to the requested base type, so a stored
						// number read as STRING becomes a string primitive in the row.
						streamEntryValues.put("value", BaseTypes.ConvertToPrimitive(streamEntry.getValue().getValue(), baseType));
						entriesTable.addRow(streamEntryValues);
					}
				} 
			} catch (Exception e) {
					throw new RuntimeException(e);
			}
			return entriesTable;
		}, getExecutionContext());
		
		return streamEntries;
	}
	
	@Override
	public InfoTable queryMultiPropertyEntries(Timespan timespan, String source, PropertyDefinitionCollection propertyDefinitionCollection, Query query,
			int maxItems, boolean oldestFirst) throws Exception 
	{
		InfoTable streamEntries = this.createTransactionAndReturn(() -> {
			// Starts from an empty table shaped by the property definitions, so the fallback path
			// returns correctly typed columns even with no entries.
			InfoTable entriesTable = FlattenInfoTableUtility.buildEmptyMultipropertyResultInfoTable(propertyDefinitionCollection);
			try {
				if(getDataProvider() instanceof IValueStreamDataProviderOptimised) {
					ValueStreamQueryCriteria queryCriteria = new ValueStreamQueryCriteria(timespan, propertyDefinitionCollection, source, query, maxItems, oldestFirst);
					entriesTable = ((IValueStreamDataProviderOptimised)getDataProvider()).queryMultiPropertyValueCollections(queryCriteria, getExecutionContext(), propertyDefinitionCollection);
				} else {
					// The query is passed as null here, so the provider returns unfiltered entries
					// and any filtering happens only in the in-memory step after the transaction.
					ValueStreamQueryCriteria queryCriteria = new ValueStreamQueryCriteria(timespan,propertyDefinitionCollection, source, null, maxItems, oldestFirst);
					List<MultiPropertyValueStreamEntry> entries = getDataProvider().queryMultiPropertyEntries(queryCriteria, getExecutionContext());
					// Computed once for the collection rather than per entry, since it depends
					// only on the property definitions.
					boolean isFlattenedInfoTable = FlattenInfoTableUtility.getIsFlattenedInfoTable(propertyDefinitionCollection);
					for(MultiPropertyValueStreamEntry streamEntry : entries) {
						// A single entry may expand into several rows when the table is flattened.
						ArrayList<ValueCollection> valueCollections = FlattenInfoTableUtility.getValueCollections(streamEntry, isFlattenedInfoTable);
							for (ValueCollection valueCollection: valueCollections)	{
								entriesTable.addRow(valueCollection);
							}
					}
				} 
			} catch (Exception e) {
					throw new RuntimeException(e);
			}
			return entriesTable;
		}, getExecutionContext());
		
		// The thread's query context decides whether the query is applied in memory; this holds
		// for both provider paths, including the optimised one that already received the query.
		QueryContext queryContext = ThreadLocalContext.getQueryContextObj();
		if( queryContext.doInMemoryQuery() )
			return applyInMemoryQuery(streamEntries, query,oldestFirst);
		else
			return streamEntries;
	}


	/**
	 * Filters and sorts the given table in place and returns that same table.
	 */
	private InfoTable applyInMemoryQuery(InfoTable result, Query query,boolean oldestFirst)
			throws Exception {
		
		if (query != null) {
			// Parsing against the result table lets the query resolve its field names and types
			// before its filters are read.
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

	@Override
	public void purgeBetween(String source, String name, DateTime start, DateTime end, boolean runImmediate)
			throws Exception 
	{
		// A null start means from the epoch, and a null end means one day before now, so a call
		// with both null purges everything older than one day.
		if(start == null) {
			start = new DateTime(0L);
		}
		if(end == null) {
			end = new DateTime().minusDays(1);
		}
		// Looks up the protected purgeBetweenNow by its exact parameter types, so changing that
		// method's signature makes this lookup throw NoSuchMethodException.
		Method purgeBetweenNowMethod = Class.forName(ValueStreamEngine.class.getName()).getDeclaredMethod("purgeBetweenNow", new Class<?>[] {String.class, String.class, DateTime.class, DateTime.class});
		
		// runImmediate picks between the base engine's synchronous and asynchronous method
		// execution.
		if(runImmediate) {
			executeMethod(this, getName(), purgeBetweenNowMethod, source, name, start, end);
		} else {
			executeMethodAsync(this, getName(), purgeBetweenNowMethod, source, name, start, end);
		}
		
	}

	@Override
	public void purgeAll(boolean runImmediate)
			throws Exception 
	{
		// The empty parameter list resolves to the no-argument purgeAll overload below, not to
		// this boolean overload.
		Method purgeAllMethod = Class.forName(ValueStreamEngine.class.getName()).getDeclaredMethod("purgeAll", new Class<?>[] {});
		
		if(runImmediate) {
			executeMethod(this, getName(), purgeAllMethod);
		} else {
			executeMethodAsync(this, getName(), purgeAllMethod);
		}
	}
	
	protected void purgeAll() throws Exception {
	
		this.createTransaction(() -> {
			try {
				getDataProvider().purgeEntries(getExecutionContext());
			} catch (Exception e) {
					throw new RuntimeException(e);
			}
		}, getExecutionContext());
	}
	
	protected void purgeBetweenNow(String source, String name, DateTime start, DateTime end) throws Exception {
		
		// Builds the timespan from the bounds already defaulted by purgeBetween.
		Timespan timespan = new Timespan(start, end, "");

		this.createTransaction(() -> {
			try {
				getDataProvider().purgeBetween(source, name, timespan, getExecutionContext());
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}

		}, getExecutionContext());
	}
	
   
	/**
	 * Creates a new context on each call, so the transaction and the provider call in each method
	 * each get their own instance.
	 */
	private ExecutionContext getExecutionContext() {
		return ExecutionContext.createValueStreamExecutionContext(getId(),
				getName(), getCustomConfig(), getPersistanceProviderName());
	}

	@Override
	public IDataEntryCloseableIterator<ValueStreamEntry> getEntryIterator(
			String source, String propertyName, Timespan timespan)
			throws Exception {
		// The returned iterator is closeable and is not closed here, so closing it is left to the
		// caller.
		return this.<IDataEntryCloseableIterator<ValueStreamEntry>>createTransactionAndReturn(() -> {
			IDataEntryCloseableIterator<ValueStreamEntry> entries = null;
			try {
				entries = getDataProvider().getEntryIterator(source, propertyName, timespan, getExecutionContext());
			} catch (Exception e) {
					throw new RuntimeException(e);
			}
			return entries;
		}, getExecutionContext());
	}

	@Override
	public void writeStreamEntries(List<ValueStreamEntry> entries)
			throws Exception {
		createTransaction(() -> {
			try {
				// Hands the whole list to the provider in one call within a single transaction,
				// rather than one transaction per entry as writeStreamEntry would need.
				getDataProvider().addEntries(entries, getExecutionContext());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, getExecutionContext());
		
	}

	
}

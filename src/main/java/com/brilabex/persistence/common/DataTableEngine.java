/*
 * Runs every read, write, search and maintenance call on a data table against its persistence
 * provider, and converts query results into InfoTables. Most provider calls run inside
 * createTransaction or createTransactionAndReturn from the base engine. Each of these calls
 * receives an ExecutionContext rebuilt from the engine's id, name, ordered fields, data shape,
 * custom indexes, custom config and provider name. Instances come only from createInstance, whose
 * constructor initializes the data provider before the engine is returned. The queueEntryFor
 * methods and queuePurgeRequest send work through the provider's stream processor when it has one
 * and block until that work finishes. Without a processor they call the direct add, update,
 * upsert, delete or purge method.
 */
package com.brilabex.persistence.common;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.datatables.DataTableIndexDefinitionCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.persistence.provider.DataTableQueryCriteria;
import com.brilabex.persistence.provider.IDataEntryCloseableIterator;
import com.brilabex.persistence.provider.IDataTableDataProvider;
import com.brilabex.persistence.provider.IDataTableModelProvider;
import com.brilabex.persistence.provider.IStreamEntryDataProcessor;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.PersistenceProviderManager;
import com.brilabex.persistence.provider.SearchProviderQueryCriteria;
import com.brilabex.persistence.provider.StreamEntryMessageWithCompletableFuture;
import com.brilabex.persistence.search.IDataElement;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Binds the data-table data provider and model provider into the generic data-thing engine and
 * adds the data-table operations of DataTableServiceProvider on top of it.
 */
public class DataTableEngine 
extends DataThingEngine<IDataTableDataProvider, IDataTableModelProvider> 
implements DataTableServiceProvider {

	/**
	 * Used only by getEntryById, to record the message of a failed lookup before it returns null.
	 */
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DataTableEngine.class);
	/**
	 * Read by getExecutionContext, so every provider call receives these indexes through its
	 * context.
	 */
	private DataTableIndexDefinitionCollection _customIndexes; 

	/**
	 * Private; createInstance looks up the providers this constructor needs.
	 */
	private DataTableEngine(String id, String name, String persistenceProviderName,
			DataShapeDefinition dataShape, DataShapeDefinition accumulatedDataShape,
			DataTableIndexDefinitionCollection customIndexes,
			IDataTableDataProvider dataProvider,
			IDataTableModelProvider dataTableModelProvider,
			final InfoTable customConfig) throws Exception {
		super(id, name, persistenceProviderName, customConfig, dataShape, accumulatedDataShape, dataProvider,
				dataTableModelProvider);

		// Must be assigned before initializeEngine runs, because that builds an execution context
		// that reads this field; in the other order the provider would be initialized with no
		// custom indexes.
		_customIndexes = customIndexes;
		initializeEngine(id, name, customIndexes, dataShape);
	}

	public static DataTableEngine createInstance(String id, String name, 
												 DataShapeDefinition dataShape,
			                                     DataShapeDefinition accumulatedDataShape,
			                                     DataTableIndexDefinitionCollection customIndexes,
			                                     String persistenceProviderName, 
			                                     RelationshipTypes.BrilabexRelationshipTypes itemEntityType,
			                                     final InfoTable customConfig) throws Exception {
		// The provider looked up by name and item type is cast to IDataTableDataProvider, so a
		// name that resolves to another kind of provider fails here with a ClassCastException; the
		// model provider always comes from the platform subsystem.
		return new DataTableEngine(id, name, persistenceProviderName, dataShape, accumulatedDataShape, customIndexes,
				(IDataTableDataProvider) getDataProvider(persistenceProviderName, itemEntityType), PlatformSubsystem.getModelProvider().getDataTableModelProvider(), customConfig);
	}

	/***
	 * Universal engine initialization commands.
	 * @param id/name - engine identifiers
	 */
	private void initializeEngine(String id, String name, DataTableIndexDefinitionCollection customIndexes, DataShapeDefinition dataShape) throws Exception {

		// Unlike the other provider calls, initialization runs outside a transaction; any
		// exception propagates out of the constructor and createInstance.
		getDataProvider().initializeDataProvider(getExecutionContext());
	}

	@Override
	public void reindex() throws Exception {

		// Checked exceptions from the provider are wrapped in RuntimeException so they can leave
		// the lambda; the same pattern repeats in every transactional method below.
		createTransaction(() -> {
			try {
				getDataProvider().reindex(getExecutionContext());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, getExecutionContext());
	}

	@Override
	public boolean keyExists(final String key) {
		// Any failure, in the provider or the transaction, is rethrown unchecked, because this
		// method declares no checked exceptions.
		boolean exists = false;
		try {
			exists = createTransactionAndReturn(() -> {
				boolean result = false;
				try {
					result = getDataProvider().keyExists(key, getExecutionContext());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				return result;
			}, getExecutionContext());
		} catch (RuntimeException e) {
			// Runtime exceptions, including the ones wrapped inside the lambda, are rethrown as
			// they are, so they are not wrapped a second time by the catch below.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return exists;
	}


	@Override
	public void purgeEntries() throws Exception {

		createTransaction(() -> {
			try {
				getDataProvider().purgeEntries(getExecutionContext());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, getExecutionContext());
	}

	@Override
	public String addEntry(final DataTableEntry entry) throws Exception{
		// Tags are validated before the transaction starts, so an entry with rejected tags never
		// reaches the provider; the returned string is whatever the provider's addEntry returns.
		validateAndUpdateTags(entry.getTags());
		return createTransactionAndReturn(() -> {
			String result = "";
			try {
				result = getDataProvider().addEntry(entry, getExecutionContext());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return result;
		}, getExecutionContext());

	
	}

	@Override
	public String updateEntry(final DataTableEntry entry) throws Exception {
		validateAndUpdateTags(entry.getTags());

		return createTransactionAndReturn(() -> {
			String result = "";
			try {
				
				result = getDataProvider().updateEntry(entry, getExecutionContext());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return result;
		}, getExecutionContext());
	}

	@Override
	public String upsertEntry(final DataTableEntry entry) throws Exception {
		validateAndUpdateTags(entry.getTags());
		return createTransactionAndReturn(() -> {
			String result = "";
			try {				
				result = getDataProvider().upsertEntry(entry, getExecutionContext());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return result;
		}, getExecutionContext());
	}

	@Override
	public void deleteEntry(String key) throws Exception {
		// The provider deletes by entry, so a bare entry that carries only the key is built for
		// it; no other field is set.
		final DataTableEntry entry = new DataTableEntry();
		entry.setKey(key);

		createTransaction(() -> {
			try {				
				getDataProvider().deleteEntry(entry, getExecutionContext());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, getExecutionContext());
	}

	@Override
	public InfoTable getEntries(final int maxItems) throws Exception {
		// toInfoTable iterates this list, so the provider must return a list, possibly empty, and
		// not null.
		List<DataTableEntry> dtes = createTransactionAndReturn(() -> {
			List<DataTableEntry> result = null;
			try {				
				result = getDataProvider().getEntries(maxItems, getExecutionContext());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return result;
		}, getExecutionContext());

		return toInfoTable(dtes);
	}

	@Override
	public List<String> getEverything() throws Exception {

		return createTransactionAndReturn(() -> {
			List<String> result = null;
			try {				
				result = getDataProvider().getEverything(getExecutionContext());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return result;
		}, getExecutionContext());
	}

	@Override
	public InfoTable searchEntries(String searchExpression,
			TagCollection tagsToCompare, String source, Query query,
			int maxItems) throws Exception {
		// The search expression, tags, source and query go into one criteria object, which the
		// protected overload below also serves for queryEntries with a value collection.
		DataTableQueryCriteria queryCriteria = new 
				DataTableQueryCriteria(tagsToCompare, source, query, searchExpression, maxItems);
		return searchEntries(queryCriteria);
	}
	
	/**
	 * Shared by both searchEntries and the value-based queryEntries; the provider's matches come
	 * back in its own order and become InfoTable rows in that order.
	 */
	protected InfoTable searchEntries(final DataTableQueryCriteria queryCriteria)
			throws Exception {
		List<DataTableEntry> dtes = createTransactionAndReturn(() -> {
			try {
				return getDataProvider().queryEntries(queryCriteria, getExecutionContext());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, getExecutionContext());

		return toInfoTable(dtes);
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
	public DataTableEntry getEntryByKey(final String key) throws Exception {
		return createTransactionAndReturn(() -> {
			DataTableEntry result = null;
			try {				
				result = getDataProvider().getEntryByKey(key, getExecutionContext());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return result;
		}, getExecutionContext());
	}

	@Override
	public InfoTable findEntries(ValueCollection values, int maxItems)
			throws Exception {

		// These criteria are built from field values and a limit only, with no tags, source or
		// query.
		DataTableQueryCriteria queryCriteria = new DataTableQueryCriteria(values, maxItems);

		List<DataTableEntry> dtes = createTransactionAndReturn(() -> {
			List<DataTableEntry> result = null;
			try {				
				result = getDataProvider().queryEntries(queryCriteria, getExecutionContext());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return result;
		}, getExecutionContext());

		return toInfoTable(dtes);
	}

	/**
	 * Starts from a new InfoTable for the DataTableEntry relationship type and appends every field
	 * of this table's data shape, so rows hold both the entry columns and the shape's fields. Each
	 * entry becomes one row in list order; an empty list yields a table with its fields and no
	 * rows.
	 */
	private InfoTable toInfoTable(List<DataTableEntry> dtes) throws Exception {
		InfoTable dataTableEntries = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry);

		for (FieldDefinition fieldDefinition : getDataShape().getFields().values()) {
			dataTableEntries.addField(fieldDefinition);
		}

		for (DataTableEntry match : dtes) {
			ValueCollection vc = match.toValueCollection();
			dataTableEntries.addRow(vc);
		}
		return dataTableEntries;
	}

	@Override
	public InfoTable queryEntries(ValueCollection values,
			TagCollection tagsToCompare, String source, Query query,
			int maxItems) throws Exception {
		// Unlike findEntries, these criteria also carry tags, source and query, then go through
		// the same search path.
		DataTableQueryCriteria queryCriteria = new DataTableQueryCriteria(values, tagsToCompare, source, query, maxItems);

		return searchEntries(queryCriteria);
	}

	@Override
	public LinkedHashSet<IDataElement> queryEntries(int maxItems, TagCollection dataTags, LinkedHashSet<String> sources, TagCollection sourceTags, DateTime startDate, DateTime endDate)
			throws Exception {

		// Start and end dates form a Timespan for search-provider criteria, and the results come
		// back as a LinkedHashSet, which keeps the provider's order and drops duplicate elements.
		Timespan timespan = new Timespan(startDate, endDate);
		final SearchProviderQueryCriteria queryCriteria = new SearchProviderQueryCriteria(timespan, sources, dataTags, sourceTags, maxItems);
		return createTransactionAndReturn(() -> {
			LinkedHashSet<IDataElement> result = null;
			try {				
				result = getDataProvider().queryEntries(queryCriteria, getExecutionContext());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return result;
		}, getExecutionContext());
	}

	@Override
	public LinkedHashSet<IDataElement> queryEntries(int maxItems,
			String searchExpression, TagCollection dataTags,
			LinkedHashSet<String> sources, TagCollection sourceTags,
			DateTime startDate, DateTime endDate) throws Exception {

		Timespan timespan = new Timespan(startDate, endDate);

		// Same as the overload above, with the search expression added to the criteria.
		final SearchProviderQueryCriteria queryCriteria = new SearchProviderQueryCriteria(timespan, sources, dataTags, sourceTags, maxItems, searchExpression);
		return createTransactionAndReturn(() -> {
			LinkedHashSet<IDataElement> result = null;
			try {				
				result = getDataProvider().queryEntries(queryCriteria, getExecutionContext());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return result;
		}, getExecutionContext());
	}

	@Override
	public DataShapeDefinition getDataShape() {
		return super.getDataShape();
	}

	@Override
	public DataTableEntry getEntryById(final String dataTableEntryId) throws Exception {
		// Every failure, whether from the provider or the transaction, is logged and turned into a
		// null result, so null means either no such entry or a failed lookup.
		try {
			return createTransactionAndReturn(() -> {
				DataTableEntry result = null;
				try {				
					result =  getDataProvider().getEntryById(dataTableEntryId, getExecutionContext());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				return result;
			}, getExecutionContext());			
		} catch (Exception ex) {
			LogUtilities.logInstanceError(this.getName(), _logger, "Unable to Get Data Table Entry From ID: {}", ex.getMessage());
		}
		return null;
	}

	private ExecutionContext getExecutionContext() {
		// A new context is built on each call, so a transactional method builds one for the
		// transaction and another inside its lambda; changes to the engine's shape or config show
		// up in the next call.
		return ExecutionContext.createDataTableExecutionContext(getId(), getName(), getOrderedFields(), getDataShape(), _customIndexes, this.getCustomConfig(), this.getPersistanceProviderName());
	}

	@Override
	public ArrayList<FieldDefinition> getOrderedFields() {
		return super.getOrderedFields();
	}

	@Override
	public IDataEntryCloseableIterator<DataTableEntry> getEntryIterator() throws Exception {
		// The iterator is passed back exactly as the provider created it inside the transaction.
		return createTransactionAndReturn(() -> {
			IDataEntryCloseableIterator<DataTableEntry> result = null;
			try {				
				result = getDataProvider().getEntryIterator(getExecutionContext());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return result;
		}, getExecutionContext());
	}
	
	@Override
	public IDataEntryCloseableIterator<DataTableEntry> getEntryIterator(final SerializationOptions options) throws Exception {
		return createTransactionAndReturn(() -> {
			IDataEntryCloseableIterator<DataTableEntry> result = null;
			try {				
				// Same as the overload above, with the serialization options handed to the
				// provider alongside the context.
				result =  getDataProvider().getEntryIterator(getExecutionContext(),options);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return result;
		}, getExecutionContext());
	}
	
	@Override
	public int getDataTableEntryCount() throws Exception{
		// The transaction's result is cast to int before it is returned.
		return (int) createTransactionAndReturn(() -> {
			try {				
				return getDataProvider().getDataTableEntryCount(getExecutionContext());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, getExecutionContext());
	}

	/**
	 * Looks the persistence provider up by name on every call; a null processor sends the
	 * queueEntryFor methods and queuePurgeRequest to their direct fallbacks.
	 */
	private IStreamEntryDataProcessor<DataTableEntry, StreamEntryMessageWithCompletableFuture<DataTableEntry>> getDataTableEntryProcessor(String persistenceProviderName) {
		PersistenceProviderManager mgr = PersistenceProviderManager.getInstance();
        PersistenceProvider pp = mgr.getEntityDirect(persistenceProviderName);
        return pp.getDataTableDataProcessor();
	}

	@Override
	public void queueEntryForDeletion(DataTableEntry entry) throws Exception {		
		IStreamEntryDataProcessor<DataTableEntry, StreamEntryMessageWithCompletableFuture<DataTableEntry>> dataTableDataProcessor = getDataTableEntryProcessor(getPersistanceProviderName());
		if (dataTableDataProcessor != null) {
			// The message carries the engine name, the entry, this engine and the DELETE
			// operation, so the processor can tell which table and which action it belongs to.
			StreamEntryMessageWithCompletableFuture<DataTableEntry> dataTableEntryMessage = new StreamEntryMessageWithCompletableFuture<DataTableEntry>(
					this.getName(), entry, this, StreamEntryMessageWithCompletableFuture.OperationType.DELETE);
			dataTableDataProcessor.queueEntry(dataTableEntryMessage);
			// Blocks until the processor completes the message, so deletion has finished, or its
			// exception has been thrown, before this method returns.
			dataTableEntryMessage.get();
		} else {
			// Without a processor, only the entry's key is used, through the direct transactional
			// delete.
			deleteEntry(entry.getKey());
		}
	}

	@Override
	public String queueEntryForAdd(DataTableEntry entry) throws Exception {
		IStreamEntryDataProcessor<DataTableEntry, StreamEntryMessageWithCompletableFuture<DataTableEntry>> dataTableDataProcessor = getDataTableEntryProcessor(getPersistanceProviderName());

		if(dataTableDataProcessor != null) {
			StreamEntryMessageWithCompletableFuture<DataTableEntry> dataTableEntryMessage = new StreamEntryMessageWithCompletableFuture<DataTableEntry>(
					this.getName(), entry, this, StreamEntryMessageWithCompletableFuture.OperationType.ADD);
			dataTableDataProcessor.queueEntry(dataTableEntryMessage);
			// The value produced by the processor is returned, just as the direct addEntry returns
			// the provider's result.
			return dataTableEntryMessage.get();
		} else {
			// Without a processor, the entry's tags are validated and it is added in a
			// transaction.
			return addEntry(entry);
		}
	}

	@Override
	public String queueEntryForUpdate(DataTableEntry entry) throws Exception {
		IStreamEntryDataProcessor<DataTableEntry, StreamEntryMessageWithCompletableFuture<DataTableEntry>> dataTableDataProcessor = getDataTableEntryProcessor(getPersistanceProviderName());

		if(dataTableDataProcessor != null) {
			StreamEntryMessageWithCompletableFuture<DataTableEntry> dataTableEntryMessage = new StreamEntryMessageWithCompletableFuture<DataTableEntry>(
					this.getName(), entry, this, StreamEntryMessageWithCompletableFuture.OperationType.UPDATE);
			dataTableDataProcessor.queueEntry(dataTableEntryMessage);
			// Blocks for the processor's result in the same way as queueEntryForAdd, but with the
			// UPDATE operation.
			return dataTableEntryMessage.get();
		} else {
			return updateEntry(entry);
		}
	}

	@Override
	public String queueEntryForUpsert(DataTableEntry entry) throws Exception {
		IStreamEntryDataProcessor<DataTableEntry, StreamEntryMessageWithCompletableFuture<DataTableEntry>> dataTableDataProcessor = getDataTableEntryProcessor(getPersistanceProviderName());

		if(dataTableDataProcessor != null) {
			StreamEntryMessageWithCompletableFuture<DataTableEntry> dataTableEntryMessage = new StreamEntryMessageWithCompletableFuture<DataTableEntry>(
					this.getName(), entry, this, StreamEntryMessageWithCompletableFuture.OperationType.UPSERT);
			dataTableDataProcessor.queueEntry(dataTableEntryMessage);
			// Blocks for the processor's result in the same way as queueEntryForAdd, but with the
			// UPSERT operation.
			return dataTableEntryMessage.get();
		} else {
			return upsertEntry(entry);
		}
	}

	@Override
	public void queuePurgeRequest() throws Exception {
		
	        
		IStreamEntryDataProcessor<DataTableEntry, StreamEntryMessageWithCompletableFuture<DataTableEntry>> dataTableDataProcessor = getDataTableEntryProcessor(getPersistanceProviderName());
		
		if(dataTableDataProcessor != null) {
			// A purge message still needs an entry, so one is built whose only content is the key
			// "purge".
			DataTableEntry entry = new DataTableEntry();
			entry.setKey("purge");
			StreamEntryMessageWithCompletableFuture<DataTableEntry> dataTableEntryMessage = new StreamEntryMessageWithCompletableFuture<DataTableEntry>(
					this.getName(), entry, this, StreamEntryMessageWithCompletableFuture.OperationType.PURGE);
			dataTableDataProcessor.queueEntry(dataTableEntryMessage);
			// Waits until the processor has handled the purge before returning.
			dataTableEntryMessage.get();
		} else {
			// Without a processor, the purge runs directly inside a transaction.
			purgeEntries();
		}
		
		
	}
}

/*
 * Connects one stream to its persistence layer: it builds a stream execution context from its own
 * id, name, ordered fields, data shape, custom config and provider name, and hands that context to
 * the data provider for each read, write, delete, purge and query. createInstance looks up the
 * data provider by persistence provider name and takes the platform's stream model provider; the
 * constructor then initializes that data provider. Most provider calls run inside
 * createTransaction or createTransactionAndReturn, with provider exceptions wrapped in
 * RuntimeException. The queue methods send entries to the persistence provider's stream processor
 * when there is one, and otherwise write or delete at once. Queries either let an optimised
 * provider build the whole table or build it here from entry lists.
 */
package com.brilabex.persistence.common;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.persistence.provider.IDataEntryCloseableIterator;
import com.brilabex.persistence.provider.IStreamDataProvider;
import com.brilabex.persistence.provider.IStreamDataProviderOptimised;
import com.brilabex.persistence.provider.IStreamEntryDataProcessor;
import com.brilabex.persistence.provider.IStreamModelProvider;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.PersistenceProviderManager;
import com.brilabex.persistence.provider.StreamEntryMessage;
import com.brilabex.persistence.provider.StreamQueryCriteria;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.streams.StreamEntry;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.structs.Timespan;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public class ClassicStreamEngine extends DataThingEngine<IStreamDataProvider, IStreamModelProvider> implements ClassicStreamServiceProvider {
    /**
     * Used only by getStreamEntryByID, which logs lookup failures at debug level instead of
     * throwing.
     */
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ClassicStreamEngine.class);

    /**
     * Private, so instances come only from createInstance; super stores the id, name, shapes,
     * config and providers before initializeEngine runs.
     */
    private ClassicStreamEngine(String id, String name, String persistenceProviderName,
                                DataShapeDefinition dataShape, DataShapeDefinition accumulatedDataShape, IStreamDataProvider dataProvider,
                                IStreamModelProvider modelProvider, InfoTable customConfig)
            throws Exception {
        super(id, name, persistenceProviderName, customConfig, dataShape, accumulatedDataShape, dataProvider,
                modelProvider);
        // Must come after the super call, because the execution context passed to the provider
        // reads the id, name, data shape and config that super has just stored.
        initializeEngine(id, name, dataShape);
    }

    /**
     * Creates a persistent engine for a new or existing stream
     */
    public static ClassicStreamEngine createInstance(String id, String name, DataShapeDefinition dataShape,
                                                     DataShapeDefinition accumulatedDataShape, String persistenceProviderName, RelationshipTypes.BrilabexRelationshipTypes itemEntityType, InfoTable customConfig) throws Exception {
        // get persistence provider and model provider
        ClassicStreamEngine newEngine = new ClassicStreamEngine(id, name, persistenceProviderName, dataShape,
                accumulatedDataShape, (IStreamDataProvider) getDataProvider(persistenceProviderName, itemEntityType), PlatformSubsystem.getModelProvider().getStreamModelProvider(), customConfig);
        return newEngine;
    }

    private void initializeEngine(String id, String name, DataShapeDefinition dataShape) throws Exception {
        // Only the data provider is initialized, with a context built from the engine's current
        // state; the id, name and shape arguments are not read here.
        getDataProvider().initializeDataProvider(this.getExecutionContext());
    }

    /**
     * Returns the stream entry count
     *
     * @return count
     * @throws Exception
     */
    @Override
    public int getStreamEntryCount() throws Exception {
        // The count comes from the provider inside a transaction; a provider exception is rethrown
        // as a RuntimeException wrapping the original.
        return createTransactionAndReturn(() -> {
            int count;
            try {
                count = getDataProvider().getStreamEntryCount(getExecutionContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return count;
        }, this.getExecutionContext());
    }

    @Override
    public void dispose() throws Exception {
        createTransaction(() -> {
            try {
                getDataProvider().dispose(getExecutionContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, this.getExecutionContext());
    }

    @Override
    public void deleteStreamEntry(StreamEntry streamEntry) throws Exception {
        createTransaction(() -> {
            try {
                ExecutionContext streamExecutionContext = getExecutionContext();
                // Ownership check: an entry whose parent entity name differs from this stream's
                // name is refused before the provider is called, so an entry from stream B cannot
                // be deleted through the engine for stream A.
                if (!streamEntry.getParentEntityName().equals(streamExecutionContext.getEntityName())) {
                    throw new Exception("Stream entry_id [" + streamEntry.getID() + "] does not exist in Stream [" + streamExecutionContext.getEntityName() + "]");
                }
                getDataProvider().deleteEntry(streamEntry, getExecutionContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, this.getExecutionContext());
    }

    /**
     * Looks up the persistence provider by name on every call; the processor it returns may be
     * null, and the queue methods treat null as the signal to write directly.
     */
    private IStreamEntryDataProcessor<StreamEntry, StreamEntryMessage<StreamEntry>> getStreamEntryProcessor(String persistenceProviderName)
            throws Exception {
        PersistenceProviderManager mgr = PersistenceProviderManager.getInstance();
        PersistenceProvider pp = mgr.getEntity(persistenceProviderName);
        return pp.getStreamDataProcessor();
    }

    /**
     * Queues a stream entry for asynchronous persistence
     */
    @Override
    public void queueEntry(StreamEntry entry) throws Exception {
        // get the persistence provider for the entity
        IStreamEntryDataProcessor<StreamEntry, StreamEntryMessage<StreamEntry>> streamDataProcessor = getStreamEntryProcessor(getPersistanceProviderName());
        // With no processor the entry is written synchronously through writeStreamEntry, so tag
        // validation and the update-or-add choice still apply.
        if (streamDataProcessor != null) {
            streamDataProcessor.queueEntry(new StreamEntryMessage<>(getName(), entry));
        } else {
            // if no processor, simply write to the database
            writeStreamEntry(entry);
        }
    }

    @Override
    public void queueEntryForUpdate(StreamEntry entry, String streamEntryId) throws Exception {
        // get the persistence provider for the entity
        IStreamEntryDataProcessor<StreamEntry, StreamEntryMessage<StreamEntry>> streamDataProcessor = getStreamEntryProcessor(getPersistanceProviderName());
        if (streamDataProcessor != null) {
            // Sends the same kind of message as queueEntry; in the direct path, update versus add
            // is decided by writeStreamEntry from whether the entry already has an ID.
            streamDataProcessor.queueEntry(new StreamEntryMessage<>(getName(), entry));
        } else {
            // if no processor, simply write to the database
            writeStreamEntry(entry);
        }
    }

    @Override
    public void queueEntryForDeletion(StreamEntry entry) throws Exception {
        // get the persistence provider for the entity
        IStreamEntryDataProcessor<StreamEntry, StreamEntryMessage<StreamEntry>> streamDataProcessor = getStreamEntryProcessor(getPersistanceProviderName());
        if (streamDataProcessor != null) {
            // Differs from queueEntry only in the extra true argument to the message; the direct
            // path deletes through deleteStreamEntry, which checks that the entry belongs to this
            // stream.
            streamDataProcessor.queueEntry(new StreamEntryMessage<StreamEntry>(getName(), entry, true));
        } else {
            // if no processor, simply delete from the database
            deleteStreamEntry(entry);
        }
    }

    @Override
    public void writeStreamEntry(StreamEntry entry) throws Exception {
        try {
            // Tags are validated before the transaction opens, so invalid tags fail without any
            // provider call; that failure is caught below like any other.
            validateAndUpdateTags(entry.getTags());
            createTransaction(() -> {
                try {
                    ExecutionContext streamExecutionContext = getExecutionContext();
                    // An entry that already has an ID is an update and must belong to this stream;
                    // an entry without an ID is added as new.
                    if (entry.getID() != null) {
                        if (!entry.getParentEntityName().equals(streamExecutionContext.getEntityName())) {
                            throw new Exception("Stream entry_id [" + entry.getID() + "] does not exist in Stream [" + streamExecutionContext.getEntityName() + "]");
                        }
                        getDataProvider().updateEntry(entry, streamExecutionContext);
                    } else {
                        getDataProvider().addEntry(entry, streamExecutionContext);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }, this.getExecutionContext());
        } catch (Exception ex) {
            // Every failure, including the ownership check and wrapped provider errors, surfaces
            // as a plain Exception prefixed with the stream name; only the original message is
            // carried over, not the original exception.
            String msg = "Unable to write stream entry in [" + this.getName() + "] " + ex.getMessage();
            throw new Exception(msg);
        }
    }

    @Override
    public List<StreamEntry> getEntriesBetween(Timespan timespan) throws Exception {
        return createTransactionAndReturn(() -> {
            List<StreamEntry> entries;
            try {
                entries = getDataProvider().getEntriesBetween(timespan, getExecutionContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return entries;
        }, this.getExecutionContext());
    }

    /**
     * Queries stream entries
     */
    @Override
    public InfoTable queryEntries(Timespan timespan, String source, TagCollection dataTags,
                                  TagCollection sourceTags, Query query, int maxItems, boolean oldestFirst, boolean dataOnly, boolean entriesOnly, boolean isFiltered)
            throws Exception {

        // The convenience getters pass null, so a default Timespan is substituted and the criteria
        // always hold a timespan.
        if(timespan == null) timespan = new Timespan();

        // construct the query criteria
        StreamQueryCriteria queryCriteria = new StreamQueryCriteria(timespan, source, dataTags, sourceTags,
                query, maxItems, oldestFirst, dataOnly, entriesOnly,isFiltered);

        InfoTable streamEntries = createTransactionAndReturn(() -> {
            InfoTable entriesTable = null;
            try {
                // A provider implementing the optimised interface builds the whole result table
                // itself; any other provider only returns entries and the table is assembled here.
                if (getDataProvider() instanceof IStreamDataProviderOptimised) {
                    entriesTable = queryStreamOptimised(queryCriteria, this.getExecutionContext());
                } else {
                    entriesTable = queryStreamNotOptimised(queryCriteria, this.getExecutionContext(), dataOnly, entriesOnly, isFiltered);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return entriesTable;
        }, this.getExecutionContext());

        return streamEntries;
    }

    /**
     * Calls provider method to do optimised stream query.
     */
    protected InfoTable queryStreamOptimised(StreamQueryCriteria queryCriteria, ExecutionContext context)
            throws Exception {
        return ((IStreamDataProviderOptimised) getDataProvider())
                .queryStreamOptimised(queryCriteria, context);
    }

    /**
     * Calls provider method to do normal stream query.
     */
    protected InfoTable queryStreamNotOptimised(StreamQueryCriteria queryCriteria, ExecutionContext context,
                                                boolean dataOnly, boolean entriesOnly, boolean isFiltered) throws Exception {
        // construct the entries table
        InfoTable entriesTable = new InfoTable();

        // Column layout by flags: dataOnly gives the stream's data shape plus a timestamp;
        // otherwise the StreamEntry type shape, extended with the stream's fields unless
        // entriesOnly is set. If both flags are true, dataOnly wins.
        if (dataOnly) {
            // use stream definition as datashape
            entriesTable = InfoTableInstanceFactory.createInfoTableFromDataShape(this.getDataShape());
            // add the timestamp
            entriesTable.addField(new FieldDefinition("timestamp", BaseTypes.DATETIME));
        } else {
            entriesTable = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(RelationshipTypes.BrilabexRelationshipTypes.StreamEntry);
            // if we included datashape, add this to table construction
            if (!entriesOnly) {
                // add the validated user defined fields
                for (FieldDefinition field : this.getDataShape().getFields().values()) {
                    // Each stream field is appended to the cloned StreamEntry shape, so rows built
                    // below can carry entry details and data values together.
                    entriesTable.getDataShape().addFieldDefinition(field);
                }
            }
        }

        // add stream entries in the table
        List<StreamEntry> entries = getDataProvider().queryEntries(queryCriteria, context);
        // Each entry becomes one row, converted in the way that matches the columns chosen above.
        for (StreamEntry streamEntry : entries) {
            ValueCollection streamEntryValues = null;
            if (dataOnly) {
                // Only the entry's data values are used; the timestamp is added under the same
                // field name as the column created for the dataOnly table.
                streamEntryValues = streamEntry.getValues();
                // add the timestamp
                streamEntryValues.put("timestamp", new DatetimePrimitive(streamEntry.getTimestamp()));
            } else {
                if (entriesOnly) {
                    // entriesOnly rows hold just the entry details, matching the StreamEntry shape
                    // without stream fields.
                    streamEntryValues = streamEntry.toValueCollection();
                } else {
                    // The typed collection is used for the table that also includes the stream's
                    // own fields.
                    streamEntryValues = streamEntry.toTypedValueCollection();
                }
            }

            entriesTable.addRow(streamEntryValues);
        }

        return entriesTable;
    }

    /**
     * Queries stream entry for specified ID
     */
    @Override
    public StreamEntry getStreamEntryByID(String streamEntryId) throws Exception {
        // Returns null instead of throwing: provider errors are logged at debug level, entries of
        // another stream are hidden, and a failing transaction also returns null. Callers must
        // treat null as not found.
        StreamEntry entry = null;
        try {
            entry = createTransactionAndReturn(() -> {
                StreamEntry entry1 = null;
                ExecutionContext streamExecutionContext = getExecutionContext();
                try {
                    entry1 = getDataProvider().getEntryById(streamEntryId, streamExecutionContext);
                    if (entry1 != null) {
                        // An ID belonging to another stream gives the same null result as a
                        // missing ID, so lookups cannot reach entries outside this stream.
                        if (!entry1.getParentEntityName().equals(streamExecutionContext.getEntityName())) {
                            _logger.debug("Stream entry parent name {} is not same as context entity name {}", entry1.getParentEntityName(), streamExecutionContext.getEntityName());
                            entry1 = null;
                        }
                    }
                } catch (Exception e1) {
                    _logger.debug("Unable to Get Stream Entry From ID: {}", e1.getMessage());
                }
                return entry1;
            }, this.getExecutionContext());
        } catch (Exception e) {
            return null;
        }
        return entry;
    }

    /**
     * Purges entries between the given times
     */
    @Override
    public void purgeBetween(DateTime start, DateTime end, boolean runImmediate) throws Exception {
        // if start and end time not specified, set to beginning of time and one day ago
        if (start == null) {
            // Epoch millisecond 0, so a missing start purges from the earliest possible time.
            start = new DateTime(0L);
        }
        if (end == null) {
            // A missing end means one day before the call, so purgeBetween(null, null, true)
            // purges everything older than 24 hours.
            end = new DateTime().minusDays(1);
        }

        // The method is found by name and parameter types at run time; renaming purgeBetweenNow or
        // changing its parameters makes getDeclaredMethod throw NoSuchMethodException here.
        Method purgeBetweenNowMethod = Class.forName(ClassicStreamEngine.class.getName()).getDeclaredMethod("purgeBetweenNow", DateTime.class, DateTime.class);

        // runImmediate chooses executeMethod, otherwise executeMethodAsync; both get the engine,
        // its name, the reflected method and the resolved start and end.
        if (runImmediate) {
            executeMethod(this, getName(), purgeBetweenNowMethod, start, end);
        } else {
            executeMethodAsync(this, getName(), purgeBetweenNowMethod, start, end);
        }
    }

    protected void purgeBetweenNow(DateTime start, DateTime end) throws Exception {
        // construct the timespan
        Timespan timespan = new Timespan(start, end, "");
        // The purge goes to the provider inside a transaction, with the start and end wrapped in a
        // Timespan.
        createTransaction(() -> {
            try {
                getDataProvider().purgeEntries(timespan, getExecutionContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, this.getExecutionContext());
    }

    /**
     * Both overrides only delegate to super; they satisfy ClassicStreamServiceProvider, and
     * getExecutionContext reads both values.
     */
    @Override
    public DataShapeDefinition getDataShape() {
        return super.getDataShape();
    }

    @Override
    public ArrayList<FieldDefinition> getOrderedFields() {
        return super.getOrderedFields();
    }

    /**
     * Query stream entries with values
     */
    @Override
    public InfoTable getEntriesWithData(int maxItems, boolean oldestFirst) throws Exception{
        // No timespan, source, tags or query; dataOnly and entriesOnly both false, so rows carry
        // entry details plus stream fields.
        return queryEntries(null, null, null, null, null, maxItems, oldestFirst, false, false,false);
    }

    /**
     * Get stream entries without value
     */
    @Override
    public InfoTable getEntries(int maxItems, boolean oldestFirst) throws Exception{
        // entriesOnly true, so rows hold only entry details in the StreamEntry shape.
        return queryEntries(null, null, null, null, null, maxItems, oldestFirst, false, true,false);
    }

    /**
     * Get data
     */
    @Override
    public InfoTable getData(int maxItems, boolean oldestFirst) throws Exception{
        // dataOnly true, so rows hold the stream's data values plus a timestamp column.
        return queryEntries(null, null, null, null, null, maxItems, oldestFirst, true, false,false);
    }

    /**
     * A new context is built on every call, so each provider call sees the engine's current shape,
     * fields and config; nothing is cached.
     */
    private ExecutionContext getExecutionContext() {
        return ExecutionContext.createStreamExecutionContext(getId(), getName(), getOrderedFields(), getDataShape(), getCustomConfig(), this.getPersistanceProviderName());
    }
    /**
     * Same as the no-argument form, except the given data shape replaces the engine's own shape.
     */
    private ExecutionContext getExecutionContext(DataShapeDefinition dsd) {
        return ExecutionContext.createStreamExecutionContext(getId(), getName(), getOrderedFields(), dsd, getCustomConfig(), this.getPersistanceProviderName());
    }

    @Override
    public IDataEntryCloseableIterator<StreamEntry> getEntryIterator(Timespan timespan) throws Exception {
        // Same transaction pattern as getEntriesBetween, but the provider returns an iterator over
        // the timespan instead of a list.
        return createTransactionAndReturn(() -> {
            IDataEntryCloseableIterator<StreamEntry> entry;
            try {
                entry = getDataProvider().getEntryIterator(timespan, getExecutionContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return entry;
        }, this.getExecutionContext());
    }

    @Override
    public IDataEntryCloseableIterator<StreamEntry> getEntryIterator(Timespan timespan, SerializationOptions options) throws Exception {
        return createTransactionAndReturn(() -> {
            IDataEntryCloseableIterator<StreamEntry> entry;
            try {
                // The serialization options go to the provider unchanged along with a new context.
                entry = getDataProvider().getEntryIterator(timespan, getExecutionContext(), options);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return entry;
        }, this.getExecutionContext());
    }

    @Override
    public void writeStreamEntries(List<StreamEntry> entries) throws Exception {
        createTransaction(() -> {
            try {
                // Unlike writeStreamEntry, the whole list goes to addEntries with no tag
                // validation or ownership check; validateAndUpdateTagsForStreamEntries handles
                // tags as a separate call.
                getDataProvider().addEntries(entries, getExecutionContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, this.getExecutionContext());
    }

    @Override
    public void validateAndUpdateTagsForStreamEntries(List<StreamEntry> entries) throws Exception {
        // Entries are processed in list order and the first exception stops the loop, so entries
        // before the failing one have already been processed.
        for (StreamEntry entry : entries) {
            validateAndUpdateTags(entry.getTags());
        }
    }
}

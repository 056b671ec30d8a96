/*
 * Stores stream entries as graph nodes and finds them again through one time index, which is
 * created on first use and shared by every method. Adding goes through toStorageAsNode, which
 * reuses or creates the node, and then inserts the node into the index; updating only rewrites the
 * node. Reads either resolve a node by ID or ask the index for a time range and rebuild
 * StreamEntry objects from the nodes. purgeBetween and dispose each suspend the caller's
 * transaction and work in blocks of PURGE_BLOCK_SIZE. purgeBetween queues asynchronous deletes
 * through the stream entry processor, while dispose deletes nodes directly and then deletes the
 * index.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.neo4j.indexing.TimeIndexer;
import com.brilabex.persistence.neo4j.utils.IndexUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.neo4j.utils.TransactionFunctions;
import com.brilabex.persistence.provider.IStreamDataProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.streams.StreamEntry;
import com.brilabex.streams.StreamThing;
import com.brilabex.system.subsystems.streamprocessing.StreamProcessingSubsystem;
import com.brilabex.system.subsystems.streamprocessing.queuing.StreamEntryMessage;
import com.brilabex.system.subsystems.streamprocessing.queuing.StreamEntryProcessor;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.transaction.Status;
import javax.transaction.Transaction;

import org.joda.time.DateTime;
import org.neo4j.graphdb.Node;
import org.slf4j.Logger;

public class NeoClassicStreamEntryDataProvider extends
NeoDataEntryDataProvider<StreamEntry> implements IStreamDataProvider
{
    /**
     * Block size for purgeBetween, which commits after each 5000 entries read, and the threshold
     * in dispose, which commits after 5001 deletes.
     */
    private final static int PURGE_BLOCK_SIZE = 5000;
    /**
     * Limit used by queryBetweenForSource when a caller asks for zero items.
     */
    private final int MAXIMUM_SEARCH_SIZE = 100000;

    /**
     * Null until getIndex first succeeds; if creation fails it stays null and the next getIndex
     * call tries again.
     */
    private TimeIndexer _index;
    /**
     * A single permit, so that only one thread at a time runs the null check and creation in
     * getIndex.
     */
    private final Semaphore _indexSemaphore = new Semaphore(1);

    /**
     * Fetched from the stream processing subsystem on the first asynchronous write or delete, then
     * reused.
     */
    private StreamEntryProcessor _entryProcessor = null;

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(NeoClassicStreamEntryDataProvider.class);

    public NeoClassicStreamEntryDataProvider() throws DataAccessException
    {
        this("");
    }

    public NeoClassicStreamEntryDataProvider(String dataSourceName)
            throws DataAccessException
    {
        super(dataSourceName);
    }

    @Override
    public void initializeDataProvider(ExecutionContext context) throws Exception
    {
        // getIndex is called here only to create the index; a creation failure is logged inside
        // getIndex rather than thrown.
        setFields(context.getOrderedFields());

        getIndex(context);  //Initialize the index
    }

    @Override
    public StreamEntry getEntryById(String id, ExecutionContext context)
            throws Exception
    {
        Node node = NodeUtilities.getNodeFromID(id);

        return getStreamEntry(node);
    }

    private StreamEntry getStreamEntry(Node node) throws Exception
    {
        // The ID comes from the node, and the stored data fields are then read onto the entry.
        StreamEntry streamEntry = new StreamEntry();
        streamEntry.setID(NodeUtilities.getIDFromNode(node));

        readDataEntryFromNeo(node, streamEntry);
        return streamEntry;
    }

    @Override
    public String addEntry(StreamEntry entity, ExecutionContext context) throws Exception
    {
        // For a new entity this assigns the ID, so the getID call below returns the new node's ID.
        Node entryNode = toStorageAsNode(entity);

        // Only adding inserts into the time index; updateEntry rewrites the node's data without
        // touching the index.
        getIndex(context).insertEntry(entryNode);

        return entity.getID();
    }

    @Override
    public String updateEntry(StreamEntry entry,
            ExecutionContext context) throws Exception
    {
        // If the ID doesn't resolve to a node, toStorageAsNode creates one and sets a new ID,
        // which is what this returns.
        toStorageAsNode(entry);

        return entry.getID();
    }

    private Node toStorageAsNode(StreamEntry entity) throws Exception
    {
        Node node = NodeUtilities.getNodeFromID(entity.getID());

        // A null node means the entity has not been stored yet.
        if (node == null)
        {
            node = neo.createNode();
            // The node is tagged with the StreamEntry type before its data is written, and its ID
            // is written back to the entity.
            writeTypeToNeo(node, RelationshipTypes.BrilabexRelationshipTypes.StreamEntry);
            entity.setID(NodeUtilities.getIDFromNode(node));
        }

        writeDataEntryToNeo(node, entity);
        return node;
    }

    @Override
    public void deleteEntry(StreamEntry streamEntry, ExecutionContext context) throws Exception
    {
        try
        {
            Node node = NodeUtilities.getNodeFromID(streamEntry.getID());
            // Thrown inside the try, so the catch below wraps it with the entry ID and stream
            // name.
            if (node == null) throw new Exception("Invalid StreamEntry ID");

            // The node leaves the index first, then its data tags, then the node itself.
            getIndex(context).removeEntry(node);

            deleteStreamEntryFromNeo(streamEntry);
        }
        catch (Exception ex)
        {
            // Only the cause's message is carried into the new exception; the cause itself is not
            // attached.
            String msg = "Unable to delete stream entry [" + streamEntry.getID() + "] in [" + getName(context) + "] " + ex.getMessage();
            throw new Exception(msg);
        }
    }

    private void deleteStreamEntryFromNeo(StreamEntry entity) throws Exception
    {
        Node entityNode = NodeUtilities.getNodeFromID(entity.getID());

        deleteDataTagsFromNeo(entityNode);

        entityNode.delete();
    }

    @Override
    public void purgeBetween(ExecutionContext context, DateTime start, DateTime end) throws Exception
    {
        // The effective start and end can be null, and getBetween then treats each null bound as
        // open.
        Timespan timespan = new Timespan(start, end, "");
        Transaction currentTx = null;
        Transaction tx = null;
        ArrayList<StreamEntry> streamEntries;
        try
        {
            // The caller's transaction is set aside so the purge commits in its own transactions;
            // it is resumed in the finally block.
            currentTx = TransactionFunctions.suspendTransaction();
            tx = TransactionFunctions.beginTransaction();
            ArrayList<Node> matches = getBetween(context, timespan.getEffectiveStartTimeWithNull(), timespan.getEffectiveEndTimeWithNull());
            streamEntries = new ArrayList<StreamEntry>();
            int matchSize = matches.size();
            int purgeBlockLimit = PURGE_BLOCK_SIZE;

            // The counter is 1-based so i equals the number of entries read so far. With 12000
            // matches, blocks are flushed at 5000, 10000 and 12000.
            for (int i = 1; i <= matchSize; i++)
            {
                StreamEntry streamEntry = getStreamEntry(matches.get(i - 1));
                streamEntries.add(streamEntry);
                if (i == purgeBlockLimit || i == matchSize)
                {
                    // The read transaction is committed before the block is queued; the deletes
                    // then run asynchronously, so entries may still exist when this method
                    // returns.
                    tx.commit();
                    deleteStreamEntryAsyncBlock(context, streamEntries);
                    purgeBlockLimit += PURGE_BLOCK_SIZE;
                    streamEntries = new ArrayList<StreamEntry>();
                    if (i != matchSize)
                    {
                        // A new transaction is opened only if matches remain, so after the last
                        // block the committed transaction is no longer active and the finally
                        // block does not commit it again.
                        tx = TransactionFunctions.beginTransaction();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Blocks already committed and queued stay queued; the exception is logged, not
            // rethrown.
            tx.rollback();
            LogUtilities.logExceptionDetails(this.getClass(), ex);
        }
        finally
        {
            // Covers the case of zero matches, where the loop never ran and the first transaction
            // is still open.
            if (tx != null && tx.getStatus() == Status.STATUS_ACTIVE)
            {
                try
					{
						tx.commit();
					} catch (Exception e)
					{
						_logger.error("Failed to commit purge transaction", e);
					}
            }
            TransactionFunctions.resumeTransaction(currentTx);
        }
    }

    private void deleteStreamEntryAsyncBlock(ExecutionContext context, ArrayList<StreamEntry> streamEntries) throws Exception
    {
        for (StreamEntry streamEntry : streamEntries)
        {
            deleteStreamEntryAsync(context, streamEntry);
        }
    }

    @Override
    public Double getStreamEntryCount(ExecutionContext context) throws Exception
    {
        // This counts through the index, not by scanning nodes.
        TimeIndexer index = getIndex(context);
        return new Double(index.getTotalEntryCount());
    }

    private void acquireIndexSemaphore() throws InterruptedException
    {
        _indexSemaphore.acquire();
    }

    private void releaseIndexSemaphore()
    {
        _indexSemaphore.release();
    }

    private TimeIndexer getIndex(ExecutionContext context) throws Exception
    {
        acquireIndexSemaphore();
        try
        {
            if (_index == null)
            {
                if (_logger.isDebugEnabled()) _logger.debug("Creating time index for stream " + getName(context));

                try
                {
                    // The index is anchored at the node of the context's entity and named after
                    // the stream.
                    _index = TimeIndexer.createIndex(NodeUtilities.getNodeFromID(context.getEntityId()),getName(context));
                }
                catch (Exception eCreateIndex)
                {
                    // The failure leaves _index null; getBlock and getBetween then log a warning
                    // and return no results.
                    _logger.error("Unable to create time index for " + getName(context) + " : " + eCreateIndex.getMessage());
                }
            }
        }
        finally
        {
            releaseIndexSemaphore();
        }

        // _index is read after the permit is released.
        return _index;
    }

    @Override
    public void dispose(ExecutionContext context) throws Exception
    {
        // As in purgeBetween, the caller's transaction is suspended and later resumed in the
        // finally block.
        Transaction currentTx = TransactionFunctions.suspendTransaction();
        Transaction tx = TransactionFunctions.beginTransaction();

        boolean success = false;
        try
        {
            int purgeCount = 0;
            int blockSize = PURGE_BLOCK_SIZE;
            ArrayList<Node> matches;

            do
            {
                // Each pass asks for the oldest blockSize entries still indexed; the loop relies
                // on the entries deleted in earlier passes no longer appearing in that query, and
                // it ends when a pass returns nothing.
                matches = getBlock(context, blockSize);

                for (Node nStreamEntry : matches)
                {
                    getIndex(context).removeEntry(nStreamEntry);

                    IndexUtilities.removeDataTagIndex(nStreamEntry);

                    nStreamEntry.delete();

                    // Pre-increment with > means the commit comes on the 5001st delete, after
                    // which the count restarts at zero.
                    if (++purgeCount > PURGE_BLOCK_SIZE)
                    {
                        tx.commit();
                        tx = TransactionFunctions.beginTransaction();
                        purgeCount = 0;
                    }
                }
            } while (matches.size() > 0);

            // success is set only after the final commit; the index itself is deleted below
            // only in that case.
            tx.commit();
            // Set only after the final commit, so the index is kept if any step failed.
            success = true;
        }
        catch (Exception eExecute)
        {
            LogUtilities.logInstanceExceptionDetails(context.getEntityName(), StreamThing.class, eExecute);
            // Only the work since the last commit is rolled back; blocks committed earlier stay
            // deleted.
            tx.rollback();
        }
        finally
        {
            LogUtilities.logInstanceInfo(context.getEntityName(), _logger, "Successfully deleted stream entries");

            TransactionFunctions.resumeTransaction(currentTx);
        }

        if (success)
        {
            try
            {
                // Runs after the caller's transaction has been resumed, outside the deletion
                // transactions.
                getIndex(context).delete();
            }
            catch (Exception eDelete)
            {
                LogUtilities.logInstanceError(context.getEntityName(), _logger, "Unable to delete time index ", eDelete);
            }
        }
    }

    private ArrayList<Node> getBlock(ExecutionContext context, int blockSize) throws Exception
    {
        ArrayList<Node> results = new ArrayList<Node>();

        TimeIndexer index = getIndex(context);
        if (index != null)
        {
            // No source, tag or filter limits; blockSize caps the result, true asks for oldest
            // first and false marks the query as unfiltered.
            results = index.queryNodes(this, Long.MIN_VALUE + 1, Long.MAX_VALUE, null,
                    null, null, null, blockSize, true, false);
        }
        else
        {
            _logger.warn("Stream [{}] has no TIME INDEXER, so no StreamEntry results will be returned!", getName(context));
        }

        return results;
    }

    private ArrayList<Node> getBetween(ExecutionContext context, Long startTimestampOrNull, Long endTimestampOrNull) throws Exception
    {
        ArrayList<Node> results = new ArrayList<Node>();

        TimeIndexer index = getIndex(context);
        if (index != null)
        {
            // A null bound becomes the widest value, making that end of the range open.
            long start = startTimestampOrNull != null ? startTimestampOrNull : Long.MIN_VALUE + 1;
            long end = endTimestampOrNull != null ? endTimestampOrNull : Long.MAX_VALUE;
            // A limit of 0 is passed through as is here, whereas queryBetweenForSource replaces 0
            // with MAXIMUM_SEARCH_SIZE.
            results = index.queryNodes(this, start, end, null, null, null, null, 0, true, false);
        }
        else
        {
            _logger.warn("Stream [{}] has no TIME INDEXER, so no StreamEntry results will be returned!", getName(context));
        }

        return results;
    }

    @Override
    public void writeStreamEntryAsync(ExecutionContext context, StreamEntry entry) throws Exception
    {
        getStreamEntryProcessor().queueStreamEntry(new StreamEntryMessage<>(getName(context), entry));
    }

    @Override
    public void deleteStreamEntryAsync(ExecutionContext context, StreamEntry entry) throws Exception
    {
        // The true flag marks the queued message as a delete instead of a write.
        getStreamEntryProcessor().queueStreamEntry(new StreamEntryMessage<>(getName(context), entry, true));
    }

    private StreamEntryProcessor getStreamEntryProcessor()
    {
        if (_entryProcessor == null)
        {
            _entryProcessor = StreamProcessingSubsystem.getSubsystemInstance().getStreamEntryProcessor();
        }
        return _entryProcessor;
    }

    @Override
    public List<StreamEntry> getEntriesBetween(ExecutionContext context, Long lStart, Long lEnd) throws Exception {
        List<Node> nodes = getBetween(context, lStart,lEnd);
        // Returns an immutable empty list for no matches.
        if(nodes == null || nodes.isEmpty()) return Collections.emptyList();

        List<StreamEntry> entries = new ArrayList<StreamEntry>();
        for(Node node: nodes){
            entries.add(getStreamEntry(node));
        }

        return entries;
    }

    @Override
    public List<StreamEntry> queryEntries(ExecutionContext context, Timespan timespan,
            String source, TagCollection dataTags,
            TagCollection sourceTags, Query query, double maxItems,
            boolean oldestFirst, boolean dataOnly, boolean entriesOnly, boolean isFiltered) throws Exception {

        IFilter filters = null;
        ISort sorters = null;
        InfoTable streamEntries = null;

        // A null timespan becomes a default Timespan, whose effective bounds decide the range.
        if (timespan == null) timespan = new Timespan();

        // dataOnly rows hold the data shape's fields plus a timestamp. Other rows use the
        // StreamEntry type's fields, with the data shape's fields added unless entriesOnly is set.
        if (dataOnly)
        {
            streamEntries = InfoTableInstanceFactory.createInfoTableFromDataShape(context.getDataShape());
            streamEntries.addField(new FieldDefinition("timestamp", BaseTypes.DATETIME));
        }
        else
        {
            streamEntries = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(RelationshipTypes.BrilabexRelationshipTypes.StreamEntry);
            if (!entriesOnly)
            {
                for (FieldDefinition field : context.getDataShape().getFields().values())
                {
                    streamEntries.getDataShape().addFieldDefinition(field);
                }
            }
        }

        if (query != null)
        {
            // The query is parsed against the table built above; its filters go to the index, and
            // its sorters are applied to the table after loading.
            query.parseQuery(streamEntries);
            filters = query.getFilters();
            sorters = query.getSorters();
        }

        int nItemCount;
        Node nStreamEntry;
        StreamEntry oStreamEntry;
        ValueCollection streamEntryValues;

        Map<String,StreamEntry> streamEntriesMap = new HashMap<String, StreamEntry>();
        try
        {
            nItemCount = 0;
            // maxItems is truncated to an int, and 0 is replaced with MAXIMUM_SEARCH_SIZE before
            // the index query.
            ArrayList<Node> matches = queryBetweenForSource(context, timespan.getEffectiveStartTimeWithNull(), timespan.getEffectiveEndTimeWithNull(), oldestFirst, source, sourceTags,
                    dataTags, filters, new Double(maxItems).intValue(), isFiltered);
            for (Node match : matches)
            {
                nStreamEntry = match;
                try
                {
                    oStreamEntry = getStreamEntry(nStreamEntry);
                    // Entries are keyed by ID so the sorted rows can be mapped back to entries
                    // below.
                    streamEntriesMap.put(oStreamEntry.getID(),oStreamEntry);
                    streamEntryValues = null;
                    if (dataOnly)
                    {
                        streamEntryValues = oStreamEntry.getValues();
                        streamEntryValues.put("timestamp", new DatetimePrimitive(oStreamEntry.getTimestamp()));
                        // The id value is what the final loop uses to find each row's entry in the
                        // map.
                        streamEntryValues.put("id", new StringPrimitive(oStreamEntry.getID()));
                    }
                    else if (entriesOnly)
                    {
                        streamEntryValues = oStreamEntry.toValueCollection();
                    }
                    else
                    {
                        streamEntryValues = oStreamEntry.toTypedValueCollection();
                    }
                    streamEntries.addRow(streamEntryValues);

                    // With maxItems 50, the loop stops after the 50th loaded row; 0 sets no limit
                    // here.
                    if (++nItemCount >= maxItems && maxItems != 0) break;
                }
                catch (Exception eLoad)
                {
                    // An entry that fails to load is skipped and not counted, and the loop goes
                    // on.
                    System.out.println("unable to load stream entry: " + eLoad.getMessage());
                    eLoad.printStackTrace(System.out);
                }
            }
            matches = null;
        }
        catch (Exception ex)
        {
            String msg = "Unable to query stream entry in [" + getName(context) + "] " + ex.getMessage();
            throw new Exception(msg);
        }

        if (sorters != null)
        {
            // Sorting covers only the rows collected above.
            streamEntries.sortRows(sorters);
        }
        
        List<StreamEntry> processedList = new ArrayList<StreamEntry>();
        // The returned list follows the table's row order, sorted or not.
        for (ValueCollection valueCollection : streamEntries.getRows())
        {
            processedList.add(streamEntriesMap.get(valueCollection.getValue("id").toString()));
        }
           
        return processedList;
    }

    private ArrayList<Node> queryBetweenForSource(ExecutionContext context, Long startTimestampOrNull, Long endTimestampOrNull, boolean oldestFirst,
            String source, TagCollection sourceTags, TagCollection dataTags,
            IFilter filters, int maxItems, boolean isFiltered) throws Exception
    {
        TimeIndexer index = getIndex(context);
        long start = startTimestampOrNull != null ? startTimestampOrNull : Long.MIN_VALUE + 1;
        long end = endTimestampOrNull != null ? endTimestampOrNull : Long.MAX_VALUE;
        // Zero items means "no limit" to callers, and becomes the fixed search cap here.
        if (maxItems == 0)maxItems=MAXIMUM_SEARCH_SIZE;
        return index.queryNodes(this, start, end, source, sourceTags, dataTags,
                filters, maxItems, oldestFirst, isFiltered);
    }
}

/*
 * Stores the time-stamped entries of one entity's value stream as Neo4j nodes and finds them again
 * through per-source, per-name time indexes. Each entry node carries source, name, timestamp in
 * milliseconds and the value serialized as bytes. New entries are also inserted into a TimeIndexer
 * whose node hangs off the entity node through a source node. Two in-memory maps mirror that graph
 * tree and are rebuilt by initializeDataProvider, which must run before writes or index lookups.
 * Queries, purges and counts all go through getIndex, while two single-permit semaphores serialize
 * writes and changes to the index cache.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.exceptions.NotImplementedException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.neo4j.indexing.SourceIndexer;
import com.brilabex.persistence.neo4j.indexing.TimeIndexer;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.neo4j.utils.TransactionFunctions;
import com.brilabex.persistence.provider.IValueStreamDataProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.streamprocessing.ValueStreamProcessingSubsystem;
import com.brilabex.system.subsystems.streamprocessing.queuing.StreamEntryMessage;
import com.brilabex.system.subsystems.streamprocessing.queuing.StreamEntryProcessor;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.valuestreams.ValueStreamEntry;
import com.brilabex.valuestreams.ValueStreamThing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import javax.transaction.Status;
import javax.transaction.Transaction;

import org.joda.time.DateTime;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.slf4j.Logger;

public class NeoValueStreamEntryDataProvider extends BaseNeoDataProvider<ValueStreamEntry, String> implements IValueFactory, IValueStreamDataProvider
{
	/**
	 * Number of deletions a purge makes before committing and starting a fresh transaction;
	 * deleteEntries also uses it as the size of each block it fetches.
	 */
	private static final int PURGE_BLOCK_SIZE = 5000;
	/**
	 * Limit applied by queryBetweenForSource when the caller passes zero items, so such a query
	 * still stops at 100000 nodes.
	 */
	private static final int MAXIMUM_SEARCH_SIZE = 100000;

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(NeoValueStreamEntryDataProvider.class);

	/**
	 * Maps each source name to its collection of name to index node entries; filled from the graph
	 * in initializeSourcePropertyIndexCollection and extended by getIndex.
	 */
	private SourcePropertyCollection _sourcePropertyIndexes = new SourcePropertyCollection();
    /**
     * Maps each source name to its source node, the parent of that source's index nodes in the
     * graph.
     */
    private NamedNodeCollection _sourceIndexes = new NamedNodeCollection();

	/**
	 * One permit, so it acts as a mutex around reads and changes of the two index maps in
	 * getIndex.
	 */
	private final Semaphore _indexSemaphore = new Semaphore(1);
	/**
	 * One permit, serializing addEntry and purgeBetween; getIndex is called while it is held, so
	 * the lock order is write first, then index.
	 */
	private final Semaphore _writeSemaphore = new Semaphore(1);

	/**
	 * The entity's own node and the root of its Source relationships; it stays null until
	 * initializeDataProvider runs.
	 */
	private Node _entityNode = null;
	private StreamEntryProcessor _entryProcessor = null;
	
	/**
	 * Delegates with an empty data source name.
	 */
	public NeoValueStreamEntryDataProvider() throws DataAccessException {
		this("");
	}

	public NeoValueStreamEntryDataProvider(String dataSourceName) throws DataAccessException
	{
		super(dataSourceName);
		// Async add and delete requests are handed to this shared processor rather than being
		// written by this provider.
		_entryProcessor = ValueStreamProcessingSubsystem.getSubsystemInstance().getValueStreamEntryProcessor();
	}

	@Override
	public void initializeDataProvider(ExecutionContext context) throws Exception {
		String entityName = getName(context);
		RootEntity thing = ThingManager.getInstance().getEntityDirect(entityName);
		if (thing == null) {
			throw new Exception("NeoValueStreamEntryDataProvider Cannot Find A Thing Named [" + entityName + "]");
		}
		// Resolves the entity node from the thing's ID, then rebuilds the index maps from the
		// graph so that indexes created earlier are reused.
		_entityNode = NodeUtilities.getNodeFromID(thing.getID());
		initializeSourcePropertyIndexCollection();
	}

    @Override
    public ValueStreamEntry getEntryById(String id, ExecutionContext context) throws Exception {
        Node node = NodeUtilities.getNodeFromID(id);
        return getValueStreamEntry(node);
    }

    /**
     * Rebuilds an entry from a node. A missing source or name becomes an empty string and a
     * missing timestamp becomes 0, the epoch. The value property has no default and is decoded
     * from its stored bytes. A null node yields null.
     */
    private ValueStreamEntry getValueStreamEntry(Node node) throws Exception {
        if (node == null) {
            return null;
        }

        ValueStreamEntry streamEntry = new ValueStreamEntry();
        streamEntry.setID(String.valueOf(node.getId()));
        String source = (String) node.getProperty("source", "");
        streamEntry.setSource(source);
        String name = (String) node.getProperty("name", "");
        streamEntry.setName(name);
        streamEntry.setTimestamp(new DateTime((long) node.getProperty("timestamp", Long.valueOf(0))));
        IPrimitiveType<?, ?> value = (IPrimitiveType<?, ?>)BaseTypes.ReadPrimitiveFromByteArray((byte[])node.getProperty("value"));
        streamEntry.setValue(value);

        return streamEntry;
    }

    @Override
    public String addEntry(ValueStreamEntry entry, ExecutionContext context) throws Exception {
        acquireWriteSemaphore();

        try {
            // An entry that already has an ID counts as an update: its node is rewritten, but no
            // second index entry is added.
            boolean isUpdate = false;
            if (entry.getID() != null) {
                isUpdate = true;
            }

            // For a new entry this creates the node and assigns its ID, which is what the method
            // returns.
            Node entryNode = toStorageAsNode(entry);

            // Only new entries are indexed, with createNew true, so the source node and the index
            // are made the first time a source/name pair appears.
            if (!isUpdate)
            {
                //Index Update Code here
                getIndex(context, entry.getSource(), entry.getName(), true).insertEntry(entryNode);
            }
        } catch (Exception ex) {
            // The caught exception is replaced by one whose message names the entity; only the
            // original message text is carried over.
            String msg = "Unable to write stream entry in [" + getName(context) + "] " + ex.getMessage();
            throw new Exception(msg);
        } finally {
            // Released in finally so that a failed write does not block later writers.
            releaseWriteSemaphore();
        }

        return entry.getID();
    }

    private Node toStorageAsNode(ValueStreamEntry entity) throws Exception {
        // Looks up an existing node by ID. When none is found, a new node is created, typed as a
        // stream entry, and its ID is copied back into the entity before the source is checked.
        Node node = NodeUtilities.getNodeFromID(entity.getID());
        if (node == null) {
            node = neo.createNode();
            writeTypeToNeo(node, RelationshipTypes.BrilabexRelationshipTypes.ValueStreamEntry);
            entity.setID(NodeUtilities.getIDFromNode(node));
        }

        // The source must be non-empty because it selects the index; the name is written only when
        // it is non-null.
        if (StringUtilities.isNullOrEmpty(entity.getSource()))
            throw new Exception("Source cannot be empty");

        node.setProperty("source", entity.getSource());

        if (entity.getName() != null)
            node.setProperty("name", entity.getName());

        // Stored as epoch milliseconds and read back as a long in getValueStreamEntry and
        // loadValues.
        node.setProperty("timestamp", entity.getTimestamp().getMillis());

        node.setProperty("value", BaseTypes.WritePrimitiveToByteArray(entity.getValue()));

        return node;
    }

    @Override
    public void deleteEntry(ValueStreamEntry entity, ExecutionContext context) throws Exception {
        // Deletes only the node; callers such as rawDeleteStreamEntry remove its index entry
        // beforehand.
        Node entityNode = NodeUtilities.getNodeFromID(entity.getID());
        entityNode.delete();
    }


    @Override
	public ValueCollection loadValues(String id) throws Exception {
        // Returns the node's stored value and timestamp under the keys "value" and "timestamp"; a
        // missing timestamp becomes the epoch.
        final Node node = NodeUtilities.getNodeFromID(id);
        final IPrimitiveType<?, ?> value = (IPrimitiveType<?, ?>)BaseTypes.ReadPrimitiveFromByteArray((byte[])node.getProperty("value"));
        ValueCollection values = new ValueCollection();
        values.put("value", value);
        values.put("timestamp", new DatetimePrimitive(new DateTime((long) node.getProperty("timestamp", Long.valueOf(0)))));
        return values;
	}

    @Override
    public void reindex(ExecutionContext context) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public boolean idExists(String id, ExecutionContext context) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public String updateEntry(ValueStreamEntry entry, ExecutionContext context) throws Exception {
        throw new NotImplementedException();
    }

    @Override
	public List<ValueStreamEntry> getEntries(ExecutionContext context, int maxItems) throws Exception {
		throw new NotImplementedException();
	}
	
	@Override
	public void purgeEntries(ExecutionContext context) throws Exception
	{
		// deleteEntries logs its own errors, and its result is not passed on to the caller.
		deleteEntries(context);
	}
	

	/**
	 * Returns whether any source/name pair hit an error while its entries or its index were being
	 * deleted.
	 */
	private boolean deleteEntries(ExecutionContext context)
	{
		boolean hadFailure = false;
		//
		// Deleting stream entries is a multistep process.
		//
		try
		{
			int blockSize = PURGE_BLOCK_SIZE;

			Set<String> sources = getSources(context);
			
			for (String source : sources)
			{
				Set<String> names = getNamesForSource(context, source);

				for (String name : names)
				{
					// Each source/name pair runs in its own transactions with the caller's
					// transaction suspended; the caller's transaction is resumed in finally.
					Transaction currentTx = TransactionFunctions.suspendTransaction();
					Transaction tx = TransactionFunctions.beginTransaction();
					boolean success = false;
					int purgeCount = 0;

					TimeIndexer index = getIndex(context, source, name, false);

					try
					{
						//do this block by block until no more in block
						ArrayList<Node> matches;
						do
						{
							// Each round fetches up to blockSize entries from the start of the
							// index. Because the fetched entries are then deleted, the next round
							// gets the following block, and an empty block ends the loop.
							matches = getBlock(index, source, name, blockSize);
							//loop
							Iterator<Node> iEntry = matches.iterator();

							// iterate over each result
							while (iEntry.hasNext())
							{
								// remove index entry and delete direct:
								Node nStreamEntry = iEntry.next();
								// The index entry is removed before the node is deleted, so the
								// index is not left pointing at a deleted node.
								index.removeEntry(nStreamEntry);
								nStreamEntry.delete();
								++purgeCount;
								// The counter must exceed 5000, so a commit comes after every 5001
								// deletions. With 12000 entries, commits happen at 5001 and 10002,
								// and the last 1998 go in the commit after the loop.
								if (purgeCount > PURGE_BLOCK_SIZE)
								{
									tx.commit();
									tx = TransactionFunctions.beginTransaction();
									purgeCount = 0;
								}
							}
						}
						while (matches.size() > 0);

						// success is set only after the final commit. If that commit throws, the
						// catch marks a failure and the index is kept.
						tx.commit();
						success = true;
					}
					catch (Exception ePurgeSource)
					{
						hadFailure = true;
						LogUtilities.logInstanceExceptionDetails(getName(context), ValueStreamThing.class, ePurgeSource);
						// Rolls back only the deletions made since the last intermediate commit;
						// blocks already committed stay deleted.
						tx.rollback();
					}
					finally
					{
						LogUtilities.logInstanceInfo(getName(context), _logger, "Successfully deleted value stream entries for "
								+ getName(context) + " source " + source + " name " + name);
						TransactionFunctions.resumeTransaction(currentTx);
					}

					// Now delete the entire index
					if (success)
					{
						currentTx = TransactionFunctions.suspendTransaction();
						tx = TransactionFunctions.beginTransaction();

						try
						{
							index.delete();
							tx.commit();
						}
						catch (Exception ePurgeSource)
						{
							hadFailure = true;
							LogUtilities.logInstanceExceptionDetails(getName(context), ValueStreamThing.class, ePurgeSource);
							tx.rollback();
						}
						finally
						{
							LogUtilities.logInstanceInfo(getName(context), _logger, "Successfully deleted value stream index for "
									+ getName(context) + " source " + source + " name " + name);
							TransactionFunctions.resumeTransaction(currentTx);
						}
					}
				}
			}
		}

		catch (Exception eExecute)
		{
			LogUtilities.logInstanceExceptionDetails(getName(context), ValueStreamThing.class, eExecute);
			// An exception outside the per-pair handling ends the purge and returns the flag as it
			// stood at that point.
			return hadFailure;
		}
		finally
		{
			LogUtilities.logInstanceInfo(getName(context), _logger, "Successfully deleted value stream entries");
		}

		return hadFailure;
	}
	
	@Override
	public Set<String> getSources(ExecutionContext context) throws DataAccessException
	{
		// Returns a copy of the cached source names, so callers cannot change the cache through
		// it.
		HashSet<String> sourceList = new HashSet<String>();
		
		for (String source : _sourcePropertyIndexes.keySet())
		{
			sourceList.add(source);
		}

		return sourceList;
	}
	

	@Override
	public List<ValueStreamEntry> getEntriesBetween(
			ExecutionContext context,
			Long lStart, 
			Long lEnd, 
			String source, 
			String propertyName) throws Exception
	{
		// Null bounds are open-ended, and an unknown source/name pair yields no nodes.
		ArrayList<Node> nodes = getBetween(context, source, propertyName, lStart, lEnd, false);

		if (nodes != null && !nodes.isEmpty()) {

			List<ValueStreamEntry> entries = new ArrayList<ValueStreamEntry>();

			for (Node node : nodes) {
				entries.add(getValueStreamEntry(node));
			}

			return entries;

		} else {
			// The empty result is the immutable shared list, while a non-empty result is a new
			// ArrayList.
			return Collections.emptyList();
		}
	}
	
	@Override
	public Set<String> getNamesForSource(ExecutionContext context, String source) throws DataAccessException
	{
		HashSet<String> nameList = new HashSet<String>();
		
		// A source that is not cached yields an empty set.
		NamedNodeCollection propertyNames = _sourcePropertyIndexes.get(source);

		if (propertyNames != null)
		{
			for (String name : propertyNames.keySet())
			{
				nameList.add(name);
			}
		}
		
		return nameList;
	}
	
	@Override
	public List<ValueStreamEntry> queryEntries(
			ExecutionContext context,
			Timespan timespan,
	        BaseTypes baseType,
            String source,
            String propertyName,
			Query query, 
			Double maxItems, 
			boolean oldestFirst
			
	) throws Exception {

        IFilter filters = null;
        ISort sorters = null;

        // A missing timespan becomes a default Timespan; its effective start and end are passed
        // on, with null meaning unbounded.
        if (timespan == null) {
            timespan = new Timespan();
        }

        // The table mirrors entries as id/timestamp/value rows so that the query's filters and
        // sorters can be parsed against typed fields and the rows sorted.
        InfoTable streamEntries = new InfoTable();
        streamEntries.addField(new FieldDefinition("id", BaseTypes.STRING));
        streamEntries.addField(new FieldDefinition("timestamp", BaseTypes.DATETIME));
        streamEntries.addField(new FieldDefinition("value", baseType));

        if (query != null)
        {
            query.parseQuery(streamEntries);
            filters = query.getFilters();
            sorters = query.getSorters();
        }

        // Keeps each loaded entry by ID so that the rows, once sorted, can be mapped back to their
        // entries.
        Map<String, ValueStreamEntry> valueStreamEntries = new TreeMap<>();

        try {
            int nItemCount = 0;

            // maxItems is passed as an int; 0 lets queryBetweenForSource raise the limit to
            // 100000.
            ArrayList<Node> matches = queryBetweenForSource
            (
                context,
                timespan.getEffectiveStartTimeWithNull(),
                timespan.getEffectiveEndTimeWithNull(),
                oldestFirst,
                source,
                propertyName,
                filters,
                new Double(maxItems).intValue(),
                false
            );

            Iterator<Node> iEntry = matches.iterator();

            // iterate over each result
            while (iEntry.hasNext()) {
                try {
                    Node nStreamEntry = iEntry.next();
                    ValueStreamEntry streamEntry = getValueStreamEntry(nStreamEntry);
                    valueStreamEntries.put(streamEntry.getID(), streamEntry);

                    ValueCollection streamEntryValues = new ValueCollection();
                    streamEntryValues.put("id", new StringPrimitive(streamEntry.getID()));
                    streamEntryValues.put("timestamp", new DatetimePrimitive(streamEntry.getTimestamp()));
                    // The stored value is converted to the requested base type so it matches the
                    // table's value field.
                    streamEntryValues.put("value", BaseTypes.ConvertToPrimitive(streamEntry.getValue().getValue(), baseType));
                    streamEntries.addRow(streamEntryValues);

                    ++nItemCount;
                    // Stops after maxItems rows when maxItems is positive, so 10 yields at most 10
                    // rows; zero or a negative value never breaks here.
                    if (maxItems > 0 && nItemCount >= maxItems)
                        break;

                } catch (Exception eLoad) {
                    // An entry that fails to load is printed and skipped, so the result can hold
                    // fewer rows than the index matched.
                    System.out.println("Unable to load value stream entry: " + eLoad.getMessage());
                    eLoad.printStackTrace(System.out);
                }

            }

            matches = null;

        } catch (Exception ex) {
            String msg = "Unable to query value stream entry in [" + getName(context) + "] " + ex.getMessage();
            throw new Exception(msg);
        }

        // Without sorters, the rows keep the index order chosen by oldestFirst.
        if (sorters != null) {
            streamEntries.sortRows(sorters);
        }

        // rebuild the list in the sorted row order
        List<ValueStreamEntry> processedList = new ArrayList<>();
        for (ValueCollection valueCollection : streamEntries.getRows()) {
            processedList.add(valueStreamEntries.get(valueCollection.getValue("id").toString()));
        }

        return processedList;
    }

	@Override
	public void purgeBetween(
            ExecutionContext context,
            String source,
            String name,
            DateTime startDate,
            DateTime endDate
    ) throws Exception
	{
		Timespan timespan = new Timespan(startDate, endDate, "");

		Transaction tx = null;
		Transaction currentTx = null;
		//
		// Delete the matching nodes along with their index entries
		//
		try
		{
			acquireWriteSemaphore();

			// The caller's transaction is suspended so that the purge commits in its own
			// transactions; it is resumed in the outer finally.
			currentTx = TransactionFunctions.suspendTransaction();
			tx = TransactionFunctions.beginTransaction();
			// All matches are read before any deletion starts, with null bounds treated as
			// open-ended.
			ArrayList<Node> matches = getBetween(context, source, name, timespan.getEffectiveStartTimeWithNull(), timespan.getEffectiveEndTimeWithNull(), false);

			TimeIndexer index = getIndex(context, source, name, false);
			if (index != null)
			{
				int purgeCount = 0;

				try
				{
					Iterator<Node> iEntry = matches.iterator();

					while (iEntry.hasNext())
					{
						Node nStreamEntry = iEntry.next();
						// Each node is reloaded as an entry by its ID so that rawDeleteStreamEntry
						// can remove its index entry and then the node.
						ValueStreamEntry streamEntry = getEntryById(NodeUtilities.getIDFromNode(nStreamEntry), context);
						rawDeleteStreamEntry(index, streamEntry, context);
						++purgeCount;
						// Same chunking as deleteEntries: a commit after every 5001 deletions.
						if (purgeCount > PURGE_BLOCK_SIZE)
						{
							tx.commit();
							tx = TransactionFunctions.beginTransaction();
							purgeCount = 0;
						}
					}

					tx.commit();
				}

				catch (Exception ePurge)
				{
					LogUtilities.logInstanceExceptionDetails(getName(context), ValueStreamThing.class, ePurge);
					// The rollback covers only the current chunk; earlier chunks stay committed
					// and the exception is not rethrown.
					tx.rollback();
				}

				finally
				{
					LogUtilities.logInstanceInfo(getName(context), _logger, "Successfully purged value stream entries for "
							+ getName(context) + " source " + source);
				}
			}

		}
		catch (Exception ePurge)
		{
			LogUtilities.logInstanceExceptionDetails(getName(context), ValueStreamThing.class, ePurge);

			if (tx != null && tx.getStatus() == Status.STATUS_ACTIVE)
				tx.rollback();
		}
		finally
		{
			// A transaction still active here, such as the one begun when no index was found, is
			// committed before the write semaphore is released and the caller's transaction is
			// resumed.
			if (tx != null && tx.getStatus() == Status.STATUS_ACTIVE)
			{
				try
				{
					tx.commit();
				}
				catch (Exception e)
				{
					_logger.error("Failed to commit purge transaction", e);
				}
			}

			releaseWriteSemaphore();
			TransactionFunctions.resumeTransaction(currentTx);
		}
	}

	@Override
	public Double getStreamEntryCountBySourceAndName(
		ExecutionContext context,
		String source,
		String name
	) throws Exception
	{
		// Looks the index up without creating it; an unknown pair counts as 0.0.
		TimeIndexer index =  getIndex(context, source, name, false);
		if(index != null) {
			return new Double(index.getTotalEntryCount());
		}
		return 0.0;
	}

	private ArrayList<Node> getBetween(
            ExecutionContext context,
            String source,
            String name,
            Long startTimestampOrNull,
            Long endTimestampOrNull,
            boolean isFiltered
    ) throws Exception {
		ArrayList<Node> results = new ArrayList<Node>();
		TimeIndexer index = getIndex(context, source, name, false);
		if(index != null) {
			// Null bounds widen to the full long range, with the start at MIN_VALUE+1 rather than
			// MIN_VALUE.
			long start = startTimestampOrNull != null ? startTimestampOrNull.longValue() : Long.MIN_VALUE+1;
			long end = endTimestampOrNull != null ? endTimestampOrNull.longValue() : Long.MAX_VALUE;
			// Passes a limit argument of 0 and oldest-first order, with no source and no filters.
			results = index.queryNodes(this, start, end, null, null, null, null, 0, true, isFiltered);
		}
		return results;
	}
	
	private StreamEntryProcessor getValueStreamEntryProcessor() {
		return _entryProcessor;
	}

	private TimeIndexer getIndex(
        ExecutionContext context,
        String source,
        String property,
        boolean createNew
    ) throws Exception
	{
		// Stays null when the pair is unknown and createNew is false.
		TimeIndexer index = null;

		acquireIndexSemaphore();

		try
		{
			GraphDatabaseService neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
			NamedValueCollection parameters = new NamedValueCollection();
			parameters.put("source", source);
			parameters.put("name", property);

			// The first index for a new source creates a source node, links it from the entity
			// node by a Source relationship, and registers it with an empty name collection so
			// later lookups find it.
			Node sourceNode = _sourceIndexes.get(source);
			// create the source node, if this is the first time we've seen this source
			if(sourceNode == null && createNew) {
				sourceNode = neo.createNode();
				sourceNode.setProperty("source", source);
				_entityNode.createRelationshipTo(sourceNode, SourceIndexer.BrilabexSourceIndexTypes.Source);
				_sourceIndexes.put(source, sourceNode);
				_sourcePropertyIndexes.put(source, new NamedNodeCollection());
			}

			Node indexNode = null;
			// now create or get the index that matches the property for the given source
			NamedNodeCollection propertyNames = _sourcePropertyIndexes.get(source);
			if(propertyNames != null) {
				indexNode = propertyNames.get(property);
			}

			// index node already exists, lets just get a reference to it
			if(indexNode != null) {
				// The index name joins entity, source and property with underscores; for example,
				// entity E, source S and property p give "E_S_p".
				index = TimeIndexer.createIndex(indexNode, getName(context) + "_" + source + "_" + property);
			} else if (createNew)
			{
				// A new index node carries source and name and is linked from its source node by a
				// Name relationship, the same shape that initializeSourcePropertyIndexCollection
				// reads back.
				indexNode = neo.createNode();
				indexNode.setProperty("source", source);
				indexNode.setProperty("name", property);
				sourceNode.createRelationshipTo(indexNode, SourceIndexer.BrilabexSourceIndexTypes.Name);

				index = TimeIndexer.createIndex(indexNode, getName(context) + "_" + source + "_" + property);
				// Cached so that the next call for this pair reuses the node.
				propertyNames.put(property, indexNode);
			}

		}
		finally
		{
			// Released in finally so that a graph error does not leave the cache locked.
			releaseIndexSemaphore();
		}

		return index;
	}

	private void acquireIndexSemaphore() throws InterruptedException
	{
		_indexSemaphore.acquire();
	}

	private void releaseIndexSemaphore()
	{
		_indexSemaphore.release();
	}
	
	private void acquireWriteSemaphore() throws InterruptedException
	{
		_writeSemaphore.acquire();
	}

	private void releaseWriteSemaphore()
	{
		_writeSemaphore.release();
	}

	private void rawDeleteStreamEntry(TimeIndexer index, ValueStreamEntry streamEntry, ExecutionContext executionContext) throws Exception
	{
		// The index entry is removed before the node is deleted; an ID with no node throws.
		Node node = NodeUtilities.getNodeFromID(streamEntry.getID());
		if (node != null)
		{
			//delete from index:
			index.removeEntry(node);
            deleteEntry(streamEntry, executionContext);
        }
		else
		{
			throw new Exception("Invalid StreamEntry ID");
		}
	}
	
	private ArrayList<Node> queryBetweenForSource(
	        ExecutionContext context,
	        Long startTimestampOrNull,
            Long endTimestampOrNull,
            boolean oldestFirst,
            String source,
            String name,
            IFilter filters,
            int maxItems,
            boolean isFiltered
    ) throws Exception
	{
		TimeIndexer index = getIndex(context, source, name, false);
		if(index != null) {
			long start = startTimestampOrNull != null ? startTimestampOrNull.longValue() : Long.MIN_VALUE+1;
			long end = endTimestampOrNull != null ? endTimestampOrNull.longValue() : Long.MAX_VALUE;
			// A limit of 0 means no limit was given and becomes MAXIMUM_SEARCH_SIZE.
			if (maxItems == 0)
			{
				maxItems = MAXIMUM_SEARCH_SIZE;
			}
	
			// Unlike getBetween, this passes the source, the parsed filters, the limit and the
			// caller's oldestFirst choice.
			return index.queryNodes(this, start, end, source, null, null, filters, maxItems, oldestFirst, isFiltered);
		} else {
			return new ArrayList<Node>();
		}
	}
	
	private ArrayList<Node> getBlock(TimeIndexer index, String source, String name, int blockSize) throws Exception
	{
		ArrayList<Node> results = new ArrayList<Node>();
		if(index != null) {
			// Reads from the start of the full time range, oldest first and unfiltered, so
			// repeated calls during deletion return the next remaining block.
			results = index.queryNodes(this, Long.MIN_VALUE+1, Long.MAX_VALUE, null, null, null, null, blockSize, true, false);
		}
		return results;
	}

	@Override
	public void dispose(ExecutionContext context) throws Exception
	{
		// The index and source nodes are removed here only when deleteEntries reports no failure.
		if(!deleteEntries(context)) {
			try {
				for(NamedNodeCollection nameIndexes : _sourcePropertyIndexes.values()) {
					for(Node indexNode : nameIndexes.values()) {
						// Incoming relationships are deleted first because Neo4j refuses to delete
						// a node that still has relationships. Index nodes go before source nodes
						// for the same reason, since each source node holds the Name relationships
						// to its index nodes.
						Relationship relName = indexNode.getSingleRelationship(SourceIndexer.BrilabexSourceIndexTypes.Name, Direction.INCOMING);
						if(relName != null) {
							relName.delete();
						}

						indexNode.delete();
					}
				}

				for (Node sourceNode : _sourceIndexes.values()) {
					Relationship relSource = sourceNode.getSingleRelationship(SourceIndexer.BrilabexSourceIndexTypes.Source, Direction.INCOMING);
					if(relSource != null) {
						relSource.delete();
					}
					sourceNode.delete();
				}
			}catch (Exception eDelete) {
				LogUtilities.logInstanceError(getName(context), _logger, "Unable to delete source index ", eDelete);
			}
		}
	}

	private void initializeSourcePropertyIndexCollection()
	{
		// Fresh maps are built so that a repeated initialization drops stale entries.
		_sourcePropertyIndexes = new SourcePropertyCollection();
		_sourceIndexes = new NamedNodeCollection();

		Iterable<Relationship> sources = _entityNode.getRelationships(SourceIndexer.BrilabexSourceIndexTypes.Source, Direction.OUTGOING);
		for(Relationship source : sources) {
			Node sourceNode = source.getEndNode();
			// The source property is read without a default, so every Source child is expected to
			// carry one.
			String sourceName = (String) sourceNode.getProperty("source");

			// register the source node in our list of source index nodes
			_sourceIndexes.put(sourceName, sourceNode);

			// then we need to look for its associated properties and make a collection:
			NamedNodeCollection _nameIndexes = new NamedNodeCollection();
			_sourcePropertyIndexes.put(sourceName, _nameIndexes);
			Iterable<Relationship> propertyIndexes = sourceNode.getRelationships(SourceIndexer.BrilabexSourceIndexTypes.Name, Direction.OUTGOING);
			for(Relationship propertyIndex : propertyIndexes) {
				Node propertyIndexNode = propertyIndex.getEndNode();
				String propertyName = (String) propertyIndexNode.getProperty("name");
				_nameIndexes.put(propertyName, propertyIndexNode);
			}
		}
	}

	private String getName(ExecutionContext context) {
		return context.getEntityName();
	}

	@Override
	public void addEntryAsync(ValueStreamEntry entry, ExecutionContext context) throws Exception
	{
		// The entry is queued under the entity name and written later by the processor, so this
		// returns before the entry is stored.
		getValueStreamEntryProcessor().queueStreamEntry(new StreamEntryMessage<ValueStreamEntry>(context.getEntityName(), entry));
	}

	@Override
	public void deleteEntryAsync(ValueStreamEntry entry, ExecutionContext context) throws Exception
	{
		// queue the entry flagged for deletion
		getValueStreamEntryProcessor().queueStreamEntry(new StreamEntryMessage<ValueStreamEntry>(context.getEntityName(), entry, true));
	}
	
}

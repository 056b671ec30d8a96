/*
 * Stores data table entries as Neo4j nodes and keeps several Lucene-backed node indexes in step
 * with them. These are a case-sensitive key index holding each entry's primary key, a fulltext
 * content index used when the data shape has text content, and the custom indexes supplied by the
 * execution context. Add, update, delete and purge write or remove the node and add it to or
 * remove it from those indexes. Queries pick the index whose fields best cover the passed values,
 * filter the matching nodes by tags, source and query filters into an InfoTable for sorting and
 * trimming, and map the surviving rows back to entries by key. The key and content indexes are
 * created on first use and cached, so they keep the name taken from the first context that asks
 * for them.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.neo4j.utils.IndexUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.provider.IDataTableDataProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.joda.time.DateTime;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;
import org.neo4j.index.lucene.QueryContext;
import org.slf4j.Logger;

/**
 * Raw types appear where an untyped collaboration entry provider is created for loading search
 * hits.
 */
@SuppressWarnings("rawtypes")
public class NeoDataTableEntryDataProvider
    extends NeoDataEntryDataProvider<DataTableEntry>
    implements IDataTableDataProvider
{
	// Keep track of the indexes used by this factory
	private Index<Node> _contentIndex;
	/**
	 * Exact-match index from each entry's primary key string to its node; null until getKeyIndex
	 * first runs.
	 */
	private Index<Node> _keyIndex;

 	/**
 	 * Used only to warn when a row sort fails and rows are returned unsorted.
 	 */
 	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(NeoDataTableEntryDataProvider.class);

    ///////////////////////////////////////////////////////////////////////////
    /// Constructor
    ///////////////////////////////////////////////////////////////////////////

    public NeoDataTableEntryDataProvider()
        throws DataAccessException
    {
    	// An empty data source name is handed on to the two-argument constructor.
    	this("");
    }

    public NeoDataTableEntryDataProvider(String dataSourceName)
        throws DataAccessException
    {
    	super(dataSourceName);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    /// IDataEntryProvider Overrides
    ///////////////////////////////////////////////////////////////////////////
        
	@Override
	public void initializeDataProvider(ExecutionContext context) throws Exception 
	{
		super.initializeDataProvider(context);
		// Runs after the base initialization, taking the field order from the context.
		setFields(context.getOrderedFields());
	}
	
	@Override
	public DataTableEntry getEntryById(String id, ExecutionContext context) throws Exception {
		// The node is resolved straight from its ID, so no index is consulted.
		Node node = NodeUtilities.getNodeFromID(id);
		return getDataTableEntry(node);
	}
	
	@Override
	public void reindex(ExecutionContext context) throws Exception 
	{
		try
		{
			// The key index is the list of all entries here, so matching everything in it visits
			// every stored entry once.
			IndexHits<Node> matches = getKeyIndex(context).query(new MatchAllDocsQuery());
			for (Node nEntry : matches) {
				// The entry is loaded so its values can regenerate the key for each custom index;
				// every old custom-index key is removed first, so stale keys from changed index
				// definitions do not survive the re-add.
				DataTableEntry dataTableEntry = getDataTableEntry(nEntry);
				
				// Remove all custom indexes
				for (DataTableIndex customIndex : getDataTableIndexes(context).values())
					customIndex.getIndex().remove(nEntry);
				
				// Re-add the new custom indexes
				for (DataTableIndex index : getDataTableIndexes(context).values())
					index.getIndex().add(nEntry, "key", index.generateKey(dataTableEntry.getValues()));
			}
			// The wrapping exception below carries only the message of the original failure.
			matches.close();
		}
		catch (Exception ex)
		{
			throw new Exception("Unable to query entries: " + ex.getMessage());
		}
	}
	
	@Override
	public void purgeEntries(ExecutionContext context) throws Exception
	{
		try
		{
			// Nodes are collected and the hits closed before any removal, so the key index is not
			// changed while its results are still being read.
			ArrayList<Node> nodesToDelete = new ArrayList<Node>();
			IndexHits<Node> matches = getKeyIndex(context).query(new MatchAllDocsQuery());
			for (Node nEntry : matches) 
				nodesToDelete.add(nEntry);
			matches.close();
			
			Index<Node> fulltextIndexService = getContentIndex(context);
			
			for (Node nEntry : nodesToDelete) {
				// The key index and the custom indexes are always cleared, and the content index
				// only when the data shape has text content, which is the same condition under
				// which addEntry writes to it.
				IndexUtilities.removeNodeFromIndex(nEntry, getKeyIndex(context));
				if (context.getDataShape().hasTextContent())
					IndexUtilities.removeNodeFromIndex(nEntry, fulltextIndexService);
				
				// Remove from custom indexes
				for (DataTableIndex index : getDataTableIndexes(context).values())
					IndexUtilities.removeNodeFromIndex(nEntry, index.getIndex());
				
				// The entry is read after index removal; its properties are still on the node, and
				// deleteEntryFromNeo needs its ID.
				DataTableEntry entry = getDataTableEntry(nEntry);
				deleteEntryFromNeo(entry);
			}
		}
		catch (Exception ex)
		{
			throw new Exception("Unable to purge entries: " + ex.getMessage());
		}
	}
    
    ///////////////////////////////////////////////////////////////////////////
    /// Helper Methods
    ///////////////////////////////////////////////////////////////////////////

	private DataTableIndexCollection getDataTableIndexes(ExecutionContext context) 
	{
		// Custom indexes belong to the context and are fetched on every call, unlike the key and
		// content indexes cached in fields.
		return context.getCustomIndexes();
	}
    
    private Index<Node> getKeyIndex(ExecutionContext context)
    {
    	// Created once from the context's name; later calls return the cached index whatever
    	// context they pass.
    	if (_keyIndex == null)
    		_keyIndex = IndexUtilities.createCaseSensitiveIndex(RelationshipTypes.BrilabexRelationshipTypes.DataTable, getName(context), "Keys");
    	return _keyIndex;
    }
    
    private Index<Node> getContentIndex(ExecutionContext context) 
    {
    	if (_contentIndex == null)
    		_contentIndex = IndexUtilities.createFulltextIndex(RelationshipTypes.BrilabexRelationshipTypes.DataTable, getName(context), "Content");
    	return _contentIndex;
    }
 
    private Node getKeyNode(ExecutionContext context, String key)
    {
    	Node nEntry = null;
        try
        {
            // Exact lookup on the key field; getSingle returns null for no hit and fails for more
            // than one. Any failure is swallowed, so callers see a failed lookup the same as a
            // missing key.
            IndexHits<Node> matches = getKeyIndex(context).get("key", key);
            nEntry = matches.getSingle();
            matches.close();
        }
        catch (Exception ex) { }
        return nEntry;
    }
    
    private QueryContext keySort(QueryContext query, boolean reversed) 
    {
    	// Sorts hits by the key field as a string, ascending unless reversed is true.
    	return query.sort(new Sort(new SortField("key", SortField.STRING, reversed)));
    }
    
    /**
     * Builds an InfoTable from the data shape so filters and sorters can resolve field names. In
     * the simple case Lucene itself sorts by key and caps the hits; otherwise all hits are
     * fetched, tested one by one against tags, source and filters, sorted by the table, and
     * trimmed with topN. Example: with no tags, source, filters or sorters and maxItems 10.0, the
     * index returns the first 10 hits in ascending key order and topN(10) leaves them unchanged.
     */
    private List<DataTableEntry> rawQueryEntries(Index<Node> index, String matchExpression, TagCollection tagsToCompare, String source, 
    	IFilter filters, ISort sorters, Double maxItems, ExecutionContext context)
        throws Exception
    {
    	InfoTable dataTableEntries = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry);
        for (FieldDefinition fieldDefinition : context.getDataShape().getFields().values())
            dataTableEntries.addField(fieldDefinition);

        if(filters != null) {
            // Filters must be bound to the table's data shape before evaluateFilter is called on
            // row values.
            filters.resolveFields(dataTableEntries.getDataShape());
        }
        
        //We can use the Lucene Sort if we don't have to resort the data afterwards. 
        boolean isSimpleQuery = CollectionUtilities.isEmpty(tagsToCompare) && StringUtilities.isNullOrEmpty(source) && filters == null && sorters == null;	
    	
        // Maps each entry key to its loaded entry so the sorted, trimmed rows can be turned back
        // into entries; a repeated key keeps the last entry read.
        Map<String, DataTableEntry> dataTableEntriesMap = new HashMap<>();
        
    	try
        {
           IndexHits<Node> matches = null;
           Object matchQuery;
           
           // Only the literal star matches every document; any other expression is an exact term
           // on the key field, and a null expression fails here.
           if(matchExpression.equals("*")) {
        	   matchQuery = new MatchAllDocsQuery();
           } else {
        	   matchQuery = new TermQuery(new Term("key", matchExpression));
           }   

           if(isSimpleQuery) {
        	   // The limit is truncated to an int, so 2.7 becomes 2, and Lucene returns at most
        	   // that many hits already sorted by key.
        	   matches = index.query(keySort((new QueryContext(matchQuery)).top((int) maxItems.doubleValue()) ,false));
           } else {
        	   matches = ((Index<Node>) index).query(matchQuery); 
           }
            
    		
            for (Node nEntry : matches) 
            {
            	DataTableEntry dataTableEntry = getDataTableEntry(nEntry);
            	// Every hit is mapped, including those rejected below; only keys that reach the
            	// table are ever looked up.
            	dataTableEntriesMap.put(dataTableEntry.getKey(), dataTableEntry);

                if (dataTableEntry.getTags().matches(tagsToCompare))
                {
                    ValueCollection values = dataTableEntry.toValueCollection();
                    
                    // The source check applies only when a non-empty source is given, and it
                    // compares exactly.
                    if (StringUtilities.isNonEmpty(source) && !dataTableEntry.getSource().equals(source))
                        continue;
                    
                    if (filters != null) 
                    {
                        if (filters.evaluateFilter(values)) 
                        {
                            dataTableEntries.addRow(values);
                        }
                    }
                    else 
                    {
                        dataTableEntries.addRow(values);
                    }
                }
            }
            matches.close();
        }
        catch (Exception ex)
        {
            throw new Exception("Unable to query entries: " + ex.getMessage());
        }
        
        
        // Rows are sorted only when sorters are given, and then trimmed to maxItems either way.
        if(sorters != null) {
        	try {
        		dataTableEntries.sortRows(sorters);	        		
        	} catch (Exception err) {
        		_logger.warn("Failed to sort data based on primary key. Primary key values and primary key definitions may be out of synch. Returning data unsorted.");
        	}
        }
	        
        // The limit is applied whether or not a sort ran; without sorters the rows keep index hit
        // order.
        dataTableEntries.topN((int) maxItems.doubleValue());
        
        List<DataTableEntry> result = new ArrayList<>();
        for (ValueCollection row : dataTableEntries.getRows()) {
        	// Each row's key column selects the entry loaded for it, so the table's rows must
        	// carry the entry key under the key field.
        	result.add(dataTableEntriesMap.get(row.getValue("key").toString()));
        }
        
        return result;
    }
    
    /**
     * Rebuilds an entry from a node: the ID comes from the Neo node ID, the base class reads the
     * shared entry properties, and the key comes from the node's key property.
     */
    private DataTableEntry getDataTableEntry(Node node)
            throws Exception
    {
    	DataTableEntry dataTableEntry = new DataTableEntry();
    	dataTableEntry.setID(String.valueOf(node.getId()));
    	readDataEntryFromNeo(node, dataTableEntry);
    	dataTableEntry.setKey((String) node.getProperty("key"));
    	return dataTableEntry;
    }
     
    ///////////////////////////////////////////////////////////////////////////
    /// Add/Update/Delete Overrides
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public String addEntry(DataTableEntry entry, ExecutionContext context) throws Exception
    {
    	// Order matters: the key is derived and checked for uniqueness before any node is written,
    	// and the indexes are written only after the node exists.
    	String id = null;
    	
    	// Create a Key if one hasn't been set already (will throw an exception if the values don't provide a valid primary)
    	try
    	{
    		// A missing or invalid primary key surfaces as an InvalidRequestException, whatever
    		// the underlying failure was.
    		entry.createKeyFromValues(context.getDataShape());
    	}
    	catch (Exception e) 
		{ 
    		throw new InvalidRequestException("A Primary Key is required to perform an add", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
    	}
    	
    	// Ensure that the entry key doesn't already exist
    	if (keyExists(context, entry.getKey()))
    		throw new Exception("An Entry With This Key Already Exists");
    	
    	try
        {
    		// addEntryToNeo stores the new node's ID on the entry, which the next line uses to
    		// fetch the node.
    		id = addEntryToNeo(entry);
    		Node node = NodeUtilities.getNodeFromID(entry.getID());
	    	// This is the entry that later getKeyNode, keyExists and updateEntry lookups find.
	    	getKeyIndex(context).add(node, "key", entry.getKey());
	    	
	    	// Add to the custom indexes
	    	for (DataTableIndex index : getDataTableIndexes(context).values())
				index.getIndex().add(node, "key", index.generateKey(entry.getValues()));
	    	
	    	// Add fulltext index entries for all string fields if any exist
	    	if (context.getDataShape().hasTextContent())
	    		IndexUtilities.writeDataIndex(getContentIndex(context), false, node, entry.getValues(), context.getDataShape());
        }
        catch (Exception ex)
        {
            throw new Exception("Unable to add table entry: " + ex.getMessage());
        }
    	
        return id;
    }
    /**
     * Reuses the node when the entity's ID resolves to one and otherwise creates a typed node;
     * updateEntry relies on the reuse by setting the existing node's ID first.
     */
    private String addEntryToNeo(DataTableEntry entity)
            throws Exception
    {
        // Obtain (or create) the node for the entry
    	Node node = NodeUtilities.getNodeFromID(entity.getID());
        if (node == null)
        {
        	// The created node is typed as a data table entry, which searchEntries and the
        	// fulltext search later check for.
        	node = neo.createNode();
            writeTypeToNeo(node, RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry);
            entity.setID(NodeUtilities.getIDFromNode(node));
        }

        // Set common entry properties
        writeDataEntryToNeo(node, entity);
        node.setProperty("key", entity.getKey());
        // The name property holds the same string as the key.
        node.setProperty("name", entity.getKey());
        return entity.getID();
    }
    
    /**
     * Finds the stored node by key, not by any ID the caller sent, and overwrites it in place. The
     * key index is left alone because the key is unchanged; the custom and content indexes are
     * cleared and rebuilt from the new values.
     */
    @Override
    public String updateEntry(DataTableEntry entry, ExecutionContext context) throws Exception
    {
    	// Create a Key if one hasn't been set already (will throw an exception if the values don't provide a valid primary)
    	try
    	{
    		entry.createKeyFromValues(context.getDataShape());
    	}
    	catch (Exception e) 
		{ 
    		// Same mapping as in addEntry, so key-derivation failures report the same status code.
    		throw new InvalidRequestException("A Primary Key is required to perform an Update", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
    	}
    	
    	// Make sure the node exists
    	Node oldNode = getKeyNode(context, entry.getKey());
    	// A missing node, or any failed key lookup, is reported as an unknown key.
    	if (oldNode == null)
    		throw new InvalidRequestException("No Entry With This Key Exists", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
    	
        try
        {
	        // Set the ID on the entry to the original node so that it will update properly
	        entry.setID(NodeUtilities.getIDFromNode(oldNode));
	        
	        // Update the Neo properties
	    	addEntryToNeo(entry);
	    	
	    	// Remove the old fulltext index entries for this node and recreate if needed
	     	if (context.getDataShape().hasTextContent())
	    		IndexUtilities.removeNodeFromIndex(oldNode, getContentIndex(context));
	     	
	     	// Remove custom indexes
			for (DataTableIndex index : getDataTableIndexes(context).values())
				IndexUtilities.removeNodeFromIndex(oldNode, index.getIndex());
	        
			// Re add the new custom indexes
			for (DataTableIndex index : getDataTableIndexes(context).values())
				index.getIndex().add(oldNode, "key", index.generateKey(entry.getValues()));

	    	// Written after the removal above so that only the new values' text stays indexed for
	    	// this node.
	    	if (context.getDataShape().hasTextContent())
	    		IndexUtilities.writeDataIndex(getContentIndex(context), false, oldNode, entry.getValues(), context.getDataShape());
        }
        catch (Exception ex)
        {
            throw new Exception("Unable to update table entry: " + ex.getMessage());
        }
        // This is the existing node's ID, because it was copied onto the entry before the write.
        return entry.getID();
    }

	/**
	 * Looks the node up by key and removes it from every index before deleting it, so no index
	 * keeps a reference to a deleted node.
	 */
	@Override
    public void deleteEntry(DataTableEntry entity, ExecutionContext context) throws Exception
    {
    	Node node = getKeyNode(context, entity.getKey());
    	
    	// Make sure the node exists
    	if (node == null)
    		throw new InvalidRequestException("No Entry With This Key Exists", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
    	
    	try
        {
    		// Clear out indexes
	    	IndexUtilities.removeNodeFromIndex(node, getKeyIndex(context));	    
	    	if (context.getDataShape().hasTextContent())
	    		IndexUtilities.removeNodeFromIndex(node, getContentIndex(context));
	    	
	    	// Remove custom indexes
			for (DataTableIndex index : getDataTableIndexes(context).values())
				IndexUtilities.removeNodeFromIndex(node, index.getIndex());
	    	
	    	// Delete values
	        IndexUtilities.removeDataTagIndex(node);
	        // Data tag index entries are cleared first; node.delete is the last step.
	        node.delete();
        }
        catch (Exception ex)
        {
            throw new Exception("Unable to delete table entry: " + ex.getMessage());
        }
    }
    /**
     * Deletes by entity ID rather than key and removes data tags first; purgeEntries calls it
     * after it has already cleared the indexes.
     */
    private void deleteEntryFromNeo(DataTableEntry entity)
        throws Exception
    {
        // Obtain the node to delete
        Node entityNode = NodeUtilities.getNodeFromID(entity.getID());

        // Delete the data tags 
        deleteDataTagsFromNeo(entityNode);

        // Delete the entity vertex
        entityNode.delete();
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Table Provider Implementation
    ///////////////////////////////////////////////////////////////////////////


    @Override
    public List<DataTableEntry> queryEntries(ExecutionContext context, ValueCollection values, TagCollection tagsToCompare, 
        String source, Query query, Double maxItems) throws Exception
    {
    	// Builds an InfoTable only so the query's filters and sorters parse against the data shape
    	// fields, then picks an index and a match expression and hands everything to
    	// rawQueryEntries.
    	IFilter filters = null;
    	ISort sorters = null;
    	
    	// The same table-building steps are repeated in rawQueryEntries, where the filters are
    	// resolved again.
    	InfoTable dataTableEntries = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry);
        for (FieldDefinition fieldDefinition : context.getDataShape().getFields().values())
            dataTableEntries.addField(fieldDefinition);
        
        if(query != null) {
            query.parseQuery(dataTableEntries);
            
            filters = query.getFilters();
            sorters = query.getSorters();
        }

    	// Default to the key index to query all entries
    	String matchExpression = "*";
    	// With null values the query stays on the full key index, which makes getEntries a simple,
    	// Lucene-sorted query.
    	Index<Node> index = getKeyIndex(context);
    	
    	// Check to see if the passed values match one of the indexes
    	if (values != null)
    	{
    		// Find the index that encompasses the most fields
    		int bestMatch = 0;
    		DataTableIndex bestIndex = null;
    		for (DataTableIndex dtIndex : getDataTableIndexes(context).values())
    		{
    			// Example: with custom index weights 0, 2 and 2, the first index with weight 2
    			// wins, because a later tie is not strictly greater; if every weight is 0, no
    			// custom index is used.
    			int matchWeight = dtIndex.getMatchWeight(values);
    			if (matchWeight > 0 && matchWeight > bestMatch)
    			{
    				// New best match found, save the index
    				bestIndex = dtIndex;
    				bestMatch = matchWeight;
    			}
    		}
    		// Collects per-field checks for passed values the chosen index does not cover; they
    		// are ANDed later.
    		AndFilterCollection fieldFilters = new AndFilterCollection();
    		
    		// If there was a match, use it to limit the resultset
    		if (bestIndex != null)
    		{
    			index = bestIndex.getIndex();
    			// The chosen index is matched exactly on the key built from the passed values.
    			matchExpression = bestIndex.generateKey(values);
    			
    			// Add any other fields that are not covered by the index to the filter
                for(FieldDefinition field : context.getDataShape().getFields().values()) {
                    if(  !bestIndex.getFields().containsKey(field.getName()) &&
                    	values.containsKey(field.getName())) {
                        // Each uncovered passed field becomes a RangeFilter built from its value
                        // converted to the field's base type.
                        fieldFilters.addFilter( 
                            new RangeFilter(
                                field.getName(), 
                                0, 
                                BaseTypes.ConvertToPrimitive(((IPrimitiveType)values.get(field.getName())).getValue(), field.getBaseType()).getValue()
                            )
                        );                                
    				}
                }    				
    		}
    		else 
    		{
    			// If not, try to match as much of the primary keys for the entry
	    		try
	    		{
	    			// If the passed values cannot form a full primary key, generateKey throws, the
	    			// failure is dropped, and the match falls back to every entry in the key
	    			// index.
	    			matchExpression = DataTableEntry.generateKey(values, context.getDataShape());
	    			
	    		}
	    		catch (Exception eMissingFields) { }
	    			
	    		// But for any fields that were passed and aren't primary keys, add to the field filter
	    		for (FieldDefinition field : context.getDataShape().getFields().values())
	    			if (values.containsKey(field.getName()))
	    				fieldFilters.addFilter( new RangeFilter(field.getName(),0, BaseTypes.ConvertToPrimitive(((IPrimitiveType)values.get(field.getName())).getValue(), field.getBaseType()).getValue() ) );
    			
    		}
    		
    		// If there are any field filters set to go, parse/add them to the filter collection
    		if (fieldFilters.getFilterCount() > 0)
    		{           
                 // Query filters and field filters are combined under one AND, so a row must pass
                 // both.
                 if(filters != null) {
                     AndFilterCollection compositeFilters = new AndFilterCollection();
                    compositeFilters.addFilter(fieldFilters);
                     compositeFilters.addFilter(filters);
                     filters = compositeFilters;
                 } else {
                     filters = fieldFilters;
                 }
    		}  		
    	}
    	
        // maxItems is unboxed in rawQueryEntries, so it must not be null.
        return rawQueryEntries(index, matchExpression, tagsToCompare, source, filters, sorters, maxItems, context);
    }
    
    @Override
    public List<DataTableEntry> searchEntries(ExecutionContext context, TagCollection tagsToCompare, 
    	String source, Query query, String searchExpression, Double maxItems) throws Exception
    {
    	// A null, empty or wildcard expression turns the call into a plain query with no value
    	// matching.
    	if (StringUtilities.isNullOrEmptyOrWildcard(searchExpression))
    		return queryEntries(context, null, tagsToCompare, source, query, maxItems);

    	IFilter filters = null;
    	ISort sorters = null;	
    	
        InfoTable dataTableEntries = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry);
        for (FieldDefinition fieldDefinition : context.getDataShape().getFields().values())
            dataTableEntries.addField(fieldDefinition);       
        
        if(query != null) {
            query.parseQuery(dataTableEntries);
            
            filters = query.getFilters();
            sorters = query.getSorters();
        }
        
    	// Keyed by entry key so that sorted rows can be mapped back to entries, as in
    	// rawQueryEntries.
    	Map<String, DataTableEntry> dataTableEntriesMap = new HashMap<>();
    	
		try
		{
			Index<Node> fulltextIndexService = getContentIndex(context);
			
			HashSet<Node> resultNodes = new HashSet<Node>();
			IndexHits<Node> nodes;
			if (searchExpression.equals("*"))
				nodes = fulltextIndexService.query(new MatchAllDocsQuery());
			else
				nodes = fulltextIndexService.query("content", searchExpression);
				
			for (Node entryNode : nodes)
			{
				// Only hits that are data table entry nodes are considered; other node types are
				// skipped.
				RelationshipTypes.BrilabexRelationshipTypes entryType = NodeUtilities.getNodeType(entryNode);
				// Make sure the parent is the right data table
				if (entryType == RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry)
				{
					Node parentNode = NodeUtilities.getParentNode(entryNode, RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry);
					// Keeps only entries whose parent node is the entity named by the context.
					if (parentNode.getId() == NodeUtilities.getLongFromID(context.getEntityId()).longValue())
					{
						// Make sure the entry is not already in the result list (descendents can be added multiple times without the check)
						if (!resultNodes.contains(entryNode))
						{
							// Without this set, a node hit more than once would add duplicate
							// rows.
							resultNodes.add(entryNode);
							
							DataTableEntry dataTableEntry = getDataTableEntry(entryNode);
							dataTableEntriesMap.put(dataTableEntry.getKey(), dataTableEntry);
							                   
							// Tags and Sources always apply
			            	if (StringUtilities.isNonEmpty(source) && !dataTableEntry.getSource().equals(source))
			                    continue;
			
			                if (!dataTableEntry.getTags().matches(tagsToCompare))
			                	continue;
			                
			                ValueCollection values = dataTableEntry.toValueCollection();
			                
			            	
			            	if(filters != null) {
			                    if (filters.evaluateFilter(values))
			                    {
			                        dataTableEntries.addRow( values );
			                    }
			            	}
			            	else 
			            	{
			                    dataTableEntries.addRow( values );
			            	}
						}
					}
				}
			}
			nodes.close();
		}
		catch (Exception ex)
		{
			throw new Exception("Unable to search entries: " + ex.getMessage());
		}
		
		//Sort the results
		if(sorters != null) {
        	try {
            	dataTableEntries.sortRows(sorters);	        		 				
        	} catch (Exception err) {
        		_logger.warn("Failed to sort data based on primary key. Primary key values and primary key definitions may be out of synch. Returning data unsorted.");
        	}       	
		} else {
			// With no sorters, rows are sorted by the data shape's primary key fields in field
			// iteration order, each through a GenericSorter with the flag true.
			SortCollection defaultSort = new SortCollection();
            for(FieldDefinition field : context.getDataShape().getFields().values()) {
			    if(field.isPrimaryKey()) {
			    	defaultSort.addSort( new GenericSorter(field.getName(), true) );
			    }
            }
            // The default sorters must be bound to the data shape before sortRows uses them.
            defaultSort.resolveFields(context.getDataShape());
            try {
            	dataTableEntries.sortRows(defaultSort);	        		 				
        	} catch (Exception err) {
        		_logger.warn("Failed to sort data based on primary key. Primary key values and primary key definitions may be out of synch. Returning data unsorted.");
        	}   
		}
		
		//Apply the limits
		dataTableEntries.topN((int) maxItems.doubleValue());
        
		//Convert to a list
		List<DataTableEntry> result = new ArrayList<DataTableEntry>();
        // The rows are already sorted and limited, so the result keeps that order.
        for (ValueCollection row : dataTableEntries.getRows()) {
        	result.add(dataTableEntriesMap.get(row.getValue("key").toString()));
        }              
        
		return result;
    }
    
    /**
     * Uses the same index selection as queryEntries, without tags, source or query, and with a
     * fixed limit of 500. Because filters is never null, this is never a simple query, so the 500
     * limit is applied by rawQueryEntries after the match.
     */
    @Override
    public List<DataTableEntry> findEntries(ExecutionContext context, ValueCollection values)
        throws Exception
    {
    	// Default to the key index to query all entries
    	String matchExpression = "*";
    	// The index choice below mirrors queryEntries, but values must not be null here because
    	// getMatchWeight and containsKey are called on them.
    	Index<Node> index = getKeyIndex(context);
    	
		// Find the index that encompasses the most fields
		int bestMatch = 0;
		DataTableIndex bestIndex = null;
		for (DataTableIndex dtIndex : getDataTableIndexes(context).values())
		{
			int matchWeight = dtIndex.getMatchWeight(values);
			// Ties keep the earlier index, and a weight of 0 never selects one.
			if (matchWeight > 0 && matchWeight > bestMatch)
			{
				// New best match found, save the index
				bestIndex = dtIndex;
				bestMatch = matchWeight;
			}
		}
		
		// Used directly as the filter argument; passed fields the chosen match does not cover are
		// added to it.
		AndFilterCollection filters = new AndFilterCollection();
		
		// If there was a match, use it to limit the resultset
		if (bestIndex != null)
		{
			index = bestIndex.getIndex();
			matchExpression = bestIndex.generateKey(values);
			
			// Add any other fields that are not covered by the index to the filter
            for(FieldDefinition field : context.getDataShape().getFields().values()) {
                if(  !bestIndex.getFields().containsKey(field.getName()) &&
                	values.containsKey(field.getName())) {
                    filters.addFilter( 
                        new RangeFilter(
                            field.getName(), 
                            0, 
                            BaseTypes.ConvertToPrimitive(((IPrimitiveType)values.get(field.getName())).getValue(), field.getBaseType()).getValue()
                        )
                    );                                
				}
            }            
		}
		else 
		{
			// If not, try to match as much of the primary keys for the entry
    		try
    		{
    			// When the values cannot form a full primary key, the failure is dropped and the
    			// match stays on every entry.
    			matchExpression = DataTableEntry.generateKey(values, context.getDataShape());
    			
    		}
    		catch (Exception eMissingFields) { }
    			
            // But for any fields that were passed and aren't primary keys, add to the field filter
            for(FieldDefinition field : context.getDataShape().getFields().values()) {
            	// Every passed field becomes a filter, including primary key fields already used
            	// in the match expression.
            	if(values.containsKey(field.getName())) {
	                filters.addFilter(new RangeFilter(
	                    field.getName(), 
	                    0, 
	                    BaseTypes.ConvertToPrimitive(((IPrimitiveType)values.get(field.getName())).getValue(), field.getBaseType()).getValue()
	                ));
            	}
            }
		}
		// Sorters are null, so the rows come back in index-match order, trimmed to 500.
		return rawQueryEntries(index, matchExpression, null, null, filters, null, 500D, context);
    }
    
    @Override
    public List<String> getEverything(ExecutionContext context)
        throws Exception
    {
    	ArrayList<String> results = new ArrayList<String>();
        try
        {
            // Returns the Neo node ID of every entry in the key index as a decimal string, in
            // index hit order.
            IndexHits<Node> matches = getKeyIndex(context).query(new MatchAllDocsQuery());
            for (Node nEntry : matches) 
                results.add(Long.toString(nEntry.getId()));

            matches.close();
        }
        catch (Exception ex)
        {
            throw new Exception("Unable to query entries: " + ex.getMessage());
        }
        return results;
    }
    
    @Override
    public boolean keyExists(ExecutionContext context, String key)
        throws Exception
    {
    	// Because getKeyNode swallows errors, a failed lookup also reads as a missing key.
    	Node node = getKeyNode(context, key);
    	return node != null;
    }
    
    @Override
    public List<DataTableEntry> getEntries(ExecutionContext context, int maxItems) throws Exception
    {
    	// With no values, tags, source or query this takes the simple path: the key index is
    	// sorted by key ascending and capped at maxItems.
    	return queryEntries(context, null, null, null, null, (double)maxItems);
    }
    
	@Override
	public void dispose(ExecutionContext context) throws Exception 
	{
		try
		{
			// Entries are purged first, while the indexes they are removed from still exist.
			purgeEntries(context);
						
			try
			{
				// Failures deleting the key or custom indexes are ignored separately from the
				// content index, so the content index deletion is still attempted.
				getKeyIndex(context).delete();
				for (DataTableIndex index : getDataTableIndexes(context).values())
					index.getIndex().delete();
			}
			catch (Exception eDeleteIndex) { }
			try
			{
				getContentIndex(context).delete();
			}
			catch (Exception eDeleteIndex) { }
			
		}
		catch (Exception ex)
		{
			throw new Exception("Unable to dispose of data table entries: " + ex.getMessage());
		}
	}

    ///////////////////////////////////////////////////////////////////////////
    /// Caching Provider Implementation
    ///////////////////////////////////////////////////////////////////////////
	
	@Override
	public DataTableEntry getDataTableEntryByKey(ExecutionContext context, String key) throws Exception 
	{
		// Returns null when no node holds the key or the lookup fails, instead of throwing.
		Node nEntry = getKeyNode(context, key);
		if (nEntry == null)
			return null;
		else
			return getDataTableEntry(nEntry);
	}

	@Override
	public LinkedHashSet<String> queryEntryNodes(ExecutionContext context, int maxItems, TagCollection dataTags,
			LinkedHashSet<String> sources, TagCollection sourceTags, DateTime startDate, DateTime endDate) throws Exception 
	{
        // Insertion order is kept, so IDs come back in key index hit order.
        LinkedHashSet<String> resultNodes = new LinkedHashSet<String>();
		Timespan timespan = null;
		// A timespan is built when either bound is given, so one side may be null.
		if (startDate != null || endDate != null)
			timespan = new Timespan(startDate, endDate, "");
        try
        {
			int nItemCount = 0;
            IndexHits<Node> matches = getKeyIndex(context).query(new MatchAllDocsQuery());
            for (Node nEntry : matches)
            {
            	// Tags are read straight from the node without loading the full entry.
            	if (CollectionUtilities.isNonEmpty(dataTags))
				{
            		// Make sure the entry matches the data tags
					TagCollection entryTags = NodeUtilities.getNodeTags(nEntry);
					if (!entryTags.matches(dataTags))
						continue;
				}
				
				if (CollectionUtilities.isNonEmpty(sources) || CollectionUtilities.isNonEmpty(sourceTags))
				{
					// A missing source property reads as null, which fails any non-empty source
					// list.
					String entrySource = (String) nEntry.getProperty("source", null);
					
	            	// Make sure the source list contains the entry source
					if (CollectionUtilities.isNonEmpty(sources) && !sources.contains(entrySource))
						continue;
						
						
					// Make sure the entry source matches the source tags
					if (CollectionUtilities.isNonEmpty(sourceTags))
					{
						// Source tags are matched against the entity found for the entry's source;
						// an unknown source drops the entry.
						RootEntity sourceThing = ContributionUtilities.findSource(entrySource);
			    		if (sourceThing == null || !sourceThing.getTags().matches(sourceTags))
			    			continue;
					}
				}
                	if (timespan != null)
					{
						// The timestamp property is read without a default, so a node missing it
						// makes the whole query fail with the wrapped message.
						Long timestamp = (Long) nEntry.getProperty("timestamp");
						if (!timespan.containsInstant(timestamp))
							continue;
					}
                	
        		resultNodes.add(NodeUtilities.getIDFromNode(nEntry));

				// The count is checked after adding, so maxItems 0 still returns one ID when any
				// entry matches, and maxItems 3 stops once the third matching entry is added.
				if (++nItemCount >= maxItems)
					break;
            }
            matches.close();
			return resultNodes;
        }
		catch (Exception ex)
		{
			String msg = "Unable to query entry nodes in [" + getName(context) + "] " + ex.getMessage();
			throw new Exception(msg);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public LinkedHashSet<String> rawSearchDataEntryNodes(ExecutionContext context, int maxItems, String searchExpression,
			TagCollection dataTags, LinkedHashSet<String> sources, TagCollection sourceTags, DateTime startDate, DateTime endDate) 
		throws Exception 
	{
    	// Insertion order keeps fulltext hit order, and the set also rejects repeated entry IDs.
    	LinkedHashSet<String> results = new LinkedHashSet<String>();
        try
        {
            // Unlike searchEntries, this does not check that hits belong to the context's entity;
            // it only requires a data table entry ancestor.
            Index<Node> fulltextIndexService = getContentIndex(context);
            
            Timespan timespan = null;
            if (startDate != null || endDate != null)
            	timespan = new Timespan(startDate, endDate, "");
            
            IndexHits<Node> nodes;
            if (searchExpression.equals("*"))
            	nodes = fulltextIndexService.query(new MatchAllDocsQuery());
            else
            	nodes = fulltextIndexService.query("content", searchExpression);
            
            // Create a collab entry data provider to load the matching entries
        	NeoCollaborationEntryDataProvider factory = new NeoCollaborationEntryDataProvider<CollaborationEntry>();
        	
            int nItemCount = 0;
    		for (Node node : nodes)
    		{
				// Get the top-level data entry node
				Node entryNode = NodeUtilities.getTypedParent(node, RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry);
				if (entryNode == null)
					continue;
				
				// Make sure its not a duplicate
				String nodeId = NodeUtilities.getIDFromNode(entryNode);
				// Several hits can share one entry, so an entry already accepted is skipped before
				// it is loaded again.
				if (results.contains(nodeId))
					continue;
        	            	
            	// Load the entry as a CollaborationEntry so its properties can be filtered below
        		CollaborationEntry collaborationEntry = (CollaborationEntry) factory.getEntryById(NodeUtilities.getIDFromNode(entryNode), context);

                // Apply entry property filters 
                if ((timespan != null && !timespan.containsInstant(collaborationEntry.getTimestamp())) ||
                	(CollectionUtilities.isNonEmpty(sources) && !sources.contains(collaborationEntry.getSource())) ||
                	(dataTags != null && dataTags.size() > 0 && !collaborationEntry.getTags().matches(dataTags)))
                {
                	// Timestamp, source list and data tags are each checked only when given.
                	continue;
                }
                
                // Apply source tag filter
                if (sourceTags != null && sourceTags.size() > 0)
                {
                	// Source tags need a source; an entry without one, or whose source cannot be
                	// found or does not match, is dropped.
                	String entrySource = (String) entryNode.getProperty("source", null);
                	if (entrySource == null)
                		continue;
                	RootEntity sourceThing = ContributionUtilities.findSource(entrySource);
                	if (sourceThing == null || !sourceThing.getTags().matches(sourceTags))
                		continue;
                }
                results.add(nodeId);
                
                // Stop as soon as we hit the max
                if (++nItemCount >= maxItems)
                	break;
            }
    		nodes.close();
			return results;
        }
        catch (Exception ex)
        {
            throw new Exception("Unable to search data nodes in [" + getName(context) + "] : " + ex.getMessage());
        }
	}
}

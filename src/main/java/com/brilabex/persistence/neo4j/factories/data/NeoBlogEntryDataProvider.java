/*
 * Maps blog entries to and from Neo4j nodes, adding an isSticky flag and a lastUpdated time in
 * epoch milliseconds to the shared collaboration entry fields. addEntry both creates and updates
 * nodes, so the engine uses it for both paths.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.collaboration.blogs.BlogEntry;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

import org.joda.time.DateTime;
import org.neo4j.graphdb.Node;

public class NeoBlogEntryDataProvider extends NeoCollaborationEntryDataProvider<BlogEntry> 
{
		
	public NeoBlogEntryDataProvider() 
	{ 
		super(); 
	}
	
	public NeoBlogEntryDataProvider(String sourceSystemName) throws DataAccessException 
	{ 
		super(sourceSystemName); 
	}
	
	@Override
	public BlogEntry getEntryById(String id, ExecutionContext ctx) throws Exception 
	{
		Node n = NodeUtilities.getNodeFromID(id);
		// Nodes of any other type are rejected with an exception.
		if (NodeUtilities.getNodeType(n) != BrilabexRelationshipTypes.BlogEntry)
			throw new Exception("Not A Blog Entry");
		
		BlogEntry blogEntry = new BlogEntry();
		blogEntry.setID(id);
		
		this.readCollaborationEntryFromNeo(n, blogEntry);
		
		blogEntry.setSticky((Boolean)n.getProperty("isSticky", Boolean.valueOf(false)));
		// Must follow readCollaborationEntryFromNeo, since a node without lastUpdated falls back
		// to the timestamp that call sets.
		blogEntry.setLastUpdated(new DateTime((Long)n.getProperty("lastUpdated", Long.valueOf(blogEntry.getTimestamp().getMillis()))));
		
		return blogEntry;
	}

	@Override
	public String addEntry(BlogEntry entity, ExecutionContext ctx) throws Exception 
	{
		String id = entity.getID();
		Node n = NodeUtilities.getNodeFromID(id);
		
		// No node for the ID means a new entry, whose node ID becomes both its ID and its entry
		// ID.
		if (n == null) 
		{
			n = neo.createNode();
			entity.setID(NodeUtilities.getIDFromNode(n));
			entity.setEntryID(entity.getID());
			this.writeTypeToNeo(n, BrilabexRelationshipTypes.BlogEntry); 
		}
		
		this.writeCollaborationEntryToNeo(n, entity);
		n.setProperty("isSticky", Boolean.valueOf(entity.isSticky()));
		// getLastUpdated must return a value here, or this line throws.
		n.setProperty("lastUpdated", Long.valueOf(entity.getLastUpdated().getMillis()));
		
		return entity.getID();
	}

	@Override
	public void deleteEntry(BlogEntry entity, ExecutionContext ctx) throws Exception 
	{
		Node n = NodeUtilities.getNodeFromID(entity.getID());
		// Tags are removed first, while the node still exists.
		deleteDataTagsFromNeo(n); 
		deleteNode(n);
	}
}

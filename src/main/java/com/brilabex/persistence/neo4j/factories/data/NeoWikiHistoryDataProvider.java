/*
 * Reads, writes and deletes wiki history entries as Neo4j nodes typed WikiHistory, using the node
 * helpers of the collaboration entry base provider.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.collaboration.wikis.WikiHistory;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

import org.neo4j.graphdb.Node;

public class NeoWikiHistoryDataProvider extends NeoCollaborationEntryDataProvider<WikiHistory> {

	public NeoWikiHistoryDataProvider() {
        super();
    }
	
	public NeoWikiHistoryDataProvider(String dataSourceName) throws DataAccessException {
		super(dataSourceName);
	}

	@Override
	public WikiHistory getEntryById(String id, ExecutionContext context)
			throws Exception {
		// Any node whose stored type is not WikiHistory is rejected before its fields are read
		// into a new entity that carries the given ID.
		Node node = NodeUtilities.getNodeFromID(id);
		if (NodeUtilities.getNodeType(node) != BrilabexRelationshipTypes.WikiHistory)
			throw new Exception("Not A Wiki History Entry");

		else {
			WikiHistory wikiHistory = new WikiHistory();   
			wikiHistory.setID(id);
			this.readCollaborationEntryFromNeo(node, wikiHistory);
			
			return wikiHistory;
		}
	}

	public String toStorage(WikiHistory entity, String parentId) throws Exception {
		// A node is created and typed only when the entity's ID finds no node, while the entry
		// fields are written on every call, so saving an existing entry overwrites them.
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		if (node == null) {
			node = neo.createNode();
			entity.setID(NodeUtilities.getIDFromNode(node));
			
			writeTypeToNeo(node, BrilabexRelationshipTypes.WikiHistory);
		}
		
		writeCollaborationEntryToNeo(node,entity);		
		
		return entity.getID();
	}
	
    @Override
    public void deleteEntry(WikiHistory entity, ExecutionContext context) throws Exception {
    	Node node = NodeUtilities.getNodeFromID(entity.getID());
    	deleteDataTagsFromNeo(node);
    	deleteNode(node);
    }
}

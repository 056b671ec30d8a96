/*
 * Maps WikiPage entities to and from Neo4j nodes typed WikiPage. It offers a full read, a read
 * that skips page content, save and delete, plus two lookups that log failures and return null
 * instead of throwing. The history lookup hands off to a new NeoWikiHistoryDataProvider.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.collaboration.wikis.WikiHistory;
import com.brilabex.collaboration.wikis.WikiPage;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

import org.neo4j.graphdb.Node;
import org.slf4j.Logger;

public class NeoWikiPageDataProvider extends NeoCollaborationEntryDataProvider<WikiPage> {
							
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(NeoWikiPageDataProvider.class);
		
	
	public NeoWikiPageDataProvider() {
        super();
    }
	
	public NeoWikiPageDataProvider(String dataSourceName) throws DataAccessException {
		super(dataSourceName);
	}

	@Override
	public WikiPage getEntryById(String id, ExecutionContext context)
			throws Exception {
		Node node = NodeUtilities.getNodeFromID(id);
		// Both read methods reject a node whose type is not WikiPage, so a history ID or any other
		// entry ID fails here with an exception.
		if (NodeUtilities.getNodeType(node) != BrilabexRelationshipTypes.WikiPage)
			throw new Exception("Not A Wiki Page");

		else {
			WikiPage wikiPage = new WikiPage();   
			wikiPage.setID(id);
			this.readCollaborationEntryFromNeo(node, wikiPage);
			
			return wikiPage;
		}
	}
	
	public WikiPage fromStorageWithoutContent(String id) throws Exception {
		Node node = NodeUtilities.getNodeFromID(id);
		if (NodeUtilities.getNodeType(node) != BrilabexRelationshipTypes.WikiPage)
			throw new Exception("Not A Wiki Page");

		else {
			WikiPage wikiPage = new WikiPage();   
			wikiPage.setID(id);
			// Same as getEntryById except the page content is not read, giving a lighter object
			// for listings and searches.
			this.readCollaborationEntryFromNeoWithoutContent(node, wikiPage);
			
			return wikiPage;
		}
	}

	@Override
	public String addEntry(WikiPage entity, ExecutionContext context)
			throws Exception {
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		if (node == null) {
			node = neo.createNode();
			entity.setID(NodeUtilities.getIDFromNode(node));
			// On first save the new node ID becomes both the page ID and its entryID. History
			// entries later carry that same value as entryId, which lets searches map any hit back
			// to its page.
			entity.setEntryID(entity.getID());
			writeTypeToNeo(node, BrilabexRelationshipTypes.WikiPage);
		}
		
		// Entry fields are written on every call, so saving a page that already has a node
		// overwrites its stored fields.
		writeCollaborationEntryToNeo(node, entity);
		
		return entity.getID();
	}

	@Override
	public void deleteEntry(WikiPage entity, ExecutionContext context)
			throws Exception {		
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		deleteDataTagsFromNeo(node);
		deleteNode(node);		
	}	
	
	public WikiPage getWikiPageByID(String wikiPageId, ExecutionContext context) throws Exception {
		try {
			WikiPage wikiPage = null;				
			try {
				// Any load failure, including a wrong node type, is logged and turned into a null
				// result.
				wikiPage = getEntryById(wikiPageId, context);					
			}
			catch (Exception ex) {
				_logger.error("Unable to load wiki page: " + ex.getMessage());
			}
			
			return wikiPage;
		}
        catch (Exception ex) {
                _logger.error("Unable to load wiki page: " + ex.getMessage());
        }
        
        return null;	
	}
	
	public WikiHistory getWikiHistoryByID(String wikiHistoryId, ExecutionContext context) throws Exception {
		try {
			WikiHistory wikiHistory = null;				
			try {
				// A wrong node type or a missing node is logged and returned as null rather than
				// thrown.
				NeoWikiHistoryDataProvider factory = new NeoWikiHistoryDataProvider();
				wikiHistory = factory.getEntryById(wikiHistoryId, context);					
			}
			catch (Exception ex) {
				_logger.error("Unable to load wiki history: " + ex.getMessage());
			}
			
			return wikiHistory;
		}
        catch (Exception ex) {
                _logger.error("Unable to load wiki page: " + ex.getMessage());
        }
        
        return null;	
	}
}

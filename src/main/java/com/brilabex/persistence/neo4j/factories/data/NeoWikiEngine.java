/*
 * Stores wiki pages and their change history as Neo4j nodes for one collaboration engine, and
 * answers lookups, listings and full-text searches over them. Page reads and writes go through the
 * NeoWikiPageDataProvider held by the base class. History entries are handled by
 * NeoWikiHistoryDataProvider instances created on each call. Pages and history entries are both
 * written to the engine's content index, and each history entry carries its page's ID as entryId,
 * so history queries and searches filter or deduplicate on that value. Adding or updating a page
 * stores it first, then indexes it, then records an Added or Edited history entry that points at
 * the stored ID.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.collaboration.wikis.WikiHistory;
import com.brilabex.collaboration.wikis.WikiPage;
import com.brilabex.collaboration.wikis.WikiPageCollection;
import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.common.WikiServiceProvider;
import com.brilabex.persistence.neo4j.utils.IndexUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.provider.IThingModelProvider;
import com.brilabex.persistence.provider.ModelProviderFactory;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.lucene.search.MatchAllDocsQuery;
import org.joda.time.DateTime;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;
import org.slf4j.Logger;

public class NeoWikiEngine extends NeoCollaborationEngine<NeoWikiPageDataProvider, IThingModelProvider> implements WikiServiceProvider {

    /**
     * Text stored as the content of the history entry that addWikiPage and updateWikiPage record,
     * so history rows read Added or Edited.
     */
    private static final String PAGE_ADDED = "Added";
    private static final String PAGE_EDITED = "Edited";

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(NeoWikiEngine.class);

	public NeoWikiEngine(String id, String name)
	{
		// Pairs a fresh page data provider with the thing model provider of whichever model
		// provider is active when the engine is constructed.
		super(id, name, new NeoWikiPageDataProvider(), ModelProviderFactory.getActiveModelProvider().getThingModelProvider());
	}

	@Override
	public void dispose() throws Exception {
		try {
            Node nEntry = null;
            WikiPage entry = null;
            // Every stored entry is loaded and deleted through the data provider, and then the
            // content index itself is dropped; a failure on any entry stops the loop and is
            // rethrown with its message wrapped, so later entries stay in place.
            Iterator<Node> i = getAllCollaborationEntries().iterator();
            while(i.hasNext()) {
                nEntry = i.next();
                entry = getDataProvider().getEntryById(NodeUtilities.getIDFromNode(nEntry), getExecutionContext());
                getDataProvider().deleteEntry(entry, getExecutionContext());
            }

            // An error while removing the index is ignored, so disposing still succeeds when no
            // index was ever created.
            try {
            	getContentIndex().delete();
            } catch (Exception eDeleteIndex) {
            	// may not exist
            }
        }
        catch (Exception ex) {
            throw new Exception("Unable to dispose of wiki page entries: " + ex.getMessage());
        }
	}
	
	@Override
	public WikiPage getWikiPageByID(String wikiPageId) throws Exception {
		// Returns null rather than throwing when the ID cannot be loaded, because the data
		// provider logs and swallows load errors.
		return getDataProvider().getWikiPageByID(wikiPageId, getExecutionContext());
	}

	@Override
	public WikiPage lookupWikiPageByTitle(String title) throws Exception {
		try {
            Node nEntry = null;
            // Scans all entries and compares the stored title property ignoring case, so "Help"
            // matches "help"; the first match in iteration order wins, and null is returned when
            // nothing matches.
            Iterator<Node> i = getAllCollaborationEntries().iterator();
            while(i.hasNext()) {
                nEntry = i.next();
                String nodeTitle = (String) nEntry.getProperty("title");
                if (nodeTitle.equalsIgnoreCase(title))
                	return getDataProvider().getEntryById(NodeUtilities.getIDFromNode(nEntry), getExecutionContext());
            }
        }
        catch (Exception ex) {
            throw new Exception("Unable to lookup wiki page: " + ex.getMessage());
        }
		return null;
	}	
	
	@Override
	public String addWikiPage(WikiPage wikiPage) throws Exception {	
        try {
            // When the page has no stored node, addEntry creates one and writes the new ID back
            // into wikiPage, so the index write and the history entry below must come after it to
            // see that ID.
            getDataProvider().addEntry(wikiPage, getExecutionContext());
            IndexUtilities.writeCollaborationIndex(getName(), getType(), getContentIndex(), false, wikiPage);             
            
            WikiHistory wikiHistory = new WikiHistory();
            wikiHistory.setTimestamp(wikiPage.getTimestamp());
            wikiHistory.assignSource(wikiPage.getSource());
            wikiHistory.setContent(PAGE_ADDED);
            wikiHistory.setLocation(wikiPage.getLocation());
            wikiHistory.setContainerID(wikiPage.getContainerID());
            // Links the history entry to its page; getWikiPageHistory selects entries by this
            // value.
            wikiHistory.setEntryID(wikiPage.getID());
            this.addWikiHistory(wikiHistory);
        }
        catch (Exception ex) {
            // Only the inner message text is kept, so the original exception type and stack trace
            // are not passed on.
            throw new Exception("Unable to add wiki page: " + ex.getMessage());
        }

        return wikiPage.getID();
	}

	@Override
	protected BrilabexRelationshipTypes getType() {        
        return BrilabexRelationshipTypes.Wiki;
	}
	
	@Override
	public void deleteWikiPage(WikiPage wikiPage) throws Exception {
		try {
            // A page without an ID was never stored, so there is nothing to look up, unindex or
            // delete.
            if (wikiPage.getID() == null)
                throw new Exception("Invalid WikiPage ID");

            // Remove child pages as well
            ArrayList<WikiPage> children = GetChildWikiPages(wikiPage);
            // Children are collected before the parent is deleted because they are found by
            // matching their parentId to this page's ID. Each child then goes through this same
            // method, so a whole subtree is removed depth-first, and a failure in a descendant
            // surfaces with one "Unable to delete wiki page" prefix per level.
            IndexUtilities.removeNodeFromIndex(NodeUtilities.getNodeFromID(wikiPage.getID()), getContentIndex());

            getDataProvider().deleteEntry(wikiPage, getExecutionContext());

            Iterator<WikiPage> childIterator = children.iterator();
            while (childIterator.hasNext()) {
            	deleteWikiPage(childIterator.next());
            }
        }
        catch (Exception ex) {
            throw new Exception("Unable to delete wiki page : " + ex.getMessage());
        }		
	}

	@Override
	public InfoTable getWikiPageHistory(String wikiPageId, Double maxItems) throws Exception {
		// getWikiPageByID yields null instead of throwing for a missing or non-page ID; that null
		// becomes a not-found request error here.
		WikiPage wikiPage = this.getWikiPageByID(wikiPageId);        
        if ( wikiPage == null )
            throw new InvalidRequestException("Wiki Page [" + wikiPageId + "] does not exist", StatusCode.STATUS_NOT_FOUND );
                   
        // A null limit means 500 rows; intValue truncates the Double, so 2.9 keeps 2 rows.
        if ( maxItems == null )
            maxItems = new Double(500);
        InfoTable wikiHistories = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.WikiHistory);        
        // A separate history provider is needed because the engine's own data provider rejects any
        // node that is not a WikiPage.
        NeoWikiHistoryDataProvider historyFactory = new NeoWikiHistoryDataProvider();
                                
        NamedValueCollection parameters = new NamedValueCollection();
        // Both terms must match: entryId picks this page, and entryType restricts hits to history
        // entries.
        parameters.put("entryId", wikiPage.getID());
        parameters.put("entryType", BrilabexRelationshipTypes.WikiHistory.name());
        HashSet<String> searchResults = IndexUtilities.executeSimpleSearch(getContentIndex(), parameters, false);
                        
        WikiHistory wikiHistory = null;
        Iterator<String> i = searchResults.iterator();
        while (i.hasNext()) {
            String historyId = i.next();
            // Each hit is loaded as a history entry; a hit that is not a history node makes
            // getEntryById throw, which fails the whole call.
            wikiHistory = historyFactory.getEntryById(historyId, getExecutionContext());

            ValueCollection historyValues = new ValueCollection();
            historyValues.put("timestamp", new DatetimePrimitive(wikiHistory.getTimestamp()));
            historyValues.put("location", new LocationPrimitive(wikiHistory.getLocation()));
            historyValues.put("source", new StringPrimitive(wikiHistory.getSource()));
            historyValues.put("content", new StringPrimitive(wikiHistory.getContent()));
            historyValues.put("id", new StringPrimitive(wikiHistory.getID()));
            // This column holds the page ID taken from the history entry, as getWikiHistory does.
            historyValues.put("entryId", new StringPrimitive(wikiHistory.getEntryID()));             
            
            wikiHistories.addRow(historyValues);
        }
                                
        // Rows are sorted on timestamp before topN trims the table, so the limit keeps the first
        // rows in sorted order rather than the first hits found.
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("timestamp", false)); 
        wikiHistories.sortRows(sorts);
        wikiHistories.topN(maxItems.intValue());              
             
        return wikiHistories;         
	}

	@Override
	public InfoTable getWikiHistory(Double maxItems) throws Exception {
		InfoTable wikiHistories = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.WikiHistory);
                
        if ( maxItems == null )
            maxItems = new Double(500);
        NeoWikiHistoryDataProvider historyFactory = new NeoWikiHistoryDataProvider();
                        
        NamedValueCollection parameters = new NamedValueCollection();
        parameters.put("entryType", BrilabexRelationshipTypes.WikiHistory.name());
        // Same flow as getWikiPageHistory but without the entryId term, so history entries for
        // every page in this engine's content index are returned, with the same 500 default and
        // sort-then-trim limit.
        HashSet<String> searchResults = IndexUtilities.executeSimpleSearch(getContentIndex(), parameters, false);        
                        
        WikiHistory wikiHistory = null;
        Iterator<String> i = searchResults.iterator();
        while (i.hasNext()) {
            String historyId = i.next();
            wikiHistory = historyFactory.getEntryById(historyId, getExecutionContext());

            ValueCollection historyValues = new ValueCollection();
            historyValues.put("timestamp", new DatetimePrimitive(wikiHistory.getTimestamp()));
            historyValues.put("location", new LocationPrimitive(wikiHistory.getLocation()));
            historyValues.put("source", new StringPrimitive(wikiHistory.getSource()));
            historyValues.put("content", new StringPrimitive(wikiHistory.getContent()));
            historyValues.put("id", new StringPrimitive(wikiHistory.getID()));
            historyValues.put("entryId", new StringPrimitive(wikiHistory.getEntryID()));          
            
            wikiHistories.addRow(historyValues);
        }
                                
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("timestamp", false)); 
        wikiHistories.sortRows(sorts);
        wikiHistories.topN(maxItems.intValue());       
                                           
        return wikiHistories;         
	}

	@Override
	public WikiPageCollection getAllWikiPages(boolean withContent) throws Exception {
		WikiPageCollection wikiPages = new WikiPageCollection();         
        try {
            Node nEntry = null;
            Iterator<Node> i = getAllCollaborationEntries().iterator();
            while(i.hasNext()) {
            	// Each entry is loaded in its own try, so an entry that fails to load, such as one
            	// whose node type is not WikiPage, is dropped and the rest are still returned.
            	// With withContent false the lighter read that skips page content is used.
            	try {
            		nEntry = i.next();
            		WikiPage wikiPage = null;
            		if (withContent)
            			wikiPage = getDataProvider().getEntryById(NodeUtilities.getIDFromNode(nEntry), getExecutionContext());
            		else
            			wikiPage = getDataProvider().fromStorageWithoutContent(NodeUtilities.getIDFromNode(nEntry));
            		
            		// Keyed by page ID, so a repeated ID replaces the earlier entry.
            		wikiPages.put(wikiPage.getID(), wikiPage);
            	}
            	catch (Exception eLoad) {
            		// skip entries that cannot be loaded
            	}
            }
            
            return wikiPages;
        }
        catch (Exception ex) {
            throw new Exception("Unable to load wiki pages: " + ex.getMessage());
        }		
	}

	@Override
	public InfoTable getWikiPageTitles(Double maxItems) throws Exception {
		if (maxItems == null)
			maxItems = new Double(500);        
        int nMaxItems = maxItems.intValue();
        int nItemCount = 0;                
        InfoTable wikiPages = InfoTableInstanceFactory.createInfoTableFromDataShape("WikiPageList");        
        try {
            Node nEntry = null;
            Iterator<Node> i = getAllCollaborationEntries().iterator();
            while(i.hasNext()) {
            	nEntry = i.next();
            	ValueCollection values = new ValueCollection();
            	// The id column is the raw Neo4j node ID as text. parentId is null when the node
            	// has no parentId property.
            	values.put("id", new StringPrimitive(Long.toString(nEntry.getId())));
            	values.put("parentId", new StringPrimitive((String) nEntry.getProperty("parentId", null)));
            	values.put("title", new StringPrimitive((String) nEntry.getProperty("title")));
            	wikiPages.addRow(values);                            	
                nItemCount++;
                        
                // The count check follows the add, so a limit of zero or less still yields one row
                // when any entry exists; otherwise at most maxItems rows come back, in iteration
                // order and unsorted.
                if (nItemCount >= nMaxItems)            
                    break;
            }                                
                        
            return wikiPages;
        }
        catch (Exception ex) {
            throw new Exception("Unable to load wiki titles: " + ex.getMessage());
        }		
	}

	@Override
	public String updateWikiPage(WikiPage wikiPage) throws Exception {
		try {
            // A page must already carry an ID to be updated; addEntry then rewrites the fields of
            // the node found for that ID, or creates a node if none is found.
            if (wikiPage.getID() == null)
                throw new Exception("Invalid WikiPage ID");                

            getDataProvider().addEntry(wikiPage, getExecutionContext());
            // Same indexing call as in addWikiPage, except the flag here is true.
            IndexUtilities.writeCollaborationIndex(getName(), getType(), getContentIndex(), true, wikiPage);             
            
            WikiHistory wikiHistory = new WikiHistory();
            wikiHistory.setTimestamp(wikiPage.getTimestamp());
            // Recorded as an Edited entry; the remaining history fields are copied as in
            // addWikiPage.
            wikiHistory.setContent(PAGE_EDITED);
            wikiHistory.assignSource(wikiPage.getSource());
            wikiHistory.setLocation(wikiPage.getLocation());
            wikiHistory.setContainerID(wikiPage.getContainerID());
            wikiHistory.setEntryID(wikiPage.getID());
            this.addWikiHistory(wikiHistory);
        }
        catch (Exception ex) {
            throw new Exception("Unable to update wiki page: " + ex.getMessage());
        }

        return wikiPage.getID();
	}

	@Override
	public WikiHistory getWikiHistoryByID(String wikiHistoryId) throws Exception {
		// Like getWikiPageByID, this returns null on a load failure, because the page provider
		// logs and swallows the error.
		return getDataProvider().getWikiHistoryByID(wikiHistoryId, getExecutionContext());
	}

	@Override
	public void deleteWikiHistory(WikiHistory wikiHistory) throws Exception {
		try {
            if (wikiHistory.getID() == null)
                throw new Exception("Invalid WikiHistory ID");

            // Deletion goes through a history provider, which removes the node's data tags and
            // then the node.
            NeoWikiHistoryDataProvider factory = new NeoWikiHistoryDataProvider();
            factory.deleteEntry(wikiHistory, getExecutionContext());
        }
        catch (Exception ex) {
            throw new Exception("Unable to delete wiki history : " + ex.getMessage());
        }		
	}

	@Override
	public InfoTable rawSearchWikiPages(Double maxItems, String searchExpression, TagCollection tags, String source,
			TagCollection sourceTags, DateTime startDate, DateTime endDate, boolean withComments, boolean withContent) throws Exception {
		try {
            Index<Node> fulltextIndexService = getContentIndex();
            InfoTable results = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.WikiPage);
            
            if ( maxItems == null )
                maxItems = new Double(500);
                    
            Timespan timespan = new Timespan(startDate, endDate, "");        
            WikiPage wikiPage = null;                
            HashSet<String> resultNodes = new HashSet<String>();
            IndexHits<Node> nodes;                                    
          
            // "*" matches every indexed document. Any other expression is run as a query against
            // the content field.
            if (searchExpression.equals("*"))
            	nodes = fulltextIndexService.query(new MatchAllDocsQuery());
            else
            	nodes = fulltextIndexService.query("content", searchExpression);
            
            int nItemCount = 0;
            for ( Node node : nodes ) {                                  
                String nodeId = NodeUtilities.getIDFromNode(node);
                // Each hit is reduced to its entryId, which is the page's own ID for a page node
                // and the page's ID for a history node. A page matched through several nodes is
                // therefore loaded and listed only once.
                String entryId = (String) NodeUtilities.getPropertyFromID(nodeId, "entryId");
                
                if ( resultNodes.contains(entryId) )
                    continue;                
                
                // The ID is recorded before the filters run, so a page that a filter rejects is
                // not loaded again for later hits.
                resultNodes.add(entryId);

                if (withContent)
                	wikiPage = getDataProvider().getEntryById(entryId, getExecutionContext());
                else
                	wikiPage = getDataProvider().fromStorageWithoutContent(entryId);
                
                // Each filter skips the page without counting it. A page is skipped when its
                // timestamp falls outside the span, when its source differs ignoring case, or when
                // its tags do not match. With source tags given, it is also skipped when the
                // source is missing, cannot be found, or has tags that do not match.
                if ( timespan != null && !timespan.containsInstant(wikiPage.getTimestamp()) )
                    continue;
                
                if (StringUtilities.isNonEmpty(source) && !source.equalsIgnoreCase(wikiPage.getSource()))                     
                    continue;                
                    
                if (tags != null && tags.size() > 0 && !wikiPage.getTags().matches(tags))
                    continue;
                    
                if ( sourceTags != null && sourceTags.size() > 0 ) {
                    String entrySource = wikiPage.getSource();
                    if ( entrySource == null )
                        continue;

                    RootEntity sourceThing = ContributionUtilities.findSource(entrySource);

                    if ( sourceThing == null )
                        continue;                        

                    if (!sourceThing.getTags().matches(sourceTags))
                        continue;
                }
                
                ValueCollection values = wikiPage.toValueCollection();
                
                try {
                	// If the comment count fails, an IntegerPrimitive built with no value is
                	// stored instead, so the search itself does not fail.
                	values.put("count", new IntegerPrimitive(this.getCommentCount(wikiPage)));
                } catch (Exception eComments) {
                	values.put("count", new IntegerPrimitive());
                }
                
                values.put("comments", new InfoTablePrimitive(this.getComments(wikiPage))); 
                
                results.addRow(values);                                
                
                // Only rows that passed every filter count toward maxItems. The loop stops at the
                // limit in index-hit order, and sorting happens afterwards, so the result is the
                // first N matches sorted, not the first N of the sorted order.
                nItemCount++;
                if ( nItemCount >= maxItems )
                    break;                
            }
            // Closes the IndexHits once iteration ends, whether the hits ran out or the limit was
            // reached.
            nodes.close();
                            
            SortCollection sorts = new SortCollection();
            sorts.addSort(new GenericSorter("timestamp", false));        
            results.sortRows(sorts);

            return results;
		}
	   catch (Exception ex) {
           throw new Exception("Unable to search wiki pages: " + ex.getMessage());
       }
	}

	@Override
	public void purgeWikiPages() throws Exception {
		try {                
			WikiPage entry = null;
			Node nWikiPage;
			// As in deleteWikiPage, each page is removed from the content index before it is deleted.
			Iterator<Node> i = getAllCollaborationEntries().iterator();
			while(i.hasNext()) {
				nWikiPage = i.next();
				// Each page is read before deletion because deleteEntry takes the entity rather
				// than the node; unlike dispose, this keeps the content index itself.
				entry = getDataProvider().getEntryById(NodeUtilities.getIDFromNode(nWikiPage), getExecutionContext());
				IndexUtilities.removeNodeFromIndex(nWikiPage, getContentIndex());
				getDataProvider().deleteEntry(entry, getExecutionContext());
			}                	                	           
        }
        catch (Exception ex) {
            throw new Exception("Unable to purge wiki pages: " + ex.getMessage());
        }                
	}
	
    /**
     * Finds direct children by scanning all entries for a parentId equal to this page's ID.
     * Entries without that property read as null and never match, and each match is loaded with
     * its content through getWikiPageByID.
     */
    private ArrayList<WikiPage> GetChildWikiPages(WikiPage page) throws Exception {        
        ArrayList<WikiPage> children = new ArrayList<WikiPage>();        
        try {
        	String pageID = page.getID();
            Iterator<Node> i = getAllCollaborationEntries().iterator();
            while(i.hasNext()) {
            	Node nEntry = i.next();
            	String parentPageID = (String) nEntry.getProperty("parentId", null);
            	if (pageID.equals(parentPageID)) {
            		children.add(this.getWikiPageByID(NodeUtilities.getIDFromNode(nEntry)));
            	}
            }
            return children;
        }
        catch (Exception ex) {
            throw new Exception("Unable to load child wiki pages: " + ex.getMessage());
        }        
    }
	
    private String addWikiHistory(WikiHistory wikiHistory) throws Exception { 	
    	String newHistoryId = null;
        try {       	        
        	NeoWikiHistoryDataProvider factory = new NeoWikiHistoryDataProvider();
            // Stores the entry, creating its node when its ID finds none and writing the new ID
            // back into wikiHistory, so the index write after it sees that ID.
            newHistoryId = factory.toStorage(wikiHistory, this.getId());
            
            // Indexed with wikiHistory.getEntryType() instead of getType(), which page writes use.
            IndexUtilities.writeCollaborationIndex(this.getName(), wikiHistory.getEntryType(), this.getContentIndex(), true, wikiHistory);                 
            return newHistoryId;                
        }
        catch (Exception ex) {
        	// Logged here as well as rethrown, so the failure is recorded even though callers wrap
        	// it again.
        	_logger.error("Unable to add wiki history: " + ex.getMessage());
        	throw new Exception("Unable to add wiki history: " + ex.getMessage());
        }        
    }
		
	//Retrieves the IDs of the wiki pages matching the given tags
	private ArrayList<String> getWikiPageIDs(Double maxItems, TagCollection tags) throws Exception {
		// Loads each entry without content and keeps the node IDs whose tags match. With null or
		// empty tags the ID of every loadable entry is kept, and entries that fail to load are
		// left out.
		if ( maxItems == null )
            maxItems = new Double(500);        
        
        ArrayList<String> ids = new ArrayList<String>();
    
        WikiPage wikiPage = null;                        
        Node nEntry = null;
        Iterator<Node> i = getAllCollaborationEntries().iterator();
        while(i.hasNext()) {
        	try {
        		nEntry = i.next();
        		wikiPage = getDataProvider().fromStorageWithoutContent(NodeUtilities.getIDFromNode(nEntry));
        		if (tags != null && tags.size() > 0 && !wikiPage.getTags().matches(tags))
        			continue;
        	
        		ids.add(NodeUtilities.getIDFromNode(nEntry));
        	}
        	catch (Exception eLoad) {
        		// skip entries that cannot be loaded
        	}
        }        
		
		return ids;
	}
    
}

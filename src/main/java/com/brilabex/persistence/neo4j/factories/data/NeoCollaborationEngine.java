/*
 * Manages comments on collaboration entries for a graph-backed engine. Comments are stored as
 * nodes through a comment data provider and found through a lazily created fulltext content index,
 * searched by entry ID and entry type. Reads look up matching comment IDs in the index, load each
 * node through a comment provider and collect the results into an InfoTable. Adds write the node
 * and then index it, while deletes remove the index entry and then the node. A raw search maps
 * index hits to their typed parent entry, filters them by time span, source and tags, and returns
 * distinct entry IDs in hit order, while subclasses supply the relationship type that names the
 * index and the type filter.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.collaboration.Comment;
import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datastorage.DataThing;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.persistence.common.BaseEngine;
import com.brilabex.persistence.common.CollaborationServiceProvider;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.neo4j.utils.IndexUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.provider.IDataProvider;
import com.brilabex.persistence.provider.IModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;
import org.joda.time.DateTime;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;
import org.neo4j.index.impl.lucene.LuceneDataSource;
import org.neo4j.index.lucene.QueryContext;

/**
 *  This abstract engine manages storing, retrieving and searching comments on collaboration entries
 *  through a fulltext content index.  The persistence of the comments is handled
 *  by the NeoCommentDataProvider.
 *
 */
public abstract class NeoCollaborationEngine<DP extends IDataProvider, MP extends IModelProvider >extends BaseEngine<DP,MP>  implements CollaborationServiceProvider
{
    /**
     * The provider created here serves updateComment and deleteComment, while addComment,
     * loadComments and getComment each build their own NeoCommentDataProvider.
     */
    public NeoCollaborationEngine(String id, String name, DP dataProvider, MP modelProvider)
    {
        super(id, name, dataProvider, modelProvider);
        this.commentDataProvider = new NeoCommentDataProvider();
    }

    /**
     * Supplied by the subclass; it names the fulltext index in getContentIndex and becomes the
     * lowercased type term in createSearchQuery.
     */
    protected abstract RelationshipTypes.BrilabexRelationshipTypes getType();

    protected  NeoCommentDataProvider commentDataProvider = null;
    /**
     * Created on first use by getContentIndex and reused after that, so read it through that
     * method rather than directly.
     */
    private Index<Node> _contentIndex;

    /**
     * Builds a new context from this engine's ID and name on every call, so each provider call
     * below gets its own.
     */
    protected ExecutionContext getExecutionContext(){
        return ExecutionContext.createExecutionContext(this.getId(), this.getName());
    }

    /**
     * Both clauses are MUST, so a hit needs the parsed name expression in the name field and the
     * exact type term. The name is parsed as Lucene query syntax with leading wildcards allowed
     * and expanded terms lowercased, so an input such as *Pump or Plant* is valid; unescaped query
     * syntax in a name makes parse throw. The type term is lowercased by hand because a TermQuery
     * is not analyzed.
     */
    public static QueryContext createSearchQuery(String name, BrilabexRelationshipTypes type) throws Exception
    {
        // This is a static setting, so it raises the clause limit for every BooleanQuery in the
        // JVM, not only this one, which lets wildcard expansions over many names stay under the
        // cap.
        BooleanQuery.setMaxClauseCount(100000);
        BooleanQuery theQuery = new BooleanQuery();
        String searchField = "name";

        QueryParser parser = new QueryParser(Version.LUCENE_36, searchField, LuceneDataSource.LOWER_CASE_WHITESPACE_ANALYZER);
        parser.setAllowLeadingWildcard(true);
        parser.setLowercaseExpandedTerms(true);

        theQuery.add(parser.parse(name), BooleanClause.Occur.MUST);
        theQuery.add(new TermQuery(new Term("type", type.name().toLowerCase())), BooleanClause.Occur.MUST);

        QueryContext context = new QueryContext(theQuery);
        return context;
    }

    /**
     * Any failure, including an unknown ID or a node that is not a comment, yields null instead of
     * an exception, so callers must check for null.
     */
    @Override
    public Comment getCommentByID(String commentId) throws Exception
    {
        try
        {
            return this.getComment(NodeUtilities.getNodeFromID(commentId));
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    /**
     * Rows are sorted by timestamp after loading because loadComments adds them in HashSet order,
     * which has no defined order.
     */
    @Override
    public InfoTable getComments(CollaborationEntry entry) throws Exception
    {
        try
        {
            //Creating the InfoTable structure
            InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.Comment);

            //retrieve all the comments for the entry
            loadComments(entry.getID(), it);

            //sort the comments
            it.sortRows(new GenericSorter("timestamp", true));

            return it;
        }
        catch(Exception ex)
        {
            // Only the cause's message is kept in the new exception.
            throw new Exception("Unable to get comments " + ex.getMessage());
        }
    }

    /**
     * Returns a one-row table with the same Comment structure as getComments. Since getCommentByID
     * turns every failure into null, any lookup problem surfaces here as Invalid Comment.
     */
    @Override
    public InfoTable getCommentAsInfoTable(String commentId) throws Exception
    {
        InfoTable comments = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.Comment);

        Comment comment = this.getCommentByID(commentId);
        if(comment == null)
        {
            throw new Exception("Invalid Comment");
        }
        comments.addRow(comment.toValueCollection());

        return comments;
    }

    /**
     * Counts distinct comment IDs found by the same entryId and entryType index search that
     * loadComments uses, without loading any comment node.
     */
    @Override
    public int getCommentCount(CollaborationEntry entry) throws Exception
    {
        NamedValueCollection parameters = new NamedValueCollection();
        parameters.put("entryId", entry.getID());
        parameters.put("entryType", BrilabexRelationshipTypes.Comment.name());
        HashSet<String> searchResults = IndexUtilities.executeSimpleSearch(this.getContentIndex(), parameters, false);
        return searchResults.size();
    }

    /**
     * Requires an existing ID, so addEntry finds the node and overwrites its properties. The
     * content index is not rewritten here.
     */
    @Override
    public void updateComment(Comment comment) throws Exception
    {
        try
        {
            if(comment.getID() == null){
                throw new Exception("Invalid Comment ID");
            }

            this.commentDataProvider.addEntry(comment, this.getExecutionContext());
        }
        catch(Exception ex)
        {
            throw new Exception("Unable to update comment: " + ex.getMessage());
        }
    }

    @Override
    public void deleteComment(Comment comment) throws Exception
    {
        try
        {
            if(comment.getID() == null){
                throw new Exception("Invalid Comment ID");
            }

            //remove the comment from the content index
            IndexUtilities.removeNodeFromIndex(NodeUtilities.getNodeFromID(comment.getID()), this.getContentIndex());
            // Runs after the index removal, so the node can still be looked up by ID when it is
            // unindexed.
            this.commentDataProvider.deleteEntry(comment, this.getExecutionContext());
        }
        catch(Exception ex)
        {
            throw new Exception("Unable to delete comment : " + ex.getMessage());
        }
    }

    /**
     * When the comment's ID names no node, addEntry creates one and sets the new ID on the
     * comment. The comment is then indexed under the data thing's name and entity type.
     */
    @Override
    public String addComment(DataThing dataThing, Comment comment) throws Exception
    {
        String newCommentId = null;
        try
        {
            NeoCommentDataProvider factory = new NeoCommentDataProvider();
            newCommentId = factory.addEntry(comment, this.getExecutionContext());

            // Indexing comes after the node write, so the comment already carries its node ID when
            // it is indexed.
            IndexUtilities.writeCollaborationIndex(dataThing.getName(), dataThing.getItemEntityType(), this.getContentIndex(), false, comment);
            return newCommentId;
        }
        catch(Exception ex)
        {
            throw new Exception("Unable to add comment: " + ex.getMessage());
        }
    }

    /**
     * Returns IDs of the BlogEntry parents of index hits in hit order, without duplicates, and
     * stops once maxItems entries have been accepted. Each filter is skipped when its argument is
     * null or empty. Example: with maxItems 2 and hits whose parents are A, A, B, C, the second A
     * is skipped and the loop breaks after B, giving A then B. A maxItems of zero or less still
     * returns one entry when one passes, because the limit is checked only after an add.
     */
    @Override
    public LinkedHashSet<String> rawSearchDataEntryNodes(int maxItems, String searchExpression, TagCollection dataTags, LinkedHashSet<String> sources, TagCollection sourceTags, DateTime startDate, DateTime endDate) throws Exception {

        LinkedHashSet<String> results = new LinkedHashSet<String>();

        try{

        Index<Node> fulltextIndexService = getContentIndex();

        Timespan timespan = null;
        // Either bound may be null, and the Timespan is built only when at least one is given.
        if (startDate != null || endDate != null)
        	timespan = new Timespan(startDate, endDate, "");

        IndexHits<Node> nodes = null;
        // Exactly * matches every document, and anything else is a fulltext query on the content
        // field. A null expression fails here and is reported through the wrapping exception.
        if (searchExpression.equals("*"))
        	nodes = fulltextIndexService.query(new MatchAllDocsQuery());
        else
        	nodes = fulltextIndexService.query("content", searchExpression);

        CollaborationEntry collaborationEntry;

        NeoCollaborationEntryDataProvider factory = new NeoCollaborationEntryDataProvider();

        int nItemCount = 0;
        for (Node node : nodes) {
      	  // Each hit is mapped to its typed BlogEntry parent, and hits without one are dropped.
      	  Node entryNode = NodeUtilities.getTypedParent(node, BrilabexRelationshipTypes.BlogEntry);
      	  if (entryNode == null)
      		  	continue;

        	String nodeId = NodeUtilities.getIDFromNode(entryNode);

        	// Checked before loading the entry, so repeat hits on the same parent cost no provider
        	// read.
        	if (results.contains(nodeId))
        		continue;

        	// The generic provider fills the collaboration fields and tags, which the timestamp,
        	// source and tag filters below read.
        	collaborationEntry = (CollaborationEntry)factory.getEntryById(NodeUtilities.getIDFromNode(entryNode), getExecutionContext());

        	//time span
        	if (timespan != null && timespan.containsInstant(collaborationEntry.getTimestamp()) == false)
        		continue;

        	//sources
        	if (CollectionUtilities.isNonEmpty(sources) && !sources.contains(collaborationEntry.getSource()))
        		continue;

        	//data tags
        	if (dataTags != null && dataTags.size()>0 && !collaborationEntry.getTags().matches(dataTags))
        		continue;

        	//source tags
        	if (sourceTags != null && sourceTags.size()>0)
        	{
        		// Source tags are checked on the entity found through the node's raw source
        		// property. An entry without one is excluded whenever source tags are requested.
        		String entrySource = (String)entryNode.getProperty("source", null);
        		if (entrySource == null)
        			continue;
        		RootEntity sourceThing = ContributionUtilities.findSource(entrySource);
        		if (sourceThing == null || !sourceThing.getTags().matches(sourceTags))
        			continue;
        	}

        	results.add(nodeId);
      	  	//limit
      	  	nItemCount++;
  			if (nItemCount >= maxItems)
  				break;
        }

		nodes.close();
        return results;
      }
      catch(Exception ex)
      {
  	      throw new Exception("Unable to search collaboration nodes in [" + this.getName() + "] : " + ex.getMessage());
        }
    }

    /**
     * Creates the fulltext index on first call from the subclass type, the engine name and the
     * suffix Content.
     */
    protected Index<Node> getContentIndex()
    {
        if(_contentIndex == null)
        {
            _contentIndex = IndexUtilities.createFulltextIndex(getType(), this.getName(), "Content");
        }
        return _contentIndex;
    }

    /**
     * Collects every non-null node in the content index that matches this engine's name and type,
     * and closes the hits before returning.
     */
    protected ArrayList<Node> getAllCollaborationEntries() throws Exception
    {
        ArrayList<Node> nodes = new ArrayList<>();
        IndexHits<Node> matches = this.getContentIndex().query(createSearchQuery(this.getName(), this.getType()));

        for (Node node : matches) {
            if(node != null)
            {
                nodes.add(node);
            }
        }
        matches.close();
        return nodes;
    }


    /**
     * Adds one row per comment found in the content index for entry id. parentCommentId holds the
     * parent's ID for a reply to another comment and an empty string when the parent is the entry
     * itself. When a comment has no parent ID, that column keeps whatever toValueCollection put
     * there. Example: for entry E, a comment with parent E gets an empty string and one with
     * parent C1 gets C1. A comment ID that fails to load throws and aborts the whole table.
     */
    private void loadComments(String id, InfoTable it) throws Exception{

        NeoCommentDataProvider commentFactory = new NeoCommentDataProvider();
        NamedValueCollection parameters = new NamedValueCollection();
        parameters.put("entryId", id);
        parameters.put("entryType", BrilabexRelationshipTypes.Comment.name());
        HashSet<String> searchResults = IndexUtilities.executeSimpleSearch(this.getContentIndex(), parameters, false);

        for(String commentID : searchResults)
        {
            Comment comment = commentFactory.getEntryById(commentID, this.getExecutionContext());
            ValueCollection commentValues = comment.toValueCollection();
            if(comment.getParentID() != null)
            {
                if(!comment.getParentID().equals(id))
                {
                    commentValues.put("parentCommentId", new StringPrimitive(comment.getParentID()));
                }
                else
                {
                    commentValues.put("parentCommentId", new StringPrimitive(""));
                }
            }
            it.addRow(commentValues);
        }
    }

    /**
     * Returns null on any failure, including a node of another type, since
     * NeoCommentDataProvider.getEntryById throws for non-comment nodes.
     */
    private Comment getComment(Node commentNode) throws Exception
    {
        Comment comment = null;
        try
        {
            NeoCommentDataProvider factory = new NeoCommentDataProvider();
            comment = factory.getEntryById(NodeUtilities.getIDFromNode(commentNode), this.getExecutionContext());
        }
        catch(Exception ex){}

        return comment;
    }
}

/*
 * Stores blog entries as Neo4j nodes through NeoBlogEntryDataProvider, and keeps a full-text
 * content index beside them. The engine writes the index on add and update and removes entries
 * from it on delete and purge. Listing walks every collaboration entry node and loads each one
 * through the data provider. It filters by date span, source and tags, attaches comment counts and
 * optionally comments, then sorts with sticky status as the first key and trims to a row limit.
 * Search filters and sorts the same way but starts from content index hits instead of all entry
 * nodes, and most public methods rethrow failures as a new Exception carrying the cause's message.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.collaboration.Comment;
import com.brilabex.collaboration.blogs.BlogEntry;
import com.brilabex.collaboration.blogs.BlogOrdering;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.persistence.common.BlogServiceProvider;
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
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.HashSet;

import org.apache.lucene.search.MatchAllDocsQuery;
import org.joda.time.DateTime;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;
import org.slf4j.Logger;

/**
 * Registers service names for two collections: blog entries get query, delete and list services,
 * while comments get query and delete services and an empty list service name.
 */
@BrilabexServiceMappings(mappings = 
{
	@BrilabexServiceMapping(name = "BlogEntries", description = "Entries", queryService = "GetBlogEntry", deleteService = "DeleteBlogEntry", listService = "GetBlogEntries"),
	@BrilabexServiceMapping(name = "Comments", description = "Comments", queryService = "GetComment", deleteService = "DeleteComment", listService = "")})

public class NeoBlogEngine extends NeoCollaborationEngine<NeoBlogEntryDataProvider, IThingModelProvider> implements BlogServiceProvider
{
	// Shared by all instances; errors are logged against the instance name through LogUtilities.
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(NeoBlogEngine.class);
	
	public NeoBlogEngine(String id, String name) 
	{
		// Each engine gets its own new data provider, and the thing model provider comes from
		// whichever model provider is active when the engine is constructed.
		super(id, name, new NeoBlogEntryDataProvider(), ModelProviderFactory.getActiveModelProvider().getThingModelProvider());

	}

	@Override
	protected BrilabexRelationshipTypes getType() 
	{
		return BrilabexRelationshipTypes.Blog;
	}


	@Override
	public BlogEntry getBlogEntryByID(String blogEntryID) throws Exception 
	{
		// Failures are logged and swallowed, so callers get null rather than an exception for an
		// unknown ID or one that does not name a blog entry.
		try {
			return getBlogEntryByNode(NodeUtilities.getNodeFromID(blogEntryID));
		} catch (Exception ex) {
			Object[] params = new Object[1];
			params[0] = ex.getMessage();
			LogUtilities.logInstanceError(this.getName(), _logger, "Unable to load blog entry: {}", params);
		}
		
		return null;
	}
	
	@Override
	public String getBlogEntryIDForComment(Comment blogComment) 
	{
		// Looks up the comment node's parent of type BlogEntry and returns that parent's ID.
		return NodeUtilities.getTypedParentID(blogComment.getID(), BrilabexRelationshipTypes.BlogEntry);
	}
	
	@Override
	public String addBlogEntry(BlogEntry blogEntry) throws Exception 
	{	
		String newBlogEntryID = null;
		try 
		{
			// addEntry sets the entry's ID when it creates a node, so indexing comes after storing
			// and the indexed entry already carries its node ID.
			newBlogEntryID = this.getDataProvider().addEntry(blogEntry, this.getExecutionContext());
			// This write passes false where updateBlogEntry passes true; otherwise the two calls
			// match.
			IndexUtilities.writeCollaborationIndex(this.getName(), BrilabexRelationshipTypes.Blog, this.getContentIndex(), false, blogEntry);
			return newBlogEntryID;
		} 
		catch (Exception ex) 
		{
			throw new Exception("Unable to add blog entry: " + ex.getMessage());
		}
	}

	@Override
	public void deleteBlogEntry(BlogEntry blogEntry) throws Exception 
	{
		try 
		{
			if (blogEntry.getID() == null)
				throw new Exception("Invalid BlogEntry ID");
			
			// The index entry is removed while the node still exists, since deleteEntry deletes
			// the node itself.
			Node neoBlogEntry = NodeUtilities.getNodeFromID(blogEntry.getID());
			IndexUtilities.removeNodeFromIndex(neoBlogEntry, this.getContentIndex());
			this.getDataProvider().deleteEntry(blogEntry, this.getExecutionContext());
		} 
		catch (Exception ex) 
		{
			throw new Exception("Unable to delete blog entry : " + ex.getMessage());
		}
	}
	
	@Override
	public InfoTable rawQueryBlogEntries(Double maxItems, String source, TagCollection tags, TagCollection sourceTags, String sortOrder, DateTime startDate, DateTime endDate, boolean getComments) throws Exception 
	{		
		InfoTable blogEntries = null;
		
		// The comments column filled further down is only put when getComments is true, matching
		// this choice of data shape.
		if (getComments)
			blogEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("BlogEntryWithComments");
		else
			blogEntries = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.BlogEntry);
		
		// A null limit becomes 500 rows, applied by topN only after sorting, so every entry node
		// is still loaded.
		if (maxItems == null)
			maxItems = Double.valueOf(500.0);
		
		Timespan timespan = new Timespan(startDate, endDate, "");
		
		try 
		{ 
			// Every entry node is loaded in full before filtering, so cost grows with the total
			// number of entries, not with maxItems.
			for (Node nBlogEntry : getAllCollaborationEntries()) 
			{			
				BlogEntry blogEntry = this.getDataProvider().getEntryById(NodeUtilities.getIDFromNode(nBlogEntry), this.getExecutionContext());							
				
				if ((timespan != null) && !timespan.containsInstant(blogEntry.getTimestamp()))
					continue;
				
				// Source matching ignores case and is skipped entirely when source is null or
				// empty.
				if (StringUtilities.isNonEmpty(source) && !source.equalsIgnoreCase(blogEntry.getSource()))
					continue;

				// A null or empty tag collection places no restriction on entries.
				if ((tags != null) && (tags.size() > 0) && (!blogEntry.getTags().matches(tags)))
					continue;
					
				if ((sourceTags != null) && (sourceTags.size() > 0)) 
				{	
					// Source tags are checked on the contributing thing: the node's raw source
					// property is resolved with findSource, and entries with no source or an
					// unresolvable one are dropped whenever source tags are given.
					String entrySource = (String)nBlogEntry.getProperty("source", null);
					if (entrySource == null)
						continue;
					 					 
					RootEntity sourceThing = ContributionUtilities.findSource(entrySource);
					if ((sourceThing == null) || !sourceThing.getTags().matches(sourceTags))
						continue;
				}
						
				ValueCollection values = blogEntry.toValueCollection();	
				// A failed comment count still yields a row, with an empty integer value for
				// count.
				try {
					values.put("count", new IntegerPrimitive(Integer.valueOf(getCommentCount(blogEntry))));
				} 
				catch (Exception eComments) {
					values.put("count", new IntegerPrimitive());
				}
				
				if (getComments) 
				{
					// A failure loading comments still yields a row, with an empty table value for
					// comments.
					try {
						InfoTable comments = getComments(blogEntry);
						values.put("comments", new InfoTablePrimitive(comments));
					} 
					catch (Exception eComments) {
						values.put("comments", new InfoTablePrimitive());
					}
				}
				
				values.put("lastUpdated", values.get("lastUpdated"));
				blogEntries.addRow(values);				
			}
			
			SortCollection sorts = new SortCollection();
			// Sticky status is the first sort key, so the chosen ordering only ranks entries
			// within the same sticky state.
			sorts.addSort(new GenericSorter("isSticky", false));
			
			// Order names compare ignoring case, so "mostactive" selects the count key; null or
			// unrecognised names fall back to the timestamp key.
			if (sortOrder == null) sortOrder = BlogOrdering.Newest.name();
			
			if (sortOrder.equalsIgnoreCase(BlogOrdering.MostActive.name())) 
			{
				sorts.addSort(new GenericSorter("count", false));
			} 
			else if (sortOrder.equalsIgnoreCase(BlogOrdering.HighestRated.name())) 
			{ 
				sorts.addSort(new GenericSorter("ratingAverage", false));
			}
			else if (sortOrder.equalsIgnoreCase(BlogOrdering.LastUpdated.name())) 
			{ 
				sorts.addSort(new GenericSorter("lastUpdated", false));
			}
			else
				sorts.addSort(new GenericSorter("timestamp", false));
			
			blogEntries.sortRows(sorts);
			// Truncation follows sorting; for example, maxItems 2.9 keeps at most 2 rows because
			// intValue drops the fraction.
			blogEntries.topN(maxItems.intValue());
			
			return blogEntries;
		} 
		catch (Exception ex) 
		{	
			throw new Exception("Unable to get blog entries: " + ex.getMessage());
		}
	}
	
	@Override
	public InfoTable rawSearchBlogEntries(Double maxItems, String searchExpression, String source, TagCollection tags, TagCollection sourceTags, String sortOrder, DateTime startDate, DateTime endDate, boolean getComments) throws Exception 
	{
		InfoTable blogEntries = null;
		
		if (getComments)
			blogEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("BlogEntryWithComments");
		else
			blogEntries = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.BlogEntry);

		try 
		{	
			// The same content index that add, update, delete and purge maintain is the source of
			// candidates here.
			Index<Node> fulltextIndexService = getContentIndex();
			
			if (maxItems == null)
				maxItems = Double.valueOf(500.0);
			
			Timespan timespan = null;
			// With both dates null no timespan is built, so no date filter applies.
			if ((startDate != null) || (endDate != null)) 
				timespan = new Timespan(startDate, endDate, "");	
				
			HashSet<String> resultNodes = new HashSet<String>();
			
			IndexHits<Node> nodes;
			// An expression of exactly * matches every indexed document; anything else is a
			// full-text query on the content field, and a null expression fails here and surfaces
			// as the wrapped search exception.
			if (searchExpression.equals("*"))
				nodes = fulltextIndexService.query(new MatchAllDocsQuery());
			else
				nodes = fulltextIndexService.query("content", searchExpression);
			
			for (Node node : nodes) 
			{
				String nodeID = NodeUtilities.getIDFromNode(node);
				// Each hit is mapped to its entry through the hit node's entryId property, and the
				// set makes an entry reached by several hits load and appear once.
				String entryID = (String)NodeUtilities.getPropertyFromID(nodeID, "entryId");

				if (!resultNodes.contains(entryID)) 
				{
					// The ID is recorded before filtering, so an entry rejected once is not
					// re-examined on later hits.
					resultNodes.add(entryID);
					BlogEntry blogEntry = this.getDataProvider().getEntryById(entryID, this.getExecutionContext());
					
					if ((timespan != null) && !timespan.containsInstant(blogEntry.getTimestamp()))
						continue;
					
					// A non-null empty source is still compared here, so it keeps only entries
					// whose source equals it ignoring case.
					if ((source != null) && !source.equalsIgnoreCase(blogEntry.getSource()))
						continue;
					
					if ((tags != null) && (tags.size() > 0) && (!blogEntry.getTags().matches(tags)))
						continue;
						
					if ((sourceTags != null) && (sourceTags.size() > 0)) 
					{
						// Source tags resolve from the loaded entry's source rather than from the
						// raw node property used by the listing.
						String entrySource = blogEntry.getSource();
						if (entrySource == null)
							continue;
						 					 		
						RootEntity sourceThing = ContributionUtilities.findSource(entrySource);
						if ((sourceThing == null) || !sourceThing.getTags().matches(sourceTags))
							continue;
					}
					
					ValueCollection values = blogEntry.toValueCollection();	
					try {
						values.put("count", new IntegerPrimitive(Integer.valueOf(getCommentCount(blogEntry))));
					} 
					catch (Exception eComments) {
						values.put("count", new IntegerPrimitive());
					}
					
					values.put("lastUpdated", values.get("lastUpdated"));
					
					if (getComments) {
						try {
							InfoTable comments = getComments(blogEntry);
							values.put("comments", new InfoTablePrimitive(comments));
						} 
						catch (Exception eComments) {
							values.put("comments", new InfoTablePrimitive());
						}
					}
					
					blogEntries.addRow(values);
				}
			}
			
			// Hits are closed once iteration ends, before sorting begins.
			nodes.close();
			SortCollection sorts = new SortCollection();
			sorts.addSort(new GenericSorter("isSticky", false));
			
			if (sortOrder == null) sortOrder = BlogOrdering.Newest.name();
			
			if (sortOrder.equalsIgnoreCase(BlogOrdering.MostActive.name()))
			{
				sorts.addSort(new GenericSorter("count", false));
			}
			else if (sortOrder.equalsIgnoreCase(BlogOrdering.LastUpdated.name())) 
			{ 
				sorts.addSort(new GenericSorter("lastUpdated", false));
			} 
			else if (sortOrder.equalsIgnoreCase(BlogOrdering.HighestRated.name())) 
			{ 
				sorts.addSort(new GenericSorter("ratingAverage", false));
			}
			else
			{	
				sorts.addSort(new GenericSorter("timestamp", false));
			}
			blogEntries.sortRows(sorts);
			blogEntries.topN(maxItems.intValue());
			
			return blogEntries;
		} 
		catch (Exception ex) 
		{ 
			throw new Exception("Unable to search blog entries: " + ex.getMessage());
		}
	}

	@Override
	public void purgeBlogEntries(DateTime startDate, DateTime endDate) throws Exception 
	{
		// Null bounds widen the purge to start at the epoch and end one day before now, so a call
		// with both null deletes entries stamped more than about a day ago.
		if (startDate == null) startDate = new DateTime(0L); 
		if (endDate == null) endDate = new DateTime().minusDays(1);
		Timespan timespan = new Timespan(startDate, endDate, "");
		
		try 
		{
			for (Node nBlogEntry : getAllCollaborationEntries()) 
			{	
				BlogEntry blogEntry = this.getDataProvider().getEntryById(NodeUtilities.getIDFromNode(nBlogEntry), this.getExecutionContext());

				// As in deleteBlogEntry, the node is removed from the content index before the
				// entry is deleted.
				if (timespan.containsInstant(blogEntry.getTimestamp()))
				{
					IndexUtilities.removeNodeFromIndex(nBlogEntry, this.getContentIndex());
					this.getDataProvider().deleteEntry(blogEntry, this.getExecutionContext());
				}
			}
		} 
		catch (Exception ex) 
		{
			throw new Exception("Unable to purge blog entries: " + ex.getMessage());
		} 		
	}

	@Override
	public void updateBlogEntry(BlogEntry blogEntry) throws Exception 
	{
		try 
		{
			if (blogEntry.getID() == null)
				throw new Exception("Invalid BlogEntry ID");
			
			// The ID check above keeps a null ID from reaching addEntry, which writes into the
			// node it finds for this ID; the index write then passes true.
			this.getDataProvider().addEntry(blogEntry, this.getExecutionContext());
			IndexUtilities.writeCollaborationIndex(this.getName(),  BrilabexRelationshipTypes.Blog, this.getContentIndex(), true, blogEntry);

		} 
		catch (Exception ex) 
		{
			throw new Exception("Unable to update blog entry: " + ex.getMessage());
		}	
	}

	@Override
	public void dispose() throws Exception 
	{
		try 
		{
			// No per-entry index removal happens here; the whole content index is deleted
			// afterwards instead.
			for (Node nEntry : getAllCollaborationEntries()) 
			{
				BlogEntry entry = this.getDataProvider().getEntryById(NodeUtilities.getIDFromNode(nEntry), this.getExecutionContext());
				this.getDataProvider().deleteEntry(entry, this.getExecutionContext());
			}
			
			try 
			{
				// A failure deleting the index is ignored, so dispose still completes once all
				// entries are deleted.
				getContentIndex().delete();
			} 
			catch (Exception eDeleteIndex) 
			{/* failure to delete the index is ignored */}	
		} 
		catch (Exception ex) 
		{
			throw new Exception("Unable to dispose of blog entries: " + ex.getMessage());
		}
	}
		
	// Returns null after logging when loading fails, including when the node is not a blog entry.
	private BlogEntry getBlogEntryByNode(Node nBlogEntry) throws Exception
	{
		BlogEntry blogEntry = null;
		
		try 
		{
			blogEntry = this.getDataProvider().getEntryById(NodeUtilities.getIDFromNode(nBlogEntry), this.getExecutionContext());
		} 
		catch (Exception ex) 
		{
			Object[] params = new Object[1];
			params[0] = ex.getMessage();
			
			LogUtilities.logInstanceError(this.getName(), _logger, "Unable to load blog entry: {}", params);
		}
		
		return blogEntry;
	}
}

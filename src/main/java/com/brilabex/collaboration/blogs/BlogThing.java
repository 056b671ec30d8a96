/*
 * Exposes a blog as platform services for adding, updating, deleting, rating, listing and
 * searching blog entries and their comments, with all storage going through getEngine().
 * initializeThing must run first, because it builds the persistence provider with
 * BlogEngine.createInstance from this thing's ID, name, provider name, item entity type and custom
 * config; dispose releases that engine after the superclass. Adding, updating or deleting an entry
 * and adding a comment each fire an event through EntryChangeEventHelper, and comment changes also
 * refresh the parent entry's lastUpdated. Every list, query and search service funnels into a
 * single findBlogEntries call, differing only in which filters are null and whether comments are
 * included.
 */
package com.brilabex.collaboration.blogs;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.collaboration.Comment;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datastorage.DataThingWithEvents;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.common.BlogEngine;
import com.brilabex.persistence.common.BlogServiceProvider;
import com.brilabex.persistence.common.EntryId;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.things.events.EntryChangeEventHelper;
import com.brilabex.types.IFeed;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.structs.Location;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * The annotations declare the Blog shape and map the BlogEntries and Comments collections to this
 * class's query, delete and list services. Comments has an empty list service, so comments are
 * listed per entry through GetComments instead. They also define a single-row configuration table
 * holding one infotable field, customConfigTable.
 */
@BrilabexImplementedShapeDefinitions(shapes = {
    @BrilabexImplementedShapeDefinition(name = "Blog") })
@BrilabexServiceMappings(mappings = {
    @BrilabexServiceMapping(name = "BlogEntries", description = "Entries", queryService = "GetBlogEntry", deleteService = "DeleteBlogEntry", listService = "GetBlogEntries"),
    @BrilabexServiceMapping(name = "Comments", description = "Comments", queryService = "GetComment", deleteService = "DeleteComment", listService = "") })
@BrilabexConfigurationTableDefinitions(tables = {
		@BrilabexConfigurationTableDefinition(name = "PersistenceProviderCustomSettings", description = "Configurable options to tune Blog performance", isMultiRow = false, ordinal = 2, dataShape = 
			@BrilabexDataShapeDefinition(fields = { 
					@BrilabexFieldDefinition(name = "customConfigTable", description = "Persistence Provider Custom Config Table", baseType = "INFOTABLE", aspects = {"friendlyName:Persistence Provider Custom Settings Table"}, ordinal = 0)
			})
		)
}) 

public class BlogThing extends DataThingWithEvents<BlogServiceProvider> implements IFeed {

    private static final long serialVersionUID = -6360929117780270165L;
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BlogThing.class);

    public BlogThing() {
    }

    @Override
    public void initializeEntity(ContextType contextType) throws Exception {
        super.initializeEntity(contextType);
    }

    @Override
    public void initializeThing(ContextType contextType) throws Exception {
        // The superclass initialization runs before the engine is created, so the engine is built
        // only after the inherited setup has finished.
        super.initializeThing(contextType);
        // The engine is keyed by this thing's ID and name and told that its items are BlogEntry
        // records, the value getItemEntityType returns.
        _serviceProvider = BlogEngine.createInstance(this.getID(), this.getName(), 
        		_persistenceProviderName, this.getItemEntityType(),_persistenceProviderCustomConfig);
    }

    @Override
    public void dispose() throws Exception {
        super.dispose();
        // The engine is disposed only after the superclass, so anything the superclass does while
        // disposing can still reach storage.
        getEngine().dispose();
    }

    // Creates a comment either directly on a blog entry or as a reply to an existing comment, and
    // returns the stored comment's ID. A null blogEntryId stores nothing and returns null. A
    // missing entry, a missing parent comment, or a parent that belongs to a different entry
    // raises an Exception. Both branches refresh the entry's lastUpdated from the comment's own
    // timestamp and fire a comment event.
    @BrilabexServiceDefinition(name = "AddComment", description = "Add a comment to a specific blog entry or blog comment", category = "Comments")
    @BrilabexServiceResult(name = "result", description = "Created blog comment ID", baseType = "STRING")
    public String AddComment(
        @BrilabexServiceParameter(name = "blogEntryId", description = "Blog entry ID", baseType = "STRING") String blogEntryId,
        @BrilabexServiceParameter(name = "blogCommentId", description = "Existing blog comment ID", baseType = "STRING") String blogCommentId,
        @BrilabexServiceParameter(name = "timestamp", description = "Date and time for blog entry", baseType = "DATETIME") DateTime timestamp,
        @BrilabexServiceParameter(name = "location", description = "Location of the entry", baseType = "LOCATION") Location location,
        @BrilabexServiceParameter(name = "source", description = "Source of the entry (person/thing)", baseType = "STRING") String source,
        @BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
        @BrilabexServiceParameter(name = "content", description = "Content of the entry", baseType = "STRING") String content,
        @BrilabexServiceParameter(name = "tags", description = "Tags for the entry", baseType = "TAGS", aspects = {"tagType:DataTags"}) TagCollection tags) throws Exception {

          // The comment is fully populated before the entry is validated. The collaboration entry
          // ID is the raw blogEntryId argument, while the entry ID set below comes from the stored
          // entry.
          Comment blogComment = new Comment();
          blogComment.assignValues(source, sourceType, location, timestamp, tags);
          blogComment.setContent(content);
          blogComment.setContainerID(getID());
          blogComment.setCollaborationEntryId(blogEntryId);
          // The ID stays null when no blogEntryId is given, because the whole storing block is
          // skipped.
          String commentId = null;
          if (blogEntryId != null) {
              BlogEntry blogEntry = getEngine().getBlogEntryByID(blogEntryId);
              if (blogEntry == null) {
                  throw new Exception("Invalid Blog Entry");
              }
              // The entry's full ID from the store is used here, not the caller's string, so the
              // stored link matches what getBlogEntryByID returns.
              blogComment.setEntryID(blogEntry.getID());
              // A null or empty blogCommentId means a top-level comment on the entry. Any other
              // value is treated as a reply and must name an existing comment.
              if (StringUtilities.isNonEmpty(blogCommentId)) {
                  Comment existingComment = getEngine().getCommentByID(blogCommentId);
                  if (existingComment == null) {
                      throw new Exception("Invalid Blog Comment");
                  } else {
                	  // The parent is accepted if either of two IDs matches. The first check
                	  // compares the parent's collaboration entry ID with the entry's
                	  // getEntryID(). Only if that fails is the entry's full ID parsed with
                	  // EntryId.fromIdString, and its entry part compared with the parent's entry
                	  // ID. The exception is thrown only when both comparisons differ.
                	  if (!existingComment.getCollaborationEntryId().equals(blogEntry.getEntryID())) {
	                	  EntryId entryId = EntryId.fromIdString(blogEntry.getID());
	                	  if (!existingComment.getEntryID().equals(entryId.getEntryId())) {
	                		  throw new Exception("Parent Comment Is Not Associated With This Blog Entry");
	                	  }
                	  }
                  }
                  // For a reply, the parent is the existing comment rather than the entry, which
                  // produces a threaded structure.
                  blogComment.setParentID(existingComment.getID());
                  commentId = getEngine().addComment(this, blogComment);
                  // lastUpdated is taken from the new comment's timestamp, whatever assignValues
                  // set it to, rather than from the current time as UpdateComment does.
                  blogEntry.setLastUpdated(blogComment.getTimestamp());
                  getEngine().updateLastUpdated(blogEntry);
                  
                  // The event carries the caller's blogEntryId string, the new comment ID and the
                  // parent comment ID.
                  EntryChangeEventHelper.triggerEntryCommentEvent(this, 
                		 RelationshipTypes.BrilabexRelationshipTypes.BlogEntry.name(), blogEntryId, 
           	  	  	   commentId, blogCommentId);
                  
              } else {
            	 // For a top-level comment, the parent ID is the blog entry's own ID.
            	 blogComment.setParentID(blogEntry.getID());
            	 commentId = getEngine().addComment(this, blogComment);
                 blogEntry.setLastUpdated(blogComment.getTimestamp());
                 getEngine().updateLastUpdated(blogEntry);                              
                 // Here blogCommentId is null or empty, so the event reports no parent comment.
                 EntryChangeEventHelper.triggerEntryCommentEvent(this, 
                		 	RelationshipTypes.BrilabexRelationshipTypes.BlogEntry.name(), blogEntryId, 
                  	  	   commentId, blogCommentId);
                  
              }              
          }
          return commentId;
    }
    
    // Edits an existing comment in place. A missing comment gets a NOT_FOUND
    // InvalidRequestException. No change event is fired.
    @BrilabexServiceDefinition(name = "UpdateComment", description = "Update a comment for a specific blog comment id", category = "Comments")
    public void UpdateComment(@BrilabexServiceParameter(name = "blogCommentId", description = "Existing blog comment ID", baseType = "STRING") String blogCommentId,
            @BrilabexServiceParameter(name = "timestamp", description = "Date and time for comment entry", baseType = "DATETIME") DateTime timestamp,
            @BrilabexServiceParameter(name = "location", description = "Location of the entry", baseType = "LOCATION") Location location,
            @BrilabexServiceParameter(name = "source", description = "Source of the entry (person/thing)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
            @BrilabexServiceParameter(name = "content", description = "Content of the entry", baseType = "STRING") String content,
            @BrilabexServiceParameter(name = "tags", description = "Tags for the entry", baseType = "TAGS", aspects = {"tagType:DataTags"}) TagCollection tags) throws Exception {

        Comment blogComment = getEngine().getCommentByID(blogCommentId);
        if (blogComment == null) {
        	throw new InvalidRequestException("CommentID " + blogCommentId + " Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // overwriteValues is used rather than the assignValues used on creation. Content, by
        // contrast, is replaced only when a non-null value is passed, so passing null keeps the
        // old text.
        blogComment.overwriteValues(source, sourceType, location, timestamp, tags);
        if(content != null) {
        	blogComment.setContent(content);
        }
        
        //Determine if we need to reset the entry's lastUpdated time
        String blogEntryId = getEngine().getBlogEntryIDForComment(blogComment);
        // If the engine cannot resolve the owning entry, or that entry no longer exists, the
        // refresh is skipped silently and the comment is still saved.
        if (blogEntryId != null) {
        	BlogEntry blogEntry = getEngine().getBlogEntryByID(blogEntryId);
        	if (blogEntry != null) {
	        	// Unlike AddComment, the entry's lastUpdated becomes the current time, not the
	        	// comment's timestamp.
	        	blogEntry.setLastUpdated(DateTime.now());
	        	getEngine().updateLastUpdated(blogEntry);
        	}
        }
        
        // The comment is written after the entry's lastUpdated has already been stored, so a
        // failure here leaves the entry's new lastUpdated in place.
        getEngine().updateComment(blogComment);
    }
    
    // Removes one comment through the engine. It neither fires an event nor touches the entry's
    // lastUpdated, and what happens to replies under the comment is left to the engine.
    @BrilabexServiceDefinition(name = "DeleteComment", description = "Delete a blog comment given a specific blog comment ID", category = "Comments")
    public void DeleteComment(@BrilabexServiceParameter(name = "blogCommentId", description = "Blog comment id", baseType = "STRING") String blogCommentId) throws Exception {
        Comment blogComment = getEngine().getCommentByID(blogCommentId);
        if (blogComment == null) {
            throw new Exception("Blog comment does not exist");
        }
        getEngine().deleteComment(blogComment);
    }

    // Records a rating for an entry and returns whatever number the engine's addRating yields. The
    // checks run in a fixed order: missing ID first, then entry existence, then a null rating,
    // then the range. The range is inclusive, so 1.0 and 5.0 pass, 3.5 passes, and 0.5 or 5.1 are
    // rejected.
    @BrilabexServiceDefinition(name = "RateContent", description = "Rate an entry given a specific entry ID", category = "Rating")
    @BrilabexServiceResult(name = "Rating", description = "Rating", baseType = "NUMBER")
    public Double RateContent(@BrilabexServiceParameter(name = "entryId", description = "Entry id", baseType = "STRING") String entryId,
        @BrilabexServiceParameter(name = "rating", description = "Rating", baseType = "NUMBER") Double rating) throws Exception {
        if (entryId != null) {
            // The lookup goes through getCollaborationEntryByID, which asks the engine for a blog
            // entry, so only IDs the engine resolves as blog entries can be rated.
            CollaborationEntry entry = getCollaborationEntryByID(entryId);
            if (entry == null) {
                throw new Exception("Invalid Entry");
            }

            if (rating == null) {
                throw new Exception("No Rating Provided");
            }

            if (rating < 1.0d || rating > 5.0d) {
                throw new Exception("Invalid Rating (Must be 1-5)");
            }

            return getEngine().addRating(entry, rating);
        } else {
            throw new Exception("No Entry ID provided");
        }
    }

    // Creates a new entry and returns its engine-assigned ID. A null or empty title is rejected
    // with NOT_ACCEPTABLE before anything is built. Afterwards an "Add" change event is fired for
    // the new ID.
    @BrilabexServiceDefinition(name = "AddBlogEntry", description = "Add a new blog entry", category = "BlogEntries")
    @BrilabexServiceResult(name = "result", description = "New blog entry ID", baseType = "STRING")
    public String AddBlogEntry(@BrilabexServiceParameter(name = "title", description = "Blog entry title", baseType = "STRING") String title,
        @BrilabexServiceParameter(name = "timestamp", description = "Time of the blog entry", baseType = "DATETIME") DateTime timestamp,
        @BrilabexServiceParameter(name = "location", description = "Location", baseType = "LOCATION") Location location,
        @BrilabexServiceParameter(name = "source", description = "Source of the blog entry", baseType = "STRING") String source,
        @BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
        @BrilabexServiceParameter(name = "content", description = "Blog entry content", baseType = "STRING") String content,
        @BrilabexServiceParameter(name = "tags", description = "Tags for the entry", baseType = "TAGS", aspects = {"tagType:DataTags"}) TagCollection tags) throws Exception {

        if (StringUtilities.isNullOrEmpty(title)) {
            throw new InvalidRequestException("Blog Title Must Be Provided", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        
        BlogEntry blogEntry = new BlogEntry();
        blogEntry.assignValues(source, sourceType, location, timestamp, tags);
        blogEntry.setContainerID(this.getID());
        blogEntry.setTitle(title);
        blogEntry.setContent(content);        
        // lastUpdated starts at the current time regardless of the timestamp argument. For
        // example, a backdated timestamp still gets a lastUpdated of now.
        DateTime updateTime = DateTime.now();
        blogEntry.setLastUpdated(updateTime);
       
        String blogEntryId = getEngine().addBlogEntry(blogEntry);     
        
        EntryChangeEventHelper.triggerEntryChangeEvent(this, 
        	  RelationshipTypes.BrilabexRelationshipTypes.BlogEntry.name(), "Add", blogEntryId);
        
        return blogEntryId;
    }

    // Edits an existing entry. A missing entry gets a NOT_FOUND InvalidRequestException. It always
    // stamps lastUpdated with the current time, saves, and then fires an "Update" event.
    @BrilabexServiceDefinition(name = "UpdateBlogEntry", description = "Update a blog entry", category = "BlogEntries")
    public void UpdateBlogEntry(@BrilabexServiceParameter(name = "blogEntryId", description = "Blog entry id", baseType = "STRING") String blogEntryId,
            @BrilabexServiceParameter(name = "title", description = "Blog entry title", baseType = "STRING") String title,
            @BrilabexServiceParameter(name = "timestamp", description = "Date and time for blog entry", baseType = "DATETIME") DateTime timestamp,
            @BrilabexServiceParameter(name = "location", description = "Location of the entry", baseType = "LOCATION") Location location,
            @BrilabexServiceParameter(name = "source", description = "Source of the entry (person/thing)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "content", description = "Content of the entry", baseType = "STRING") String content,
            @BrilabexServiceParameter(name = "tags", description = "Tags for the entry", baseType = "TAGS", aspects = {"tagType:DataTags"}) TagCollection tags) throws Exception {

    	
        BlogEntry blogEntry = getEngine().getBlogEntryByID(blogEntryId);
        if (blogEntry == null) {
        	throw new InvalidRequestException("BlogEntryID " + blogEntryId + " Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        
        // The source is passed through unconditionally, unlike the other fields below. What a null
        // source does is up to assignSource.
        blogEntry.assignSource(source);      
        
        // Each remaining field changes only when a non-null value is supplied, so callers can send
        // just the fields they want to change. There is no sourceType parameter, so the source
        // type is never changed here.
        if (timestamp != null ) {
        	blogEntry.setTimestamp(timestamp);
        }
        if (location != null) {
        	blogEntry.setLocation(location);        	
        }
        if (tags != null) {
        	blogEntry.setTags(tags);
        }
        if(title != null) {
        	blogEntry.setTitle(title);
        }
        if(content != null) {
        	blogEntry.setContent(content);
        }

        
        blogEntry.setLastUpdated(DateTime.now());
        getEngine().updateBlogEntry(blogEntry);
        
        EntryChangeEventHelper.triggerEntryChangeEvent(this, 
           	  RelationshipTypes.BrilabexRelationshipTypes.BlogEntry.name(), "Update", blogEntryId);
    }
    
    // Sets the sticky flag on an entry. Existence is checked before the flag value, so an unknown
    // ID reports NOT_FOUND even when isSticky is null. It changes neither lastUpdated nor fires an
    // event.
    @BrilabexServiceDefinition(name = "SetStickyStatus", description = "Update the sticky status for a blog entry", category = "BlogEntries")
    public void SetStickyStatus(@BrilabexServiceParameter(name = "blogEntryId", description = "Blog entry id", baseType = "STRING") String blogEntryId,
            @BrilabexServiceParameter(name = "isSticky", description = "Sticky status", baseType = "BOOLEAN") Boolean isSticky) throws Exception {
        BlogEntry blogEntry = getEngine().getBlogEntryByID(blogEntryId);
        if (blogEntry == null) {
        	throw new InvalidRequestException("BlogEntryID " + blogEntryId + " Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        if (isSticky == null) {
        	throw new InvalidRequestException("No Value Provided For Sticky Status", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        
        blogEntry.setSticky(isSticky);
        getEngine().updateBlogEntry(blogEntry);
    }

    // Deletes an entry through the engine, then fires a "Delete" event with the caller's ID.
    // Whether the entry's comments go with it is decided by the engine.
    @BrilabexServiceDefinition(name = "DeleteBlogEntry", description = "Delete a blog entry given a specific blog entry ID", category = "BlogEntries")
    public void DeleteBlogEntry(@BrilabexServiceParameter(name = "blogEntryId", description = "Blog entry id", baseType = "STRING") String blogEntryId) throws Exception {
        BlogEntry blogEntry = getEngine().getBlogEntryByID(blogEntryId);
        if (blogEntry == null) {
            throw new Exception("Blog entry does not exist");
        }
        getEngine().deleteBlogEntry(blogEntry);
        EntryChangeEventHelper.triggerEntryChangeEvent(this, 
           	  RelationshipTypes.BrilabexRelationshipTypes.BlogEntry.name(), "Delete", blogEntryId);

    }

    // Returns the engine's comments table for one entry. An unknown entry ID raises NOT_FOUND
    // rather than returning an empty table.
    @BrilabexServiceDefinition(name = "GetComments", description = "Retrieve a list of blog comments given a specific blog entry ID", category = "Comments")
    @BrilabexServiceResult(name = "result", description = "Blog comments", baseType = "INFOTABLE", aspects = {"dataShape:Comment"})
    public InfoTable GetComments(@BrilabexServiceParameter(name = "blogEntryId", description = "Blog entry id", baseType = "STRING") String blogEntryId) throws Exception {
        BlogEntry blogEntry = getEngine().getBlogEntryByID(blogEntryId);
        if (blogEntry == null) {
            throw new InvalidRequestException("Blog Entry " + "[" + blogEntryId + "]" + " does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        return getEngine().getComments(blogEntry);
    }
  
    @BrilabexServiceDefinition(name = "QueryBlogEntries", description = "Retrieve a list of all blog entries filtered tags, source, and optional an date range", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "All blog entries", baseType = "INFOTABLE", aspects = {"dataShape:BlogEntry"})
    public InfoTable QueryBlogEntries(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "source", description = "Source of this entry (optional)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:DataTags"}) TagCollection tags,
            @BrilabexServiceParameter(name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection sourceTags,
            @BrilabexServiceParameter(name = "sortOrder", description = "Sort Order (Newest, HighestRated, MostActive)", baseType = "STRING") String sortOrder,
            @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
            @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate) throws Exception {

        // maxItems is unboxed with intValue(), so a null maxItems throws, and a fractional value
        // is truncated: 10.9 becomes 10. The null second argument means no keyword search, and
        // false means comments are not included.
        return getEngine().findBlogEntries(maxItems.intValue(), null, source, tags, sourceTags, sortOrder, startDate, endDate, false);
    }
    
    @BrilabexServiceDefinition(name = "QueryBlogEntriesWithComments", description = "Retrieve a list of all blog entries filtered tags, source, and optional an date range - with all comments", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "All blog entries", baseType = "INFOTABLE", aspects = {"dataShape:BlogEntryWithComments"})
    public InfoTable QueryBlogEntriesWithComments(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "source", description = "Source of this entry (optional)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:DataTags"}) TagCollection tags,
            @BrilabexServiceParameter(name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection sourceTags,
            @BrilabexServiceParameter(name = "sortOrder", description = "Sort Order (Newest, HighestRated, MostActive)", baseType = "STRING") String sortOrder,
            @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
            @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate) throws Exception {

        // This is the same query as QueryBlogEntries; only the final true differs, asking the
        // engine to include comments.
        return getEngine().findBlogEntries(maxItems.intValue(), null, source, tags, sourceTags, sortOrder, startDate, endDate, true);
    }
    
    @BrilabexServiceDefinition(name = "PurgeBlogEntries", description = "Purge blog entries for a specified date range", category = "Maintenance")
    public void PurgeBlogEntries(
    @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
            @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate) throws Exception {

      // Both dates go to the engine unchanged. How null dates or an inverted range are treated is
      // up to purgeBlogEntries.
      getEngine().purgeBlogEntries(startDate, endDate);   
    }

    @BrilabexServiceDefinition(name = "SearchBlogEntries", description = "Retrieve a list of all blog entries filtered by keyword query and optional date range", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Matching entries", baseType = "INFOTABLE", aspects = {"dataShape:BlogEntry"})
    public InfoTable SearchBlogEntries(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "searchExpression", description = "Search expression", baseType = "STRING") String searchExpression,
            @BrilabexServiceParameter(name = "source", description = "Source", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:DataTags"}) TagCollection tags,
            @BrilabexServiceParameter(name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection sourceTags,
            @BrilabexServiceParameter(name = "sortOrder", description = "Sort Order (Newest, HighestRated, MostActive)", baseType = "STRING") String sortOrder,
            @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
            @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate) throws Exception {

        // This is the same call as QueryBlogEntries except that searchExpression is passed as the
        // keyword filter.
        return getEngine().findBlogEntries(maxItems.intValue(), searchExpression, source, tags, sourceTags, sortOrder, startDate, endDate, false);
    }

    // The Java parameters put sortOrder before sourceTags, unlike SearchBlogEntries. The values
    // still reach findBlogEntries in the same positions, with true asking for comments.
    @BrilabexServiceDefinition(name = "SearchBlogEntriesWithComments", description = "Retrieve a list of all blog entries filtered by keyword query and optional date range")
    @BrilabexServiceResult(name = "result", description = "Matching entries", baseType = "INFOTABLE", aspects = {"dataShape:BlogEntryWithComments"})
    public InfoTable SearchBlogEntriesWithComments(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "searchExpression", description = "Search expression", baseType = "STRING") String searchExpression,
            @BrilabexServiceParameter(name = "source", description = "Source", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:DataTags"}) TagCollection tags,
            @BrilabexServiceParameter(name = "sortOrder", description = "Sort Order (Newest, HighestRated, MostActive)", baseType = "STRING") String sortOrder,
            @BrilabexServiceParameter(name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection sourceTags,
            @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
            @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate) throws Exception {

        return getEngine().findBlogEntries(maxItems.intValue(), searchExpression, source, tags, sourceTags, sortOrder, startDate, endDate, true);
    }
    
    // Builds a per-month count of entries from up to 50000 entries, newest first. Each run of
    // consecutive entries with the same year and month becomes one row, stamped with the first day
    // of that month at midnight. For example, entries dated Mar 20, Mar 2 and Feb 14 give rows
    // (March 1, 2) and (February 1, 1), in that order. Entries beyond the 50000th are not counted.
    @BrilabexServiceDefinition(name = "GetBlogActivityHistory", description = "Retrieve a list of all blog entries by month")
    @BrilabexServiceResult(name = "result", description = "Count of blog entries by month", baseType = "INFOTABLE", aspects = {"dataShape:BlogHistory"})
    public InfoTable GetBlogActivityHistory() throws Exception {
    	    
    	InfoTable blogHistory = InfoTableInstanceFactory.createInfoTableFromDataShape("BlogHistory");
    	// Grouping relies on this newest-first order to keep each month's entries together. Under
    	// any other order the same month could produce several rows.
    	InfoTable blogEntries = GetBlogEntries(50000d,BlogOrdering.Newest.name());

    	// A lastYear of -1 means no month has started yet. It is what keeps an empty row from
    	// being written before the first entry, and what leaves the result empty when there are no
    	// entries.
    	int lastMonth = -1;
    	int lastYear = -1;
    	int count = 0;
    	ValueCollection blogEntryValues;
    	DateTime timestamp;
    	int year;
    	int month;
    	for(ValueCollection row : blogEntries.getRows()) {
    		blogEntryValues = row;
    		timestamp = (DateTime)blogEntryValues.get("timestamp").getValue();
    		year = timestamp.getYear();
    		month = timestamp.getMonthOfYear();
            // A change in either year or month closes the current run. Checking both keeps the
            // same month in different years, such as January 2020 and January 2021, apart.
            if (year != lastYear || month != lastMonth){
            	if (lastYear != -1) {
            		// The bucket date is built with Joda's zone-default constructor, while year
            		// and month were read from each entry's own timestamp.
            		timestamp = new DateTime(lastYear,lastMonth, 1, 0, 0, 0, 0);                
            		ValueCollection values = new ValueCollection();
            		values.put("timestamp", new DatetimePrimitive(timestamp));
            		values.put("count", new IntegerPrimitive(count));        		
                	blogHistory.addRow(values);
                	// count is reset to 0 and then incremented below, so the first entry of the
                	// new month counts as 1.
                	count = 0;
            	}
            	lastYear = year;
            	lastMonth = month;
            }     
            count++;
    	}
    	// The loop only writes a row when the month changes, so the final run is flushed here. The
    	// guard skips this when there were no entries.
    	if(lastYear != -1) {    		
        	timestamp = new DateTime(lastYear,lastMonth, 1, 0, 0, 0, 0);                
    		ValueCollection values = new ValueCollection();
    		values.put("timestamp", new DatetimePrimitive(timestamp));
    		values.put("count", new IntegerPrimitive(count));        		
        	blogHistory.addRow(values);
    	}
        return blogHistory;
    }

    @BrilabexServiceDefinition(name = "GetBlogEntries", description = "Retrieve a list of all blog entries", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "All blog entries", baseType = "INFOTABLE", aspects = {"dataShape:BlogEntry"})
    public InfoTable GetBlogEntries(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "sortOrder", description = "Sort Order (Newest, HighestRated, MostActive)", baseType = "STRING") String sortOrder) throws Exception {

        // This is an unfiltered listing: every filter is null, and only the size limit and sort
        // order apply. maxItems is truncated and must be non-null, as in QueryBlogEntries.
        return getEngine().findBlogEntries(maxItems.intValue(), null, null, null, null, sortOrder, null, null, false);
    }
    
    @BrilabexServiceDefinition(name = "GetBlogEntriesWithComments", description = "Retrieve a list of all blog entries with comments", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "All blog entries with comments", baseType = "INFOTABLE", aspects = {"dataShape:BlogEntryWithComments"})
    public InfoTable GetBlogEntriesWithComments(
    		@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "sortOrder", description = "Sort Order (Newest, HighestRated, MostActive)", baseType = "STRING") String sortOrder) throws Exception {

        // This is the same unfiltered listing with true, so each entry carries its comments.
        return getEngine().findBlogEntries(maxItems.intValue(), null, null, null, null, sortOrder, null, null, true);
    }

    // Returns a one-row table for a single entry. The table is created before the lookup, and an
    // unknown ID throws a plain Exception rather than returning an empty table.
    @BrilabexServiceDefinition(name = "GetBlogEntry", description = "Retrieve a blog entry given a specific blog entry ID", category = "BlogEntries")
    @BrilabexServiceResult(name = "result", description = "Blog entry", baseType = "INFOTABLE", aspects = {"dataShape:BlogEntry"})
    public InfoTable GetBlogEntry(@BrilabexServiceParameter(name = "blogEntryId", description = "Blog entry id", baseType = "STRING") String blogEntryId) throws Exception {
        InfoTable blogEntries = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.BlogEntry);
        BlogEntry blogEntry = getEngine().getBlogEntryByID(blogEntryId);
        if (blogEntry == null) {
            throw new Exception("Invalid Blog Entry");
        }

        ValueCollection values = blogEntry.toValueCollection();
        blogEntries.addRow(values);

        return blogEntries;
    }
    
    
    @BrilabexServiceDefinition(name = "GetBlogEntryWithComments", description = "Retrieve a blog entry given a specific blog entry ID, with comments", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Blog entry", baseType = "INFOTABLE", aspects = {"dataShape:BlogEntryWithComments"})
    public InfoTable GetBlogEntryWithComments(@BrilabexServiceParameter(name = "blogEntryId", description = "Blog entry id", baseType = "STRING") String blogEntryId) throws Exception {
        // The table uses the BlogEntryWithComments data shape, so the row can carry the extra
        // comments and count fields added below.
        InfoTable blogEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("BlogEntryWithComments");
        BlogEntry blogEntry = getEngine().getBlogEntryByID(blogEntryId);
        if (blogEntry == null) {
            throw new Exception("Invalid Blog Entry");
        }

        ValueCollection values = blogEntry.toValueCollection();
        
        // Failing to load the comments does not fail the service. The entry is still returned,
        // with an empty comments table and a count of 0.
        try {
        	InfoTable comments = getEngine().getComments(blogEntry);
        	values.put("comments", new InfoTablePrimitive(comments));
        	// count is the number of rows in the comments table returned for this entry.
        	values.put("count", new IntegerPrimitive(comments.getLength()));
        } catch(Exception eComments) {
			values.put("comments", new InfoTablePrimitive());
			values.put("count", new IntegerPrimitive(0));
        }
        blogEntries.addRow(values);
        
        return blogEntries;
    }
    
    @BrilabexServiceDefinition(name = "GetComment", description = "Retrieve a blog comment given a specific blog comment ID", category = "Comments")
    @BrilabexServiceResult(name = "result", description = "Blog comments", baseType = "INFOTABLE", aspects = {"dataShape:Comment"})
    public InfoTable GetComment(@BrilabexServiceParameter(name = "blogCommentId", description = "Blog comment id", baseType = "STRING") String blogCommentId) throws Exception {
        // The lookup and the not-found behaviour are entirely the engine's. This method adds no
        // existence check of its own.
        return getEngine().getCommentAsInfoTable(blogCommentId);
    }

    @Override
    public InfoTable getFeedEntries(String identifier, int numEntries) throws Exception {
        // The identifier argument is ignored. The feed is the newest numEntries entries, converted
        // to a Double for GetBlogEntries.
        return GetBlogEntries(new Double(numEntries), BlogOrdering.Newest.name());
    }

    @Override
    public RelationshipTypes.BrilabexRelationshipTypes getDataType() {
        // This reports the container as a Blog, while getItemEntityType reports its items as
        // BlogEntry.
        return RelationshipTypes.BrilabexRelationshipTypes.Blog;
    }

    @Override
    public RelationshipTypes.BrilabexRelationshipTypes getItemEntityType() {
        // This value is also what initializeThing hands to BlogEngine.createInstance.
        return RelationshipTypes.BrilabexRelationshipTypes.BlogEntry;
    }

    public String getItemEntityName() {
    	// This returns the same type as getItemEntityType, as its enum name string. It is the name
    	// used when firing entry events.
    	return RelationshipTypes.BrilabexRelationshipTypes.BlogEntry.name();
    }

    @Override
    public String getItemCollectionName() {
    	// The collection name BlogEntries matches the service mapping name declared for entries at
    	// the top of the class.
    	return RelationshipTypes.BrilabexRelationshipTypes.BlogEntries.name();
    }
    
    // This is used only by RateContent. It resolves IDs through the engine's blog-entry lookup and
    // returns the result as a CollaborationEntry.
    private CollaborationEntry getCollaborationEntryByID(String id) throws Exception {
        return getEngine().getBlogEntryByID(id);
    }
}

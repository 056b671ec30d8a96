/*
 * Exposes a wiki as platform services for pages, threaded comments, history, ratings and searches,
 * storing everything through the engine returned by getEngine. initializeServiceProvider creates
 * that engine and dispose releases it. Write services look up their target first, fill some
 * defaults, and pass any content through sanitizeContent. They then hand the object to the engine
 * and, for comment adds and page changes, fire an event naming the WikiPage type. Read services
 * either forward to engine queries or walk every page from getAllWikiPages themselves, adding a
 * comment count per row and stopping at maxItems, which is 500 when null. AddWikiPage stores an
 * empty parent ID when none is given, and the child-page listings default to that same empty ID.
 */
package com.brilabex.collaboration.wikis;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.collaboration.Comment;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datastorage.DataThingWithEvents;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.persistence.common.EntryId;
import com.brilabex.persistence.common.WikiServiceProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.types.IFeed;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;

/**
 * These annotations register the thing as implementing the Wiki shape. They map the WikiPages and
 * Comments collections to their query, delete and list services; Comments has an empty list
 * service. They also declare a single-row configuration table whose one INFOTABLE field,
 * customConfigTable, holds persistence provider settings.
 */
@com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions(
		shapes = {
			@com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition(name = "Wiki")
		})

@com.brilabex.metadata.annotations.BrilabexServiceMappings(
		mappings = {
			@com.brilabex.metadata.annotations.BrilabexServiceMapping(name = "WikiPages", description = "Entries", queryService = "GetWikiPage", deleteService = "DeleteWikiPage", listService = "GetWikiPages"),
			@com.brilabex.metadata.annotations.BrilabexServiceMapping(name = "Comments", description = "Comments", queryService = "GetComment", deleteService = "DeleteComment", listService = "") })

@BrilabexConfigurationTableDefinitions(tables = {
@BrilabexConfigurationTableDefinition(
		name = "PersistenceProviderCustomSettings",
		description = "Configurable options to tune Wiki performance",
		ordinal = 2,
		isMultiRow = false,
		dataShape = @BrilabexDataShapeDefinition(fields = {
			@BrilabexFieldDefinition(
					name = "customConfigTable",
					description = "Persistence Provider Custom Config Table",
					baseType = "INFOTABLE",
					aspects = {"friendlyName:Persistence Provider Custom Settings Table"},
					ordinal = 0)
		})
		)
})
public class WikiThing extends DataThingWithEvents<WikiServiceProvider> implements IFeed {
	
	/**
	 * UID
	 */
	private static final long serialVersionUID = 1788714391186842789L;
	
	// Element names that sanitizeContent removes from stored content. They are joined with "|"
	// into one case-insensitive pattern that drops the opening and closing tags but keeps the text
	// between them, so "<iframe src=x>hi</iframe>" becomes "hi". No word boundary follows the
	// name, so a tag whose name only starts with one of these, such as "<linkx>", is removed too.
	private static final String[] tagsToSanitize = {"script", "form", "iframe", "frame", "frameset", "object", "embed", "applet", "base", "meta", "link"};
	
	// Only delegates to the parent initialization.
	@Override
	public void initializeThing(ContextType eCType) throws Exception {
		super.initializeThing(eCType);
	}

	
	// Parent setup runs first, and the wiki engine is built only after it has returned.
	@Override
	protected void initializeServiceProvider() throws Exception {
		super.initializeServiceProvider();
		
		// The engine is built from this thing's ID and name, the persistence provider name and
		// custom config fields, and getItemEntityType, which is WikiPage here. Whatever the parent
		// call put in _serviceProvider is overwritten by this assignment.
		this._serviceProvider = com.brilabex.persistence.common.WikiEngine.createInstance(this.getID(), this.getName(), 
				this._persistenceProviderName, this.getItemEntityType(), this._persistenceProviderCustomConfig);
	}
	
	// The parent is disposed before the engine.
	@Override
	public void dispose() throws Exception {
		super.dispose();
		// This call relies on getEngine still returning the engine after super.dispose has run.
		this.getEngine().dispose();
	}

	// Comment Services
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="AddComment", 
			description="Add a comment to an existing page or comment", 
			category="Comments")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Created wiki comment ID", 
			baseType="STRING")
	public String AddComment (
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="wikiPageId", 
					description="Wiki page ID", 
					baseType="STRING") String wikiPageId,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter(
					name="wikiCommentId", 
					description="Existing wiki comment ID (optional)", 
					baseType="STRING") String commentId,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="timestamp", 
					description="Date and time for wiki comment", 
					baseType="DATETIME") DateTime timestamp,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="location", 
					description="Location of the entry", 
					baseType="LOCATION") Location location,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="source", 
					description="Source of the entry (person/thing)", 
					baseType="STRING") String source,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="sourceType", 
					description="Source type (optional)", 
					baseType="STRING") String sourceType,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="content", 
					description="Content of the entry", 
					baseType="STRING") String content,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="tags", 
					description="Tags for the entry", 
					baseType="TAGS", 
					aspects= {"tagType:DataTags"}) TagCollection tags) throws Exception {
		
		// -----------------------------------------------------
		// Validate Inputs
		// -----------------------------------------------------
		WikiPage page = this.getEngine().getWikiPageByID(wikiPageId);
		// A missing page is reported as NOT_FOUND through InvalidRequestException before any
		// comment object is built, so nothing is stored for an unknown page ID.
		if(page == null) {
			throw new InvalidRequestException("Wiki Page [" + wikiPageId + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		// A null timestamp becomes the current time, so each comment added here carries a time.
		if(timestamp == null) {
			timestamp = new DateTime();
		}

		// Both null and empty source fall back to the name of the calling security context.
		if(StringUtilities.isNullOrEmpty(source)) {
			// Use name of security context as source
			source = ThreadLocalContext.getSecurityContext().getName();
		}
		
		// Null tags become an empty collection before assignValues. AddWikiPage, by contrast,
		// passes its tags through unchanged.
		if(tags == null) {
			tags = new TagCollection();
		}
		
		// The comment is tied to this wiki by container ID and to the page twice. entryID gets the
		// stored page's own ID, while collaborationEntryId keeps the wikiPageId string as the
		// caller sent it. Content is sanitized before it is stored.
		Comment wikiComment = new Comment();
		wikiComment.assignValues(source, sourceType, location, timestamp, tags);
		wikiComment.setContent(sanitizeContent(content));
		wikiComment.setContainerID(this.getID());
		wikiComment.setEntryID(page.getID());
		wikiComment.setCollaborationEntryId(wikiPageId);
		
		// Only a non-empty commentId makes this a reply; null or "" falls through to the top-level
		// branch below.
		if(StringUtilities.isNonEmpty(commentId)) {
			// This is a child wiki comment
			Comment parent = this.getEngine().getCommentByID(commentId);
			// An unknown parent comment fails with a plain Exception rather than the NOT_FOUND
			// request error used for a missing page.
			if(parent == null) {
				throw new Exception("Invalid Wiki Comment");
			}
			
			// The parent must belong to the same page. It passes at once when its
			// collaborationEntryId equals the page ID. Otherwise the page ID is parsed as an
			// EntryId, and the parent's entryID must equal the parsed entry part. The reply is
			// rejected only when both comparisons fail, so a parent recorded under either ID form
			// is accepted.
			if(!parent.getCollaborationEntryId().equals(page.getID())) {
				EntryId entryId = EntryId.fromIdString(page.getID());
				if(!parent.getEntryID().equals(entryId.getEntryId())) {
					throw new Exception("Parent Comment Is Not Associated With This Wiki Page");
				}
			}
			
			// A reply's parent ID is the parent comment's ID, while a top-level comment's parent
			// ID is the page ID. The parent ID alone therefore tells the two kinds apart and forms
			// the thread tree.
			wikiComment.setParentID(parent.getID());
			String addedId  = "";
			addedId = this.getEngine().addComment(this, wikiComment);
			// The event carries the page ID, the new comment ID and the parent comment ID. It
			// fires only after addComment returns, so an insert that throws raises no event.
			com.brilabex.things.events.EntryChangeEventHelper.triggerEntryCommentEvent(this, RelationshipTypes.BrilabexRelationshipTypes.WikiPage.name(), wikiPageId, addedId, commentId);
			return addedId;
		}
		
		// This is a wiki comment
		wikiComment.setParentID(page.getID());
		String ret = "";
		// The engine assigns and returns the new comment's ID, which is both the event payload and
		// the service result.
		ret = this.getEngine().addComment(this, wikiComment);
		//This is a WikiPage comment, the first parameter is id of the wikipage and second parameter is the comment Id
		com.brilabex.things.events.EntryChangeEventHelper.triggerEntryCommentEvent(this, RelationshipTypes.BrilabexRelationshipTypes.WikiPage.name(), wikiPageId, ret, commentId);
		return ret;
	}
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="UpdateComment", 
			description="Update a comment with a specific comment ID", 
			category="Comments")
	public void UpdateComment(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter(
					name="wikiCommentId", 
					description="Existing wiki comment ID (optional)", 
					baseType="STRING") String wikiCommentID,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="timestamp", 
					description="Date and time for wiki comment", 
					baseType="DATETIME") DateTime timestamp,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="location", 
					description="Location of the entry", 
					baseType="LOCATION") Location location,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="source", 
					description="Source of the entry (person/thing)", 
					baseType="STRING") String source,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="sourceType", 
					description="Source type (optional)", 
					baseType="STRING") String sourceType,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="content", 
					description="Content of the entry", 
					baseType="STRING") String content,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="tags", 
				    description="Tags for the entry", 
				    baseType="TAGS", 
				    aspects= {"tagType:DataTags"}) TagCollection tags) throws Exception {
		// No page ID is taken; the comment is located by its own ID alone.
		Comment wikiComment = this.getEngine().getCommentByID(wikiCommentID);
		
		// An unknown comment ID is reported as NOT_FOUND before anything is changed.
		if(wikiComment == null) {
			throw new InvalidRequestException("CommentID " + wikiCommentID + " Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		// All descriptive fields go to overwriteValues as given, nulls included; what a null does
		// to a stored field is decided there. Content is handled separately below.
		wikiComment.overwriteValues(source, sourceType, location, timestamp, tags);
		// Null content leaves the stored text untouched. An empty string passes this check, and
		// sanitizeContent turns it into "", which clears the text.
		if(content != null){
		    wikiComment.setContent(sanitizeContent(content));
		}
		// Unlike AddComment, no event is triggered after the update.
		this.getEngine().updateComment(wikiComment);
	}

	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="GetComments", 
			description="Get a list of comments for a specific wiki page", 
			category="Comments")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Wiki comments", 
			baseType="INFOTABLE", 
			aspects= {"dataShape:Comment"})
	public InfoTable GetComments (
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="wikiPageId", 
					description="Wiki page ID", 
					baseType="STRING") 
			String wikiPageId) throws Exception {
		// The page is checked first so an unknown ID yields NOT_FOUND. The engine then receives
		// the loaded page object, not the ID string.
		WikiPage page = this.getEngine().getWikiPageByID(wikiPageId);
		if(page == null) {
			throw new InvalidRequestException("Wiki Page [" + wikiPageId + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		return this.getEngine().getComments(page);
	}
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="GetComment", 
			description="Retrieve a specific wiki comment (by id)", 
			category="Comments")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Wiki comment", 
			baseType="INFOTABLE", 
			aspects= {"dataShape:Comment"})
	public InfoTable GetComment (
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="wikiCommentId", 
					description="Wiki comment id", 
					baseType="STRING") 
			String wikiCommentId ) throws Exception {
		// No existence check is made here; what an unknown ID returns is up to
		// getCommentAsInfoTable.
		return this.getEngine().getCommentAsInfoTable(wikiCommentId);
	}
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="DeleteComment", 
			description="Delete a comment from an existing page with a specific comment ID", 
			category="Comments")
	public void DeleteComment(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter(
					name="wikiCommentId", 
					description="Existing wiki comment ID (optional)", 
					baseType="STRING") String wikiCommentId) throws Exception {
		// The comment is loaded first so an unknown ID yields NOT_FOUND. The engine then deletes
		// the loaded object, and no event follows.
		Comment wikiComment = this.getEngine().getCommentByID(wikiCommentId);
		
		if(wikiComment == null) {
			throw new InvalidRequestException("Wiki Comment [" + wikiCommentId + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		this.getEngine().deleteComment(wikiComment);
	}
	
	// Entry Services
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="AddWikiPage", 
			description="Add a new wiki page", 
			category="WikiPages")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Created wiki page ID", 
			baseType="STRING")
	public String AddWikiPage(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="parentWikiPageId", 
					description="Parent Wiki Page ID", 
					baseType="STRING") String parentWikiPageId,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="title", 
					description="Wiki page title", 
					baseType="STRING") String title,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="timestamp", 
					description="Date and time for wiki entry", 
					baseType="DATETIME") DateTime timestamp,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="location", 
					description="Location of the entry", 
					baseType="LOCATION") Location location,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="source", 
					description="Source of the entry (person/thing)", 
					baseType="STRING") String source,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="sourceType", 
					description="Source type (optional)", 
					baseType="STRING") String sourceType,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="content", 
					description="Content of the entry", 
					baseType="STRING") String content,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="tags", 
					description="Tags for the entry", 
					baseType="TAGS", 
					aspects= {"tagType:DataTags"}) TagCollection tags) throws Exception {
		// -----------------------------------------------------
		// Validate Inputs
		// -----------------------------------------------------		
		if(title == null)
			throw new Exception("No title was provided");

		// Titles must be unique within this wiki, so an existing page with the same title stops
		// the add with a plain Exception. An empty title passes the null check above and is looked
		// up like any other.
		WikiPage page = this.getEngine().lookupWikiPageByTitle(title);
		if(page != null) {
			throw new Exception("A Wiki page titled [" + title + "] already exists");				
		}
		// Source, source type, location, timestamp and tags go to assignValues as given. Unlike
		// AddComment, no defaults are filled in here.
		page = new WikiPage();
		page.setContainerID(this.getID());
		page.assignValues(source, sourceType, location, timestamp, tags);
		
		// A null parent becomes "", the same value GetChildWikiPages uses when asked for pages
		// with no parent.
		if(parentWikiPageId == null)
			parentWikiPageId = "";
		
		// Null content is stored as an empty page body, which is also what sanitizeContent returns
		// for "".
		if(content == null)
			content = "";
		
		page.setParentID(parentWikiPageId);
		page.setTitle(title);
		page.setContent(sanitizeContent(content));
		// The page records this thing's name as its wiki name.
		page.setWikiName(this.getName());

		// The ID comes from the engine. The "Add" event fires only after the insert returns and
		// carries that new ID.
		String wikiPageId = this.getEngine().addWikiPage(page);
		com.brilabex.things.events.EntryChangeEventHelper.triggerEntryChangeEvent(this, RelationshipTypes.BrilabexRelationshipTypes.WikiPage.name(), "Add", wikiPageId);
		return wikiPageId;
	}
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="AddOrUpdateWikiPage", 
			description="Add or update a wiki page", 
			category="WikiPages")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Created wiki page ID", 
			baseType="STRING")
	public String AddOrUpdateWikiPage(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="parentWikiPageId", 
					description="Parent Wiki Page ID", 
					baseType="STRING") String parentWikiPageId,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="title", 
					description="Wiki page title", 
					baseType="STRING") String title,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="timestamp", 
					description="Date and time for wiki entry", 
					baseType="DATETIME") DateTime timestamp,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="location", 
					description="Location of the entry", 
					baseType="LOCATION") Location location,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="source", 
					description="Source of the entry (person/thing)", 
					baseType="STRING") String source,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="sourceType", 
					description="Source type (optional)", 
					baseType="STRING") String sourceType,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="content", 
					description="Content of the entry", 
					baseType="STRING") String content,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="tags", 
					description="Tags for the entry", 
					baseType="TAGS", 
					aspects= {"tagType:DataTags"}) TagCollection tags) throws Exception {
		// -----------------------------------------------------
		// Validate Inputs
		// -----------------------------------------------------		
		if(title == null)
			throw new Exception("No title was provided");
		
		// The title decides the path. An existing page with this title is updated in place;
		// otherwise a new page is added, and AddWikiPage repeats its own title lookup.
		WikiPage page = this.getEngine().lookupWikiPageByTitle(title);
		// UpdateWikiPage skips only a null parent, and this line turns null into "" before the
		// update call. Omitting the parent here therefore moves an existing page to the top: a
		// page under parent "A" updated with a null parent ends with parent "".
		if(parentWikiPageId == null)
			parentWikiPageId = "";
		
		if(page != null) {
			// The update path returns whatever ID updateWikiPage reports; the add path below
			// returns the new page's ID.
			return UpdateWikiPage(page.getID(), parentWikiPageId, title, timestamp, location, source, sourceType, content, tags); 
		}
		
		return AddWikiPage(parentWikiPageId, title, timestamp, location, source, sourceType, content, tags);
	}
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="UpdateWikiPage", 
			description="Update the wiki page (by name)", 
			category="WikiPages")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Wiki Page ID", 
			baseType="STRING")
	public String UpdateWikiPage(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="wikiPageId", 
					description="Wiki page ID", 
					baseType="STRING") String wikiPageId,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="parentWikiPageId", 
					description="Parent Wiki Page ID", 
					baseType="STRING") String parentWikiPageId,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="title", 
					description="Wiki entry title", 
					baseType="STRING") String title,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="timestamp", 
					description="Date and time for wiki entry", 
					baseType="DATETIME") DateTime timestamp,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="location", 
					description="Location of the entry", 
					baseType="LOCATION") Location location,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="source", 
					description="Source of the entry (person/thing)", 
					baseType="STRING") String source,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="sourceType", 
					description="Source type (optional)", 
					baseType="STRING") String sourceType,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="content", 
					description="Content of the entry", 
					baseType="STRING") String content,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="tags", 
					description="Tags for the entry", 
					baseType="TAGS", 
					aspects= {"tagType:DataTags"}) TagCollection tags) throws Exception {
		// -----------------------------------------------------
		// Validate Inputs
		// -----------------------------------------------------		
		WikiPage page = this.getEngine().getWikiPageByID(wikiPageId);
		// The page is addressed by ID, so its title can change on update. An unknown ID yields
		// NOT_FOUND before any field is touched.
		if(page == null) {
			throw new InvalidRequestException("Wiki Page [" + wikiPageId + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// Source is assigned unconditionally, even when null; what a null does is decided by
		// assignSource.
		page.assignSource(source);
		// A missing timestamp is replaced by the current time, so each update moves the page's
		// time forward unless one is given. That timestamp is what QueryWikiPageTitles filters on.
		if(timestamp != null)
			page.setTimestamp(timestamp);
		else
			page.setTimestamp(DateTime.now());
		// Location, tags, title, content and parent are each replaced only when non-null, so
		// callers can send just the fields they change. Empty strings are not skipped, so "" for
		// title or content overwrites the stored value.
		if(location != null)
			page.setLocation(location);
		if(tags != null)
			page.setTags(tags);
		if(title != null)
			page.setTitle(title);
		if(content != null)
			page.setContent(sanitizeContent(content));
		if(parentWikiPageId != null)
			page.setParentID(parentWikiPageId);
		
		// The engine's returned ID is the service result, but the event below uses the wikiPageId
		// argument.
		String id = this.getEngine().updateWikiPage(page);
		com.brilabex.things.events.EntryChangeEventHelper.triggerEntryChangeEvent(this, RelationshipTypes.BrilabexRelationshipTypes.WikiPage.name(), "Update", wikiPageId);
		return id; 
	} 
	
	// Delete Wiki Page (By ID)
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="DeleteWikiPage", 
			description="Delete a wiki page (by name)", 
			category="WikiPages")
	public void DeleteWikiPage(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="wikiPageId", 
					description="Wiki page ID", 
					baseType="STRING") String wikiPageId) throws Exception {
		
		// The page is loaded first so an unknown ID yields NOT_FOUND, and the engine deletes the
		// loaded object.
		WikiPage page = this.getEngine().getWikiPageByID(wikiPageId);
		
		if(page == null) {
			throw new InvalidRequestException("Wiki Page [" + wikiPageId + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		// The "Delete" event, carrying the requested ID, fires only after deleteWikiPage returns.
		this.getEngine().deleteWikiPage(page);
		com.brilabex.things.events.EntryChangeEventHelper.triggerEntryChangeEvent(this, RelationshipTypes.BrilabexRelationshipTypes.WikiPage.name(), "Delete", wikiPageId);
	}
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="GetWikiPageHistory", 
			description="Retrieve wiki history (all pages)", 
			category="WikiHistory")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Wiki history", 
			baseType="INFOTABLE", 
			aspects= {"dataShape:WikiHistory"})
	public InfoTable GetWikiPageHistory(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="wikiPageId", 
					description="Wiki page ID", 
					baseType="STRING") String wikiPageId,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="maxItems", 
					description="Maximum number of items to return", 
					baseType="NUMBER", 
					aspects= {"defaultValue:500"}) Double maxItems) throws Exception {
		// maxItems is unboxed directly, with no null fallback in this method. intValue truncates
		// toward zero, so 2.9 asks the engine for 2 items.
		return this.getEngine().getWikiPageHistory(wikiPageId, maxItems.intValue());
	}

	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="GetWikiHistory", 
			description="Retrieve wiki history (all pages)", 
			category="WikiHistory")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Wiki history", 
			baseType="INFOTABLE", 
			aspects= {"dataShape:WikiHistory"})
	public InfoTable GetWikiHistory(@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
										name="maxItems", 
										description="Maximum number of items to return", 
										baseType="NUMBER", 
										aspects= {"defaultValue:500"}) Double maxItems) throws Exception {
		// maxItems follows the same unboxing and truncation as GetWikiPageHistory, but this call
		// covers the whole wiki's history rather than one page's.
		return this.getEngine().getWikiHistory(maxItems.intValue());
	}
	
	// Get Wiki entries
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="QueryWikiPages", 
			description="Retrieve all wiki pages that were modified within an optional date/time range and/or contain a specific set of tags", 
			category="Queries")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Wiki pages", 
			baseType="INFOTABLE", 
			aspects= {"dataShape:WikiPage"})
	public InfoTable QueryWikiPages(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="maxItems", 
					description="Maximum number of items to return", 
					baseType="NUMBER", 
					aspects= {"defaultValue:500"}) Double maxItems,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="tags", 
					description="Tags", 
					baseType="TAGS", 
					aspects= {"tagType:DataTags"}) TagCollection tags,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="source", 
					description="Original source/author of the page", 
					baseType="STRING") String source,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="sourceTags", 
					description="Source Tags", 
					baseType="TAGS", 
					aspects= {"tagType:ModelTags"}) TagCollection sourceTags,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="startDate", 
					description="Start time", 
					baseType="DATETIME") DateTime startDate,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="endDate", 
					description="End time", 
					baseType="DATETIME") DateTime endDate,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="withContent", 
					description="With content", 
					baseType="BOOLEAN", 
					aspects= {"defaultValue:true"}) Boolean withContent) throws Exception {
		// This delegates to SearchWikiPages with no search expression, so all filtering happens in
		// the engine's findWikiPages. maxItems is unboxed there without a 500 fallback.
		return SearchWikiPages(maxItems, null, tags, source, sourceTags, startDate, endDate, withContent);
	}
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="QueryWikiPagesWithComments", 
			description="Retrieve all wiki pages that were modified within an optional date/time range and/or contain a specific set of tags", 
			category="Queries")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Wiki pages", 
			baseType="INFOTABLE", 
			aspects= {"dataShape:WikiPageWithComments"})
	public InfoTable QueryWikiPagesWithComments(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="maxItems", 
					description="Maximum number of items to return", 
					baseType="NUMBER", 
					aspects= {"defaultValue:500"}) Double maxItems,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="tags", 
					description="Tags", 
					baseType="TAGS", 
					aspects= {"tagType:DataTags"}) TagCollection tags,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="source", 
					description="Original source/author of the page", 
					baseType="STRING") String source,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="sourceTags", 
					description="Source Tags", 
					baseType="TAGS", 
					aspects= {"tagType:ModelTags"}) TagCollection sourceTags,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="startDate", 
					description="Start time", 
					baseType="DATETIME") DateTime startDate,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="endDate", 
					description="End time", 
					baseType="DATETIME") DateTime endDate,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="withContent", 
					description="With content", 
					baseType="BOOLEAN", 
					aspects= {"defaultValue:true"}) Boolean withContent) throws Exception {
		// This is the same delegation as QueryWikiPages, through the variant that asks the engine
		// to include comments.
		return SearchWikiPagesWithComments(maxItems, null, tags, source, sourceTags, startDate, endDate, withContent);
	}
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="QueryWikiPageTitles", 
			description="Retrieve all wiki page titles that were modified within an optional date/time range and/or contain a specific set of tags", 
			category="Queries")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
			name="result", 
			description="Wiki pages", 
			baseType="INFOTABLE", 
			aspects= {"dataShape:WikiPageList"})
	public InfoTable QueryWikiPageTitles(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="maxItems", 
					description="Maximum number of items to return", 
					baseType="NUMBER", 
					aspects= {"defaultValue:500"}) Double maxItems,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="tags", 
					description="Tags", 
					baseType="TAGS",
					aspects= {"tagType:DataTags"}) TagCollection tags,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="startDate", 
					description="Start time", 
					baseType="DATETIME") DateTime startDate,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="endDate", 
					description="End time", 
					baseType="DATETIME") DateTime endDate) throws Exception {
		// The result has the WikiPageList shape, with only the id, parentId and title columns
		// filled below.
		InfoTable wikiEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("WikiPageList");
		try {
			boolean bIncludeEntry;
			// A null maxItems means a cap of 500 rows.
			if(maxItems == null)
				maxItems = new Double(500);
			
			// Inclusion depends on whether this span contains the page's timestamp; how a null
			// start or end bounds the span is left to Timespan.
			Timespan timespan = new Timespan(startDate, endDate, "");
			TagCollection tagsToCompare = tags;
			int nItemCount = 0;
			ValueCollection values;
			// The flag passed to getAllWikiPages is false here, while the full-page listings pass
			// true. Pages are visited in the order the returned map's values() gives.
			for(WikiPage wikiPage : this.getEngine().getAllWikiPages(false).values()) {
				bIncludeEntry = true;
				if(timespan != null)
					bIncludeEntry = timespan.containsInstant(wikiPage.getTimestamp());
				// Tag matching against the requested tags is tested only after the time check has
				// passed.
				if(bIncludeEntry && wikiPage.getTags().matches(tagsToCompare)) {
					// This entry meets the search criteria
					values = new ValueCollection();
					values.put("id", new StringPrimitive(wikiPage.getID()));
					values.put("parentId", new StringPrimitive(wikiPage.getParentID()));
					values.put("title", new StringPrimitive(wikiPage.getTitle()));
					wikiEntries.addRow(values);
					
					// The count is compared after the row is added, so at least one matching row
					// is always kept. With maxItems 0 the first match is still returned. With 2.5
					// three rows come back, since 2 >= 2.5 is false and 3 >= 2.5 is true.
					nItemCount++;
					if(nItemCount >= maxItems.doubleValue())
						break;
				}
			}
		} catch(Exception ex) {
			// Any failure, including one from the engine, is rethrown as a plain Exception
			// carrying only the original message.
			throw new Exception("Unable to query wiki page names: " + ex.getMessage());
		}		
		return wikiEntries;
	}
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="GetWikiPageTitles", 
			description="Retrieve all wiki page titles", 
			category="Queries")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Wiki page titles", 
			baseType="INFOTABLE", 
			aspects= {"dataShape:WikiPageList"})
	public InfoTable GetWikiPageTitles(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="maxItems", 
					description="Maximum number of items to return", 
					baseType="NUMBER", 
					aspects= {"defaultValue:500"}) Double maxItems) throws Exception {
		// Unlike QueryWikiPageTitles, the engine builds this list and applies the cap, and a null
		// maxItems is not replaced here.
		return this.getEngine().getWikiPageTitles(maxItems.intValue());
	}
		
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="GetWikiPages", 
			description="Retrieve all wiki pages", 
			category="Queries")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Wiki pages", 
			baseType="INFOTABLE", 
			aspects= {"dataShape:WikiPage"})
	public InfoTable GetWikiPages(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="maxItems", 
					description="Maximum number of items to return", 
					baseType="NUMBER", 
					aspects= {"defaultValue:500"}) Double maxItems) throws Exception {
		// Rows use the WikiPage type's shape, filled from toValueCollection plus a count column.
		InfoTable wikiEntries = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.WikiPage);
		try {
			if(maxItems == null)
				maxItems = new Double(500);
			
			ValueCollection values;
			int nItemCount = 0;
			// No filter is applied, so pages are listed in map order until the cap is reached.
			for(WikiPage wikiPage : this.getEngine().getAllWikiPages(true).values()) {
				values = wikiPage.toValueCollection();
				try {
					// A failure to count comments does not abort the listing; that page gets an
					// IntegerPrimitive built with no argument instead.
					values.put("count",  new IntegerPrimitive(this.getEngine().getCommentCount(wikiPage)));
				} catch(Exception eComments) {					
					values.put("count",  new IntegerPrimitive());
				}
				wikiEntries.addRow(values);

				// The cap follows the same rule as in QueryWikiPageTitles: it is checked after
				// adding, so maxItems 0 still yields one row.
				nItemCount++;
				if(nItemCount >= maxItems.doubleValue())
					break;
			}
		} catch(Exception ex) {
			// The wrapped exception keeps only the message of whatever failed inside the loop.
			throw new Exception("Unable to get wiki entries: " + ex.getMessage());
		}
		return wikiEntries;
	}
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="GetWikiPagesWithComments", 
			description="Retrieve all wiki pages with comments", 
			category="Queries")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Wiki pages with comments", 
			baseType="INFOTABLE", 
			aspects= {"dataShape:WikiPageWithComments"})
	public InfoTable GetWikiPagesWithComments(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="maxItems", 
					description="Maximum number of items to return", 
					baseType="NUMBER", 
					aspects= {"defaultValue:500"}) Double maxItems) throws Exception {
		// Rows use the WikiPageWithComments shape, which adds a nested comments table to each page
		// row.
		InfoTable wikiEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("WikiPageWithComments");
		try {
			if(maxItems == null)
				maxItems = new Double(500);
			
			ValueCollection values;
			int nItemCount = 0;
			for(WikiPage wikiPage : this.getEngine().getAllWikiPages(true).values()) {
				values = wikiPage.toValueCollection();
				try {
					values.put("count",  new IntegerPrimitive(this.getEngine().getCommentCount(wikiPage)));
				} catch(Exception eComments) {					
					values.put("count",  new IntegerPrimitive());
				}
				// getComments has no inner catch, so a failure here ends the whole call through
				// the outer catch, unlike a failed count.
				values.put("comments", new InfoTablePrimitive(this.getEngine().getComments(wikiPage)));
				wikiEntries.addRow(values);

				nItemCount++;
				if(nItemCount >= maxItems.doubleValue())
					break;
			}
		} catch(Exception ex) {
			throw new Exception("Unable to get wiki entries: " + ex.getMessage());
		}
		return wikiEntries;
	}
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="GetParentWikiPage", 
			description="Retrieve the parent wiki page ID", 
			category="Queries")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Parent wiki page id", 
			baseType="STRING")
	public String GetParentWikiPage(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="wikiPageId", 
					description="Wiki page ID", 
					baseType="STRING") String wikiPageId) throws Exception {

		// An unknown ID yields NOT_FOUND rather than an empty result.
		WikiPage wikiPage = this.getEngine().getWikiPageByID(wikiPageId);
		if(wikiPage == null) {
			throw new InvalidRequestException("Wiki Page [" + wikiPageId + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		// The stored parent ID is returned as is, so a page added by AddWikiPage without a parent
		// returns "".
		return wikiPage.getParentID();
	}
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="GetChildWikiPages", 
			description="Retrieve all wiki pages", 
			category="Queries")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Wiki pages", 
			baseType="INFOTABLE", 
			aspects= {"dataShape:WikiPage"})
	public InfoTable GetChildWikiPages(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="parentWikiPageId", 
					description="Parent Wiki Page ID", 
					baseType="STRING") String parentWikiPageId,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="maxItems", 
					description="Maximum number of items to return", 
					baseType="NUMBER", 
					aspects= {"defaultValue:500"}) Double maxItems) throws Exception {
		// Rows share the WikiPage type's shape with GetWikiPages.
		InfoTable wikiEntries = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.WikiPage);
	
		// A null parent becomes "", so the call lists the pages that were added without a parent.
		if(parentWikiPageId == null)
			parentWikiPageId = "";

		try {
			if(maxItems == null)
				maxItems = new Double(500);
			
			ValueCollection values;
			int nItemCount = 0;
			for(WikiPage wikiPage : this.getEngine().getAllWikiPages(true).values()) {
				// Only direct children match, by exact, case-sensitive comparison of parent IDs;
				// grandchildren are not included.
				if(wikiPage.getParentID().equals(parentWikiPageId)) {
					values = wikiPage.toValueCollection();
					try {
						values.put("count",  new IntegerPrimitive(this.getEngine().getCommentCount(wikiPage)));
					} catch(Exception eComments) {					
						values.put("count",  new IntegerPrimitive());
					}
					
					wikiEntries.addRow(values);
	
					nItemCount++;
					// Only matching pages count toward the cap, and the check after adding means
					// maxItems 0 still returns the first child found.
					if(nItemCount >= maxItems.doubleValue())
						break;
				}
			}
		} catch(Exception ex) {
			throw new Exception("Unable to get wiki entries: " + ex.getMessage());
		}
		return wikiEntries;
	}
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="GetChildWikiPagesWithComments", 
			description="Retrieve all wiki pages with comments", 
			category="Queries")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Wiki pages with comments", 
			baseType="INFOTABLE", 
			aspects= {"dataShape:WikiPageWithComments"})
	public InfoTable GetChildWikiPagesWithComments(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="parentWikiPageId", 
					description="Parent Wiki Page ID", 
					baseType="STRING") String parentWikiPageId,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="maxItems", 
					description="Maximum number of items to return", 
					baseType="NUMBER", 
					aspects= {"defaultValue:500"}) Double maxItems) throws Exception {
		// This method follows the same filtering and cap as GetChildWikiPages, with the
		// WikiPageWithComments shape for the rows.
		InfoTable wikiEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("WikiPageWithComments");
	
		if(parentWikiPageId == null)
			parentWikiPageId = "";

		try {
			if(maxItems == null)
				maxItems = new Double(500);
			
			ValueCollection values;
			int nItemCount = 0;
			for(WikiPage wikiPage : this.getEngine().getAllWikiPages(true).values()) {
				if(wikiPage.getParentID().equals(parentWikiPageId)) {
					values = wikiPage.toValueCollection();
					try {
						values.put("count",  new IntegerPrimitive(this.getEngine().getCommentCount(wikiPage)));
					} catch(Exception eComments) {					
						values.put("count",  new IntegerPrimitive());
					}
					// A failure fetching one page's comments ends the whole call, while a failed
					// count only blanks that page's count.
					values.put("comments", new InfoTablePrimitive(this.getEngine().getComments(wikiPage)));
					
					wikiEntries.addRow(values);
	
					nItemCount++;
					if(nItemCount >= maxItems.doubleValue())
						break;
				}
			}
		} catch(Exception ex) {
			throw new Exception("Unable to get wiki entries: " + ex.getMessage());
		}
		return wikiEntries;
	}
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="GetWikiPage", 
			description="Retrieve a specific wiki page", 
			category="WikiPages")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Wiki page", 
			baseType="INFOTABLE", 
			aspects= {"dataShape:WikiPage"})
	public InfoTable GetWikiPage(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="wikiPageId", 
					description="Wiki page ID", 
					baseType="STRING") String wikiPageId) throws Exception {
		// The table is built before the lookup and is discarded if the page is not found.
		InfoTable wikiEntries = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.WikiPage);
		
		WikiPage wikiPage = this.getEngine().getWikiPageByID(wikiPageId);
		if(wikiPage == null) {
			throw new InvalidRequestException("Wiki Page [" + wikiPageId + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		// The single row is the page's values plus a comment count, which falls back to an
		// argument-less IntegerPrimitive if counting fails.
		ValueCollection values = wikiPage.toValueCollection();
		try {
			values.put("count",  new IntegerPrimitive(this.getEngine().getCommentCount(wikiPage)));
		} catch(Exception eComments) {					
			values.put("count",  new IntegerPrimitive());
		}
		
		wikiEntries.addRow(values);
		return wikiEntries;
	}
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="GetWikiPageWithComments", 
			description="Retrieve a specific wiki page with comments", 
			category="WikiPages")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Wiki page with comments", 
			baseType="INFOTABLE", 
			aspects= {"dataShape:WikiPageWithComments"})
	public InfoTable GetWikiPageWithComments(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="wikiPageId", 
					description="Wiki page ID", 
					baseType="STRING") String wikiPageId) throws Exception {

		// An unknown ID yields NOT_FOUND before any comment lookup runs.
		WikiPage wikiPage = this.getEngine().getWikiPageByID(wikiPageId);
		if(wikiPage == null) {
			throw new InvalidRequestException("Wiki Page [" + wikiPageId + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		ValueCollection values = wikiPage.toValueCollection();
		try {
			values.put("count",  new IntegerPrimitive(this.getEngine().getCommentCount(wikiPage)));
		} catch(Exception eComments) {					
			values.put("count",  new IntegerPrimitive());
		}
		values.put("comments", new InfoTablePrimitive(this.getEngine().getComments(wikiPage)));
		
		// Here the table is built only after the row values, including the nested comments, are
		// ready.
		InfoTable wikiEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("WikiPageWithComments");
		wikiEntries.addRow(values);

		return wikiEntries;
	}	
	
	// Get Wiki entries
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="SearchWikiPages", 
			description="Retrieve all wiki pages based on a keyword/search expression and optional date range", 
			category="Queries")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Matching entries", 
			baseType="INFOTABLE", 
			aspects= {"dataShape:WikiPage"})
	public InfoTable SearchWikiPages(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="maxItems", 
					description="Maximum number of items to return", 
					baseType="NUMBER", 
					aspects= {"defaultValue:500"}) Double maxItems,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="searchExpression", 
					description="Search expression",
					baseType="STRING") String searchExpression, 
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="tags", 
					description="Tags", 
					baseType="TAGS",
					aspects= {"tagType:DataTags"}) TagCollection tags,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="source", 
					description="Source",
					baseType="STRING") String source, 
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="sourceTags", 
					description="Source Tags", 
					baseType="TAGS",
					aspects= {"tagType:ModelTags"}) TagCollection sourceTags,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="startDate", 
					description="Start time",
					baseType="DATETIME") DateTime startDate,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="endDate", 
					description="End time",
					baseType="DATETIME") DateTime endDate,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter(
					name="withContent", 
					description="With content",
					baseType="BOOLEAN",
					aspects= {"defaultValue:true"}) Boolean withContent) throws Exception {
		// All filters are forwarded unchanged, with false selecting the result without comments.
		// maxItems is unboxed and truncated by intValue, so a null value is not replaced by 500
		// here.
		return this.getEngine().findWikiPages(
				maxItems.intValue(), 
				searchExpression, 
				tags, 
				source, 
				sourceTags, 
				startDate, 
				endDate, 
				false, 
				withContent);
	}
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="SearchWikiPagesWithComments", 
			description="Retrieve all wiki pages based on a keyword/search expression and optional date range", 
			category="Queries")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="result", 
			description="Matching entries", 
			baseType="INFOTABLE", 
			aspects= {"dataShape:WikiPageWithComments"})
	public InfoTable SearchWikiPagesWithComments(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="maxItems", 
					description="Maximum number of items to return", 
					baseType="NUMBER", 
					aspects= {"defaultValue:500"}) Double maxItems,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="searchExpression", 
					description="Search expression",
					baseType="STRING") String searchExpression, 
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="tags", 
					description="Tags", 
					baseType="TAGS",
					aspects= {"tagType:DataTags"}) TagCollection tags,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="source", 
					description="Source",
					baseType="STRING") String source, 
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="sourceTags", 
					description="Source Tags", 
					baseType="TAGS",
					aspects= {"tagType:ModelTags"}) TagCollection sourceTags,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="startDate", 
					description="Start time",
					baseType="DATETIME") DateTime startDate,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="endDate", 
					description="End time",
					baseType="DATETIME") DateTime endDate,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter(
					name="withContent", 
					description="With content",
					baseType="BOOLEAN",
					aspects= {"defaultValue:true"}) Boolean withContent) throws Exception {
		// This is the same call as SearchWikiPages, with true selecting the result that includes
		// comments.
		return this.getEngine().findWikiPages(
				maxItems.intValue(), 
				searchExpression, 
				tags, 
				source, 
				sourceTags, 
				startDate, 
				endDate, 
				true, 
				withContent);
	}

	/**
	 * Checks if any provided parameters exist to utilize the search behavior over
	 * the basic population of the infotable via select *
	 * 
	 * @param searchExpression
	 * @param tags
	 * @param source
	 * @param sourceTags
	 * @param startDate
	 * @param endDate
	 * @return true if any parameter provided for search is valid
	 */
	private boolean hasFilters(String searchExpression, TagCollection tags, String source,
		TagCollection sourceTags, DateTime startDate, DateTime endDate) {
		// The method returns at the first filter found, so the order of the checks does not change
		// the result.
		if(StringUtilities.isNonEmpty(searchExpression)) {
			return true;
		}
		if(StringUtilities.isNonEmpty(source)) {
			return true;
		}
		// An empty tag collection counts as no filter, the same as null.
		if(tags != null && !tags.isEmpty()) {
			return true;
		}
		if(sourceTags != null && !sourceTags.isEmpty()) {
			return true;
		}
		// A single date bound is enough to count as a filter.
		if(startDate != null || endDate != null) {
			return true;
		}
		// For example, searchExpression "", source null, an empty tag collection, null sourceTags
		// and no dates all fall through to false.
		return false;
	}
	
	// Rate wiki entry
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="RateContent", 
			description="Rate an entry given a specific entry ID", 
			category="Rating")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(
		    name="Rating", 
			description="Rating", 
			baseType="NUMBER")
	public Double RateContent(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="entryId", 
					description="Entry id", 
					baseType="STRING") String entryId,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter( 
					name="rating", 
					description="Rating", 
					baseType="NUMBER") Double rating) throws Exception {
		// A null entry ID skips every check and reaches the final throw; an empty ID still goes on
		// to the lookup.
		if(entryId != null) {
			// The ID is resolved through getCollaborationEntryByID, which looks it up with
			// getWikiPageByID.
			CollaborationEntry entry = this.getCollaborationEntryByID(entryId);
			if(entry == null)
				throw new Exception("Invalid Entry");
			
			// The null check must come before the range test, since comparing a null Double
			// unboxes it and throws NullPointerException.
			if(rating == null)
				throw new Exception("No Rating Provided");
			
			// Bounds are inclusive and fractions are allowed, so 1.0, 3.5 and 5.0 pass while 0.9
			// and 5.1 fail.
			if((rating < 1) || (rating > 5))
				throw new Exception("Invalid Rating (Must be 1-5)");
			
			// The engine's returned value is the service result.
			return this.getEngine().addRating(entry, rating);
		}
				
		throw new Exception("No Entry ID provided");		
	}
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( 
			name="PurgeWikiPages", 
			description="Purge all wiki pages", 
			category="Maintenance")
	public void PurgeWikiPages() throws Exception {
		// Removal of every page is left to the engine, and no change event is fired here.
		this.getEngine().purgeWikiPages();
	}	
		
	// Serves the feed interface by reusing the history services.
	@Override
	public InfoTable getFeedEntries(String wikiPageID, int maxItems) throws Exception {
		// A null ID selects the whole wiki's history, any other ID that page's history. The int is
		// boxed as a Double and unboxed again with intValue, so the count arrives unchanged.
		if(wikiPageID == null)
			return GetWikiHistory(new Double(maxItems));
		else
			return GetWikiPageHistory(wikiPageID, new Double(maxItems));
	}
	
    // The wiki itself reports the Wiki type, while getItemEntityType below gives WikiPage, which
    // initializeServiceProvider passes to the engine.
    @Override
	public RelationshipTypes.BrilabexRelationshipTypes getDataType() { 
    	return RelationshipTypes.BrilabexRelationshipTypes.Wiki; 
    }
    
	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getItemEntityType() { 
		return RelationshipTypes.BrilabexRelationshipTypes.WikiPage; 
	}
	
	// Without @Override, this names the single history item type, while getItemCollectionName
	// names the collection type.
	public String getItemEntityName() { 
		return RelationshipTypes.BrilabexRelationshipTypes.WikiHistory.name(); 
	}
	
	@Override
	public String getItemCollectionName() { 
		return RelationshipTypes.BrilabexRelationshipTypes.WikiHistories.name(); 
	}
	
	// The returned WikiPage is used as a CollaborationEntry, which RateContent passes on to
	// addRating.
	private com.brilabex.collaboration.CollaborationEntry getCollaborationEntryByID(String entryId) throws Exception {
		return this.getEngine().getWikiPageByID(entryId);
	}
	
	// Each content write in this class, whether a page or comment add or update, goes through this
	// method before reaching the engine.
	private String sanitizeContent(String content) { 
        // Null and empty content both produce "", and replaceAll never returns null, so the result
        // is never null.
        if(content != null && content.length() > 0) {
            StringBuilder regexBuilder = new StringBuilder();
            for(String tag : tagsToSanitize) {
                if(regexBuilder.length() > 0) {
                    regexBuilder.append("|");
                }
                regexBuilder.append(tag);
            }
            // The final pattern is "(?i)</?\s*(script|form|...|link)[^>]*>": case-insensitive,
            // with an optional slash and whitespace before the name, then everything up to the
            // next ">".
            regexBuilder.insert(0, "(?i)</?\\s*(").append(")[^>]*>");
            String regex = regexBuilder.toString();
            String previous;
            // Passes repeat until one pass changes nothing, because a removal can join pieces into
            // a new match. "<scr<script>ipt>" loses the inner "<script>" on the first pass,
            // leaving "<script>", which the second pass removes; a third pass confirms no change.
            // Every change shortens the text, so the loop ends.
            do {
                previous = content;
                content = content.replaceAll(regex, "");
                // Inside any tag, attributes whose names start with "on" are dropped, keeping the
                // tag and the separator before the name. <img src=x onerror="f()"> becomes <img
                // src=x >. The value may be double-quoted, single-quoted or bare.
                content = content.replaceAll("(?i)(<[^>]*?[\\s/\"'])on\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*)", "$1");
                // A javascript: or vbscript: scheme right after an "=" and optional quote inside a
                // tag is removed, and the rest is kept: <a href="javascript:f()"> becomes <a
                // href="f()">.
                content = content.replaceAll("(?i)(<[^>]*?=\\s*[\"']?)\\s*(javascript|vbscript)\\s*:", "$1");
            } while(!content.equals(previous));
            return content;
        }
        return "";
    }
	
}

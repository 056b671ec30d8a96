/*
 * Imports exported content from a reader holding one JSON record per line back into things that
 * already exist. The input is a start record with version fields, then, for each thing, a header
 * naming it and its type followed by its data records, and finally a record whose end flag is
 * true. processDataImport walks these records in order. It resolves each header through
 * ThingManager, checks that the caller may invoke the matching add service, and feeds each data
 * record to that thing's add method inside a transaction that is committed every 1000 counted
 * items and after each header. Stream and value stream entry processing is suspended for the whole
 * run and resumed in a finally block. Blog and wiki records carry nested comments and parent
 * links, and the recursive helpers rebuild these by mapping each exported id to the id the add
 * call returns.
 */
package com.brilabex.contentmanagement;

import com.brilabex.collaboration.blogs.BlogThing;
import com.brilabex.collaboration.wikis.WikiThing;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.datatables.DataTableThing;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.streams.StreamEntry;
import com.brilabex.streams.StreamThing;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.streamprocessing.StreamProcessingSubsystem;
import com.brilabex.system.subsystems.streamprocessing.ValueStreamProcessingSubsystem;
import com.brilabex.system.subsystems.streamprocessing.queuing.StreamEntryProcessor;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.valuestreams.ValueStreamEntry;
import com.brilabex.valuestreams.ValueStreamThing;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.BufferedReader;
import java.util.HashSet;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

public class JSONDataImportProcessor
{
    private static Logger 	 _logger = LogUtilities.getInstance().getApplicationLogger(JSONDataImportProcessor.class);
    /**
     * Batch size for intermediate commits: when a counter reaches this, the open transaction is
     * marked successful, committed and started again.
     */
    private static final int MAX_ITEMS_PER_TRANSACTION = 1000;
    /**
     * A record with both the name and type keys is a header; start and end are boolean flags on
     * marker records.
     */
    private static final String NAME_ATTRIBUTE = "name";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String START_ATTRIBUTE = "start";
    private static final String END_ATTRIBUTE = "end";

    /**
     * A failure within one thing is logged, and the import moves on to the next header. It throws
     * only if the start record or the first header is missing, or if an exception escapes the
     * per-thing catch. It stops early when the input runs out while a failed thing's data is being
     * read.
     */
    public void processDataImport(final BufferedReader reader) throws Exception 
    {      	
    	// One transaction object is reused: started for each thing, restarted after each batch
    	// commit, and committed in the per-thing finally.
    	ITransactionState transaction = TransactionFactory.createTransactionState();

    	ThingManager thingManager = ThingManager.getInstance();

    	HashSet<String> dataTableDefaultFields = new HashSet<String>();
    	dataTableDefaultFields.add("timestamp");
    	dataTableDefaultFields.add("tags");
    	dataTableDefaultFields.add("source");
    	dataTableDefaultFields.add("location");
    	dataTableDefaultFields.add("key");
    	HashSet<String> streamDefaultFields = new HashSet<String>();
    	streamDefaultFields.add("timestamp");
    	streamDefaultFields.add("tags");
    	streamDefaultFields.add("source");
    	streamDefaultFields.add("location");
    	streamDefaultFields.add("id");
    	streamDefaultFields.add("type");

		_logger.info("Importing Data...");

    	Thing activeThing = null;
    	RelationshipTypes.BrilabexRelationshipTypes activeType = null;
    	String activeName = null;
    	
    	InfoTable activeDataset = null;

    	int itemCount = 0;
    	// The first non-blank line must be the start record; its version fields are only logged.
    	JSONObject startObject = getNextEntry(reader);
    	checkJSON(startObject, "Missing start entry");
    	_logger.warn("Importing from version " +  startObject.get("majorVersion") + "." +  startObject.get("minorVersion") + "." +  startObject.get("revision"));
    	// Header of the first thing; an end record here means the while loop below never runs.
    	JSONObject jsonObject = getNextEntry(reader);
    	checkJSON(jsonObject, "Error reading first entry");

    	final StreamEntryProcessor streamProcessor = StreamProcessingSubsystem.getSubsystemInstance().getStreamEntryProcessor();
		// Both processors stay suspended until the outer finally resumes them, including when the
		// import throws.
		streamProcessor.suspendProcessing();
		final StreamEntryProcessor valueStreamProcessor = ValueStreamProcessingSubsystem.getSubsystemInstance().getValueStreamEntryProcessor();
		valueStreamProcessor.suspendProcessing();


    	try
    	{
	    	// Waits twice the longer of the two processors' max wait times before anything is
	    	// written.
	    	Thread.sleep(Math.max(streamProcessor.getMaxWaitTime(), valueStreamProcessor.getMaxWaitTime()) * 2);
	    	while (!isEnd(jsonObject))
	    	{
	    		// The header is kept so the catch below can tell whether reading has already moved
	    		// past it.
	    		final JSONObject entityObject = jsonObject;
	    		try
	    		{
		    		activeType = getType(jsonObject);
		    		activeName = getName(jsonObject);
		    		_logger.info("Importing " + activeType.name() + " " + activeName);
		    		// A missing thing is logged but not fatal: the inner loop still reads its data
		    		// records and drops them.
		    		activeThing = thingManager.getEntity(activeName);
		    		if (activeThing == null)
		    		{
		    			_logger.error(activeType.name() + " " + activeName + " Does not exist");
		    		}
		    		else
		    		{
			    		// Each check names the service a caller would use to add the same data; if
			    		// the check throws, the catch below drops all of this thing's records.
			    		switch (activeType)
			    		{
				    		case Blog:
				    			BlogThing blog = (BlogThing) activeThing;
				        		blog.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "AddBlogEntry", ThreadLocalContext.getSecurityContext(), false);
				    			break;
				    		case Wiki:
				    			WikiThing wiki = (WikiThing) activeThing;
				        		wiki.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "AddOrUpdateWikiPage", ThreadLocalContext.getSecurityContext(), false);
				    			break;
				    		case Stream:
				    			StreamThing stream = (StreamThing) activeThing;
				    			stream.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "AddStreamEntry", ThreadLocalContext.getSecurityContext(), false);
				    			break;
				    		case ValueStream:
				    			ValueStreamThing valueStream = (ValueStreamThing) activeThing;
				    			valueStream.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "AddNumberStreamEntry", ThreadLocalContext.getSecurityContext(), false);
				    			break;
				    		case DataTable:
				    			DataTableThing dataTable = (DataTableThing) activeThing;
				    			dataTable.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "AddOrUpdateDataTableEntry", ThreadLocalContext.getSecurityContext(), false);
				    			break;
				    		default:
				    			break;
			    		}
		    		}

		    		// itemCount restarts for each thing, so the batch threshold counts only this
		    		// thing's items.
		    		transaction.start();
		    		itemCount = 0;

		    		// Reads data records until the next header or the end record; the record that
		    		// stops the loop stays in jsonObject for the outer loop.
		    		while (true)
		    		{
			    		jsonObject = getNextEntry(reader);
			    		// Running out of data inside a thing throws here, and the catch then stops
			    		// the import because jsonObject is empty.
			    		checkJSON(jsonObject,"error reading data entry");
			    		if (isEnd(jsonObject) || isEntity(jsonObject))
			    		{
			    			break;
			    		}

			    		if (activeThing == null)
			    		{
			    			//Skip this entry
			    			continue;
			    		}

			    		String id = null;

			    		try 
			    		{
				    		switch (activeType)
				    		{
				    			case Blog:
				    				BlogThing blog = (BlogThing) activeThing;
				    				// A blog data record is a serialized InfoTable whose rows are
				    				// entries, with each row's comments nested as their own table.
				    				activeDataset = InfoTable.fromJSON(jsonObject);
				    				for (ValueCollection values : activeDataset.getRows())
				    				{
					    				// The exported id is kept because comment parent links
					    				// point at it, not at the id AddBlogEntry returns.
					    				String oldBlogId = values.getStringValue("id");
					        			id = blog.AddBlogEntry((String) values.getValue("title"), (DateTime) values.getValue("timestamp"), (Location) values.getValue("location"),
																	(String) values.getValue("source"), (String) values.getValue("sourceType"), (String) values.getValue("content"),
																	(TagCollection) values.getValue("tags"));
					    				InfoTable blogComments = (InfoTable) values.getValue("comments");
					    				if (blogComments != null)
					    				{
					    					addBlogCommentsForId(blog, blogComments, id, "", oldBlogId);
					    				}
				
				    					// The counter rises here once per row and once more at the
				    					// shared check after the switch, so a record of 3 rows
				    					// moves it by 4.
				    					if (++itemCount >= MAX_ITEMS_PER_TRANSACTION)
				    					{
				    						transaction.success();
				    						transaction.commit();
				    						transaction.start();
				    						itemCount = 0;
				    					}
					    			}
				    				break;
				    			case Wiki:
				    				WikiThing wikiThing = (WikiThing) activeThing;
				    				activeDataset = InfoTable.fromJSON(jsonObject);
				    				for (ValueCollection values : activeDataset.getRows())
				    				{
				    					ValueCollection wikiPageRow = values;
				    					// The parent link may appear under any of three key
				    					// spellings; the first non-null one is used.
				    					String parentWikiPageID = wikiPageRow.getStringValue("parentId");
				    					
				    					if (parentWikiPageID == null)
				    					{
				    						parentWikiPageID = wikiPageRow.getStringValue("parentWikiPageId");
				    					}
				    					if (parentWikiPageID == null)
				    					{
				    						parentWikiPageID = wikiPageRow.getStringValue("parentID");
				    					}
				    					
				    					// Only top-level pages here; child pages are added recursively
				    					if (StringUtilities.isNullOrEmpty(parentWikiPageID))
				    					{
				    						// Child rows and comments refer to this exported id,
				    						// so it is passed on alongside the new page id.
				    						String oldWikiPageId = wikiPageRow.getStringValue("id");
				    						String wikiPageId = wikiThing.AddOrUpdateWikiPage(null, (String) wikiPageRow.getValue("title"), (DateTime) wikiPageRow.getValue("timestamp"),
						    													(Location) wikiPageRow.getValue("location"), (String) wikiPageRow.getValue("source"), (String) wikiPageRow.getValue("sourceType"),
						    													(String) wikiPageRow.getValue("content"), (TagCollection) wikiPageRow.getValue("tags"));
					    					InfoTable wikiComments = (InfoTable) wikiPageRow.getValue("comments");
					    					if (wikiComments != null)
					    					{
					    						addWikiCommentsForId(wikiThing, wikiComments, wikiPageId, "", oldWikiPageId);
					    					}
					    					// Children are found only among this same record's
					    					// rows, by matching their exported parent to this
					    					// page's exported id.
					    					addChildWikiPagesForId(wikiThing, activeDataset, wikiPageId, oldWikiPageId);
				    					}
	
					    				if (++ itemCount >= MAX_ITEMS_PER_TRANSACTION)
					    				{
					    					transaction.success();
					    					transaction.commit();
					    					transaction.start();
					    					itemCount = 0;
					    				}
					    				
					    			}
				    				break;
				    			case Stream:
				    				StreamThing stream = (StreamThing) activeThing;
				    				// Stream and data table records are parsed against the thing's
				    				// current data shape; each record is one entry.
				    				StreamEntry streamEntry = StreamEntry.fromJSON(jsonObject, stream.getDataShape(), new SerializationOptions(new SerializationOption[0]));
				    				stream.addStreamEntryImmediately(streamEntry.getTimestamp(), streamEntry.getLocation(), streamEntry.getSource(), streamEntry.getSourceType().name(), streamEntry.getTags(), streamEntry.getValues());
				    				break;
				    			case ValueStream:
				    				ValueStreamThing valueStream = (ValueStreamThing) activeThing;
				    				ValueStreamEntry valueStreamEntry = ValueStreamEntry.fromJSON(jsonObject);
				    				valueStream.addStreamEntry(valueStreamEntry.getTimestamp(), valueStreamEntry.getSource(), valueStreamEntry.getName(), valueStreamEntry.getValue());
				    				break;
				    			case DataTable:
				    				DataTableThing dataTable = (DataTableThing) activeThing;
				    	    		DataTableEntry dataTableEntry = DataTableEntry.fromJSON(jsonObject, dataTable.getDataShape(), new SerializationOptions(new SerializationOption[0]));
				    				dataTable.addOrUpdateDataTableEntryImmediately(dataTableEntry.getTags(), dataTableEntry.getLocation(), dataTableEntry.getSource(), dataTableEntry.getSourceType().name(), dataTableEntry.getValues());
				    				break;
				    			default:
				    				break;
				    		}
				    		// Shared batch check: when the counter reaches 1000, for example on
				    		// the thousandth stream record, the work so far is committed and a new
				    		// transaction is started.
				    		if (++ itemCount >= MAX_ITEMS_PER_TRANSACTION)
				    		{
				    			transaction.success();
				    			transaction.commit();
				    			transaction.start();
				    			itemCount = 0;
				    		}
			    		}
			    		catch (Exception eAdd)
			    		{
			    			// A bad record is logged and skipped; the loop goes on with the next
			    			// record in the same transaction.
			    			_logger.warn("Warning: Unable to add entry in : " + activeType + " " + activeThing.getName() + " : [" + eAdd.getMessage() + "]");
			    		}
		    		}	
		    		
		    		_logger.info("Completed import of " + activeType.name() + " " + activeName);

		    		// Marks this thing's work successful; the finally below commits it.
		    		transaction.success();
		    	}
	    		catch(Exception eDataImport)
	    		{
	    			_logger.info("Import of " + activeType + " " + activeName + " failed : [" + eDataImport.getMessage() + "]");
	    			// The data lines of a header that failed are read and dropped.
	    			if (jsonObject == entityObject)
	    			{
	    				// Draining stops at the next header, the end record or an empty object.
	    				do
	    				{
	    					jsonObject = getNextEntry(reader);
	    				}
	    				while (jsonObject.length() > 0 && !isEnd(jsonObject) && !isEntity(jsonObject));
	    			}
	    			// An empty object means there is no more data, so the import stops instead of
	    			// going on to another header.
	    			if (jsonObject.length() <= 0)
	    			{
	    				break;
	    			}
	    		}
				finally
				{
	    			// The commit runs after every header, whether its import finished or failed.
	    			transaction.commit();
	    		}
	    	}
	    }
		catch (Exception eImport)
		{
			// Errors ending the import are passed on to the caller
			throw eImport;
		}
		finally
		{
			// Resumes both processors whether the loop ended normally, broke on missing data or
			// threw.
			streamProcessor.resumeProcessing();
			valueStreamProcessor.resumeProcessing();
		}

		_logger.info("Data Import Completed");
    }
    
    /**
     * Rebuilds a comment tree. On the root call, newParentId is empty and oldParentId is the
     * entry's exported id; each comment with no parent link, or one equal to that id, is added
     * with an empty parent. Each added comment then recurses with its new id and its exported id
     * to add its replies. Example: exported c1 (no parent) and c2 (parent c1) become n1 under the
     * entry, then n2 under n1.
     */
    private void addBlogCommentsForId(BlogThing blogThing, InfoTable comments, String blogEntryId, String newParentId, String oldParentId) throws Exception
    {
		for (ValueCollection commentRow : comments.getRows())
		{
			String parentCommentID = null;
			// parentId takes precedence over parentCommentId when both keys are present.
			if (commentRow.has("parentId"))
			{
				parentCommentID = commentRow.get("parentId").getStringValue();
			}
			else if (commentRow.has("parentCommentId"))
			{
				parentCommentID = commentRow.get("parentCommentId").getStringValue();
			}
			
			// This branch applies only on the root call, where newParentId is empty.
			if (StringUtilities.isNullOrEmpty(parentCommentID) && StringUtilities.isNullOrEmpty(newParentId))
			{
				String oldCommentId = commentRow.get("id").getStringValue();
				String blogCommentId = blogThing.AddComment(blogEntryId, newParentId, (DateTime) commentRow.getValue("timestamp"), (Location) commentRow.getValue("location"), (String) commentRow.getValue("source"),
																				(String) commentRow.getValue("sourceType"), (String) commentRow.getValue("content"), (TagCollection) commentRow.getValue("tags"));
				addBlogCommentsForId(blogThing, comments, blogEntryId, blogCommentId, oldCommentId);
			}
	
			// Rows whose exported parent equals oldParentId are added under newParentId, then
			// searched for their own replies.
			if (parentCommentID != null && parentCommentID.equals(oldParentId))
			{
				String oldCommentId = commentRow.get("id").getStringValue();
				String blogCommentId = blogThing.AddComment(blogEntryId, newParentId, (DateTime) commentRow.getValue("timestamp"), (Location) commentRow.getValue("location"), (String) commentRow.getValue("source"),
																				(String) commentRow.getValue("sourceType"), (String) commentRow.getValue("content"), (TagCollection) commentRow.getValue("tags"));
				addBlogCommentsForId(blogThing, comments, blogEntryId, blogCommentId, oldCommentId);
			}
		}
    }

    /**
     * Same tree rebuild as the blog version, using the wiki's AddComment and the new page id.
     */
    private void addWikiCommentsForId(WikiThing wikiThing, InfoTable comments, String wikiPageId, String newParentId, String oldParentId) throws Exception
    {
		for (ValueCollection commentRow : comments.getRows())
		{
			String parentCommentID = null;
			if (commentRow.has("parentId"))
			{
				parentCommentID = commentRow.get("parentId").getStringValue();
			}
			else if (commentRow.has("parentCommentId"))
			{
				parentCommentID = commentRow.get("parentCommentId").getStringValue();
			}
			
			if (StringUtilities.isNullOrEmpty(parentCommentID) && StringUtilities.isNullOrEmpty(newParentId))
			{
				String oldCommentId = commentRow.get("id").getStringValue();
				String wikiCommentId = wikiThing.AddComment(wikiPageId, newParentId, (DateTime) commentRow.getValue("timestamp"), (Location) commentRow.getValue("location"), (String) commentRow.getValue("source"),
																				(String) commentRow.getValue("sourceType"), (String) commentRow.getValue("content"), (TagCollection) commentRow.getValue("tags"));
				addWikiCommentsForId(wikiThing, comments, wikiPageId, wikiCommentId, oldCommentId);
			}
	
			if (parentCommentID != null && parentCommentID.equals(oldParentId))
			{
				String oldCommentId = commentRow.get("id").getStringValue();
				String wikiCommentId = wikiThing.AddComment(wikiPageId, newParentId, (DateTime) commentRow.getValue("timestamp"), (Location) commentRow.getValue("location"), (String) commentRow.getValue("source"),
																				(String) commentRow.getValue("sourceType"), (String) commentRow.getValue("content"), (TagCollection) commentRow.getValue("tags"));
				addWikiCommentsForId(wikiThing, comments, wikiPageId, wikiCommentId, oldCommentId);
			}
		}
    }

    /**
     * Adds every row of wikiPages whose exported parent equals oldParentId under newParentId,
     * along with that row's comments, then recurses on each new page. Example: rows A(id 1), B(id
     * 2, parent 1) and C(parent 2) give A→X, then B under X as Y, then C under Y.
     */
    private void addChildWikiPagesForId(WikiThing wikiThing, InfoTable wikiPages, String newParentId, String oldParentId) throws Exception
    {
		for (ValueCollection wikiPageRow : wikiPages.getRows())
		{
			String parentWikiPageID = wikiPageRow.getStringValue("parentId");
			if (parentWikiPageID == null)
			{
				parentWikiPageID = wikiPageRow.getStringValue("parentWikiPageId");
			}
			if (parentWikiPageID == null)
			{
				parentWikiPageID = wikiPageRow.getStringValue("parentID");
			}
			if (parentWikiPageID != null && parentWikiPageID.equals(oldParentId))
			{
				String oldWikiPageId = wikiPageRow.getStringValue("id");
	    		String wikiPageId = wikiThing.AddOrUpdateWikiPage(newParentId, (String) wikiPageRow.getValue("title"), (DateTime) wikiPageRow.getValue("timestamp"),
						    													(Location) wikiPageRow.getValue("location"), (String) wikiPageRow.getValue("source"), (String) wikiPageRow.getValue("sourceType"),
						    													(String) wikiPageRow.getValue("content"), (TagCollection) wikiPageRow.getValue("tags"));
				InfoTable wikiComments = (InfoTable) wikiPageRow.getValue("comments");
				if (wikiComments != null)
				{
					addWikiCommentsForId(wikiThing, wikiComments, wikiPageId, "", oldWikiPageId);
				}
				addChildWikiPagesForId(wikiThing, wikiPages, wikiPageId, oldWikiPageId);
			}
		}
    }


    /**
     * Maps the header's type string to the enum by exact constant name; a missing key or an
     * unknown name throws, which the caller treats as a failed thing.
     */
    private RelationshipTypes.BrilabexRelationshipTypes getType(final JSONObject jsonObject) throws Exception
    {
    	return RelationshipTypes.BrilabexRelationshipTypes.valueOf(jsonObject.getString(TYPE_ATTRIBUTE));
    }
    
    private String getName(final JSONObject jsonObject) throws Exception
    {
    	return jsonObject.getString(NAME_ATTRIBUTE);
    }
    
    /**
     * A record is a header only if it has both the name and type keys, whatever their values.
     */
    private boolean isEntity(final JSONObject jsonObject)
    {
    	return (jsonObject.has(NAME_ATTRIBUTE) && jsonObject.has(TYPE_ATTRIBUTE));
    }
    
    /**
     * An absent start key counts as false.
     */
    private boolean isStart(final JSONObject jsonObject)
    {
    	return jsonObject.optBoolean(START_ATTRIBUTE, false);
    }
    
    /**
     * An absent end key counts as false, so data records and headers never end the loops.
     */
    private boolean isEnd(final JSONObject jsonObject)
    {
    	return jsonObject.optBoolean(END_ATTRIBUTE, false);
    }

    /**
     * Skips blank lines and parses the next line as JSON; at end of input, the null that readLine
     * returns is passed to readJSON as is.
     */
    private JSONObject getNextEntry(BufferedReader reader) throws Exception 
    {
    	String currentLine = "";
    	do
    	{
			currentLine = reader.readLine();
    	}
    	while(currentLine != null && currentLine.length() == 0);

    	return JSONUtilities.readJSON(currentLine);
    }

    /**
     * Treats an object with no keys as the end of the data and throws with the given message.
     */
    private void checkJSON(JSONObject jsonObject, String message) throws Exception {
    	boolean isEmpty = jsonObject.length() <= 0;

    	if (isEmpty) {
    		throw new Exception(message + " [no more data to read]");
    	}
    }
}

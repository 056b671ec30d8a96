/*
 * Streams platform data to a writer as a sequence of JSON objects. The sequence is a start marker,
 * then for each exported entity a header object with its name and type followed by its entries,
 * then an end marker. The three public entry points differ only in scope: every supported
 * collection, one collection, or one named entity. All of them funnel into exportCollectionSubset,
 * which selects the collection by name, filters things through skipDataExport and checks service
 * permission before writing. Stream and value stream exports suspend their subsystem's entry
 * processor for the duration and resume it in a finally block.
 */
package com.brilabex.contentmanagement;

import com.brilabex.collaboration.blogs.BlogThing;
import com.brilabex.collaboration.wikis.WikiThing;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.datastorage.DataThing;
import com.brilabex.datatables.DataTableThing;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.persistence.common.ClassicStreamServiceProvider;
import com.brilabex.persistence.common.DataTableServiceProvider;
import com.brilabex.persistence.common.ValueStreamServiceProvider;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.streams.StreamThing;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.streamprocessing.StreamProcessingSubsystem;
import com.brilabex.system.subsystems.streamprocessing.ValueStreamProcessingSubsystem;
import com.brilabex.system.subsystems.streamprocessing.queuing.StreamEntryProcessor;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.valuestreams.ValueStreamThing;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

public class JSONDataExportProcessor 
{	
	/**
	 * Keys of the marker objects: name and type label each entity header, and start and end flag
	 * the first and last objects of an export.
	 */
	private static final String NAME_ATTRIBUTE = "name";
	private static final String TYPE_ATTRIBUTE = "type";
	private static final String START_ATTRIBUTE = "start";
	private static final String END_ATTRIBUTE = "end";

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(JSONDataExportProcessor.class);
	
	/**
	 * Whole-system export with no tag filter and no time bounds; because no entity name is given,
	 * skipDataExport leaves out every thing that does not support all-data export.
	 */
	public void exportAllData(PrintWriter writer) throws Exception 
	{
		exportAllDataObjects(writer, null,null,null);
	}

	/**
	 * Collections are written in a fixed order: blogs, wikis, data tables, streams, value streams.
	 * An exception from any of them propagates before the end marker is printed or the writer is
	 * flushed, so a failed export has no end object.
	 */
	public void exportAllDataObjects(PrintWriter writer, TagCollection tags, DateTime start, DateTime end) throws Exception 
	{
		JSONUtilities.printJSON(writer, createStartObject());
		exportCollectionSubset(writer, BrilabexRelationshipTypes.Blogs.name(), null, tags, start, end);
		exportCollectionSubset(writer, BrilabexRelationshipTypes.Wikis.name(), null, tags, start, end);
		exportCollectionSubset(writer, BrilabexRelationshipTypes.DataTables.name(), null, tags, start, end);
		exportCollectionSubset(writer, BrilabexRelationshipTypes.Streams.name(), null, tags, start, end);
		exportCollectionSubset(writer, BrilabexRelationshipTypes.ValueStreams.name(), null, tags, start, end);
		JSONUtilities.printJSON(writer, createEndObject());
		writer.flush();
	}

	/**
	 * The collection argument must equal one of the five collection enum names; any other value
	 * throws from exportCollectionSubset after the start marker has already been written.
	 */
	public void exportCollection(PrintWriter writer, String collection, TagCollection tags, DateTime start, DateTime end) throws Exception 
	{
		JSONUtilities.printJSON(writer, createStartObject());
		exportCollectionSubset(writer, collection, null, tags, start, end);
		JSONUtilities.printJSON(writer, createEndObject());
		writer.flush();
	}

	/**
	 * Passes an empty tag collection instead of null and an entity name, which is what lets
	 * skipDataExport keep things that do not support all-data export; time bounds still apply
	 * except for data tables.
	 */
	public void exportEntity(PrintWriter writer, String collection, String entity, DateTime start, DateTime end) throws Exception 
	{
		JSONUtilities.printJSON(writer, createStartObject());
		exportCollectionSubset(writer, collection, entity, new TagCollection(), start, end);
		JSONUtilities.printJSON(writer, createEndObject());
		writer.flush();
	}
	
	/**
	 * For each entity the steps run in this order: name filter, skip check, authorization check,
	 * header object, entries. Because the authorization check comes before the header, a denied
	 * entity throws before anything of it is written. When name is non-empty, the loop breaks
	 * right after the matching entity is exported; if that entity was skipped, the loop just runs
	 * on without finding another match.
	 */
	private void exportCollectionSubset(PrintWriter writer, String type, String name, TagCollection tags, DateTime start, DateTime end) throws Exception 
	{
		_logger.info("Exporting Data: " + type + "...");
		
		if(type.equals(BrilabexRelationshipTypes.Blogs.name()))
		{
			EntityReferenceCollection blogs = ThingTemplateUtilities.getAllImplementingThings(ThingTemplateManager.getInstance().getEntity(BrilabexRelationshipTypes.Blog.name()));
			for(EntityReference blogReference : blogs)
			{
				if(StringUtilities.isNonEmpty(name) && !name.equals(blogReference.getName()))
					continue;
				
				_logger.info("Exporting: " + type + " " + blogReference.getName() + " ...");
				BlogThing blog = (BlogThing) blogReference.getReference();
				if(skipDataExport(blog, tags, name, type, start, end))
					continue;
				
				blog.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "QueryBlogEntriesWithComments", ThreadLocalContext.getSecurityContext(), false);

				JSONUtilities.printJSON(writer, createEntityObject(BrilabexRelationshipTypes.Blog, blogReference.getName()));
				// Blogs and wikis pass the DateTime bounds straight through, whereas the stream
				// branches convert them to epoch milliseconds first.
				InfoTable blogTable = blog.QueryBlogEntriesWithComments(Double.MAX_VALUE, null, null, null, null, start, end);
				JSONUtilities.printInfoTableToWriter(writer, blogTable);

				if(StringUtilities.isNonEmpty(name))
					break;
			}
		}
		else if(type.equals(BrilabexRelationshipTypes.Wikis.name()))
		{
			EntityReferenceCollection wikis = ThingTemplateUtilities.getAllImplementingThings(ThingTemplateManager.getInstance().getEntity(BrilabexRelationshipTypes.Wiki.name()));
			for(EntityReference wikiReference : wikis)
			{
				if(StringUtilities.isNonEmpty(name) && !name.equals(wikiReference.getName()))
					continue;

				_logger.info("Exporting: " + type + " " + wikiReference.getName() + " ...");

				WikiThing wiki = (WikiThing) wikiReference.getReference();
				if(skipDataExport(wiki, tags, name, type, start, end))
					continue;

				wiki.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "QueryWikiPagesWithComments", ThreadLocalContext.getSecurityContext(), false);
				
				JSONUtilities.printJSON(writer, createEntityObject(BrilabexRelationshipTypes.Wiki, wikiReference.getName()));
				InfoTable wikiTable = wiki.QueryWikiPagesWithComments(Double.MAX_VALUE, null, null, null, start, end, true);
				JSONUtilities.printInfoTableToWriter(writer, wikiTable);

				if(StringUtilities.isNonEmpty(name))
					break;
			}
		}
		else if(type.equals(BrilabexRelationshipTypes.DataTables.name()))
		{
			EntityReferenceCollection datatables = ThingTemplateUtilities.getAllImplementingThings(ThingTemplateManager.getInstance().getEntity(BrilabexRelationshipTypes.DataTable.name()));
			for(EntityReference datatableReference : datatables)
			{
				if(StringUtilities.isNonEmpty(name) && !name.equals(datatableReference.getName()))
					continue;

				_logger.info("Exporting: " + type + " " + datatableReference.getName() + " ...");
				DataTableThing datatable = (DataTableThing) datatableReference.getReference();
				if(skipDataExport(datatable, tags, name, type, start, end))
					continue;

				datatable.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "GetDataTableEntries", ThreadLocalContext.getSecurityContext(), false);

				JSONUtilities.printJSON(writer, createEntityObject(BrilabexRelationshipTypes.DataTable, datatableReference.getName()));
				// Data tables ignore start and end: every entry id is fetched, then each entry is
				// loaded by id and serialized against the engine's data shape. Unlike the stream
				// branches, an error on a single entry here is not caught and propagates out of
				// the export.
				List<String> entryIds = ((DataTableServiceProvider)datatable.getEngine()).getEverything();
				DataShapeDefinition ds = datatable.getEngine().getDataShape();
				for(String entryId : entryIds)
				{
					JSONObject jsonObject = datatable.getEngine().getEntryById(entryId).toJSON(ds);
					JSONUtilities.printJSON(writer, jsonObject);
				}

				if(StringUtilities.isNonEmpty(name))
					break;
			}
		}
		else if(type.equals(BrilabexRelationshipTypes.Streams.name()))
		{
			// The suspended processor is resumed in the finally below, so it restarts on success,
			// on a rethrown error and on an interrupted sleep.
			StreamEntryProcessor streamProcessor = StreamProcessingSubsystem.getSubsystemInstance().getStreamEntryProcessor();
			streamProcessor.suspendProcessing();

			try 
			{
				// The pause comes after suspension and before any read, and lasts twice the
				// processor's maximum wait time in milliseconds; a max wait of 500 gives a 1000 ms
				// sleep.
				Thread.sleep(streamProcessor.getMaxWaitTime() * 2);
				EntityReferenceCollection streams = ThingTemplateUtilities.getAllImplementingThings(ThingTemplateManager.getInstance().getEntity(BrilabexRelationshipTypes.Stream.name()));
				for(EntityReference streamReference : streams)
				{
					if(StringUtilities.isNonEmpty(name) && !name.equals(streamReference.getName()))
						continue;

					_logger.info("Exporting: " + type + " " + streamReference.getName() + " ...");
					StreamThing stream = (StreamThing) streamReference.getReference();
					if(skipDataExport(stream, tags, name, type, start, end))
						continue;

					stream.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "QueryStreamEntriesWithData", ThreadLocalContext.getSecurityContext(), false);

					JSONUtilities.printJSON(writer, createEntityObject(BrilabexRelationshipTypes.Stream, streamReference.getName()));

					// A null DateTime bound stays null instead of becoming a number; a set bound
					// becomes epoch milliseconds, so a bound one second after the epoch maps to
					// 1000.
					Long lStart = null;
					if(start != null)
						lStart = start.getMillis();
					Long lEnd = null;
					if(end != null)
						lEnd = end.getMillis();

					_logger.info("Querying nodes in : " + type + " " + streamReference.getName() + " ...");
						
					// Errors while listing ids are logged and the loop moves on to the next
					// stream; errors on a single entry are logged and only that entry is dropped.
					// Neither reaches the outer catch, which therefore only sees failures such as
					// the sleep, the template lookup or the authorization check.
					try
					{					
						ArrayList<String> entryIds = ((ClassicStreamServiceProvider)stream.getEngine()).getIdsBetween(lStart, lEnd);
						_logger.info("Done querying nodes in : " + type + " " + streamReference.getName() + " ...a total of " + entryIds.size() + " nodes were returned");
						
						// Stream entries are serialized against the stream's own data shape, not
						// the engine's as data tables do.
						DataShapeDefinition ds = stream.getDataShape();
						for(String entryId : entryIds)
						{
							try
							{
								JSONObject jsonObject = stream.getEngine().getStreamEntryByID(entryId).toJSON(ds);
								JSONUtilities.printJSON(writer, jsonObject);
							}
							catch(Exception e)
							{
								_logger.error("Error exporting entry in : " + type + " " + streamReference.getName() + " : " + e.getMessage());
							}
						}
					}
					catch(Exception eExport)
					{
						_logger.error("Error exporting entries in : " + type + " " + streamReference.getName() + " : " + eExport.getMessage());
					}
					
					_logger.info("Done outputting nodes in : " + type + " " + streamReference.getName());

					if(StringUtilities.isNonEmpty(name))
						break;
				}
			} 
			catch(Exception eExportStreams)
			{
				// Logged, then rethrown so the caller's export fails; the finally still resumes
				// processing before the exception leaves this method.
				_logger.error("Error exporting streams : " + eExportStreams.getMessage());
				throw eExportStreams;
			} 
			finally 
			{
				streamProcessor.resumeProcessing();
			}
		}
		else if(type.equals(BrilabexRelationshipTypes.ValueStreams.name()))
		{
			// Suspends the value stream subsystem's processor, a different one from the processor
			// paused for streams; the same sleep and resume rules apply.
			StreamEntryProcessor streamProcessor = ValueStreamProcessingSubsystem.getSubsystemInstance().getValueStreamEntryProcessor();
			streamProcessor.suspendProcessing();

			try 
			{
				Thread.sleep(streamProcessor.getMaxWaitTime() * 2);
				EntityReferenceCollection valueStreams = ThingTemplateUtilities.getAllImplementingThings(ThingTemplateManager.getInstance().getEntity(BrilabexRelationshipTypes.ValueStream.name()));
				for(EntityReference valueStreamReference : valueStreams)
				{
					if(StringUtilities.isNonEmpty(name) && !name.equals(valueStreamReference.getName()))
						continue;

					_logger.info("Exporting: " + type + " " + valueStreamReference.getName() + " ...");
					ValueStreamThing valueStream = (ValueStreamThing) valueStreamReference.getReference();
					if(skipDataExport(valueStream, tags, name, type, start, end))
						continue;

					valueStream.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "QueryNumberStreamEntries", ThreadLocalContext.getSecurityContext(), false);

					JSONUtilities.printJSON(writer, createEntityObject(BrilabexRelationshipTypes.ValueStream, valueStreamReference.getName()));

					Long lStart = null;
					if(start != null)
						lStart = start.getMillis();
					Long lEnd = null;
					if(end != null)
						lEnd = end.getMillis();

					_logger.info("Querying nodes in : " + type + " " + valueStreamReference.getName() + " ...");
						
					try
					{
						// Ids are gathered per source and per property name within the bounds, so
						// one value stream runs one id query per source-property pair and the
						// count logged below is per pair, not per stream; two sources with three
						// properties each make six queries.
						Set<String> sources = ((ValueStreamServiceProvider)valueStream.getEngine()).getSources();
						for(String source : sources)
						{
							Set<String> propertyNames = ((ValueStreamServiceProvider)valueStream.getEngine()).getPropertyNamesForSource(source);
							for(String propertyName : propertyNames)
							{
								ArrayList<String> entryIds = ((ValueStreamServiceProvider)valueStream.getEngine()).getIdsBetween(source, propertyName, lStart, lEnd);
								_logger.info("Done querying nodes in : " + type + " " + valueStreamReference.getName() + " ...a total of " + entryIds.size() + " nodes were returned");
								
								for(String entryId : entryIds)
								{
									try
									{
										// Value stream entries are serialized with empty
										// serialization options instead of a data shape.
										JSONObject jsonObject = valueStream.getEngine().getStreamEntryByID(entryId).toJSON(new SerializationOptions(new SerializationOption[0]));
										JSONUtilities.printJSON(writer, jsonObject);
									}
									catch(Exception e)
									{
										_logger.error("Error exporting entry in : " + type + " " + valueStreamReference.getName() + " : " + e.getMessage());
									}
								}
							}
						}
					}
					catch(Exception eExport)
					{
						_logger.error("Error exporting entries in : " + type + " " + valueStreamReference.getName() + " : " + eExport.getMessage());
					}
					
					_logger.info("Done outputting nodes in : " + type + " " + valueStreamReference.getName());

					if(StringUtilities.isNonEmpty(name))
						break;
				}
			} 
			catch(Exception eExportValueStreams)
			{
				_logger.error("Error exporting value streams : " + eExportValueStreams.getMessage());
				throw eExportValueStreams;
			} 
			finally 
			{
				streamProcessor.resumeProcessing();
			}
		}
		else
			throw new Exception("Invalid Data Export Type: [" + type + "]");
	}

	/**
	 * Returns true to leave the thing out. Disabled things and things whose tags do not match are
	 * skipped. A thing that does not support all-data export is skipped when no entity name was
	 * given, which is the case for every caller except exportEntity. Unless it is a data table, it
	 * is also skipped when either time bound is missing. Example: exportEntity on such a stream
	 * with end null writes only the start and end markers.
	 */
	private boolean skipDataExport(DataThing thing, TagCollection tags, String entityName, String type, DateTime start, DateTime end) 
	{
		if(!thing.isEnabled())
			return true;
		
		if(!thing.getTags().matches(tags))
			return true;

		if(!thing.SupportsAllDataExport())
		{
			if(entityName == null)
				return true;
			
			if(!type.equals(BrilabexRelationshipTypes.DataTables.name()))
				if(start == null || end == null)
					return true;
		}

		return false;
	}

	/**
	 * The first object of every export: fixed schema, version and build fields, plus start set to
	 * true.
	 */
	private JSONObject createStartObject() throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		jsonObject.put("schemaVersion", Integer.toString(803));
		jsonObject.put("majorVersion", "6");
		jsonObject.put("minorVersion", "0");
		jsonObject.put("revision", "0");
		jsonObject.put("build", "b452");
		jsonObject.put(START_ATTRIBUTE,  true);
		
		return jsonObject; 
	}

	/**
	 * Header written before an entity's entries; type is the singular relationship type such as
	 * Blog or Stream, not the plural collection name that selected the branch.
	 */
	private JSONObject createEntityObject(BrilabexRelationshipTypes type, String name) throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		jsonObject.put(NAME_ATTRIBUTE, name);
		jsonObject.put(TYPE_ATTRIBUTE, type.name());
		
		return jsonObject; 
	}

	/**
	 * The last object of a successful export, with end set to true.
	 */
	private JSONObject createEndObject() throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		jsonObject.put(END_ATTRIBUTE,  true);
		
		return jsonObject; 
	}
}

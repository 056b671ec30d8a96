/*
 * Picks a helper by relationship type, and that helper exports an entity's content through a
 * marshaller or imports it back through an unmarshaller. getExporter returns one of five shared
 * anonymous subclasses, for blogs, wikis, data tables, streams and value streams, and accepts both
 * the singular and plural type names. Blogs and wikis move as one InfoTable of entries with nested
 * comment tables, and import rebuilds those trees by recursion, mapping exported ids to the ids
 * the thing assigns. Data tables, streams and value streams move entry by entry, and their import
 * skips rows that were already processed and reads at most maxEntries per call, so a caller can
 * resume in batches. The permission checks are separate methods that export and import never call
 * themselves.
 */
package com.brilabex.contentmanagement;

import com.brilabex.collaboration.blogs.BlogThing;
import com.brilabex.collaboration.wikis.WikiThing;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.datastorage.DataThing;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.datatables.DataTableThing;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.persistence.common.ClassicStreamServiceProvider;
import com.brilabex.persistence.common.DataTableServiceProvider;
import com.brilabex.persistence.common.ValueStreamServiceProvider;
import com.brilabex.persistence.provider.IDataEntryCloseableIterator;
import com.brilabex.persistence.provider.StreamEntryProcessorSuspendHelper;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.streams.StreamEntry;
import com.brilabex.streams.StreamThing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.valuestreams.ValueStreamEntry;
import com.brilabex.valuestreams.ValueStreamThing;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * This abstracts all of the calls for read and write of a particular type of data thing
 */
abstract class DataExportImportHelper<T extends DataThing, E> {
	
	/**
	 * Used only by the stream and value stream helpers to log export progress and errors.
	 */
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DataExportImportHelper.class);
	
	/**
	 * The blog, wiki, stream and value stream helpers bound their reads by start and end, while
	 * the data table helper writes every entry whatever the bounds.
	 */
	abstract void export(IEntityDataMarshaller marshaller, T thing, DateTime start, DateTime end) throws Exception;
	/**
	 * Throws if the current thread's security context may not invoke the service named by each
	 * helper, which is the service its export reads through.
	 */
	abstract void checkExportRuntimePermissions(T thing) throws Exception;
	/**
	 * Entry-based helpers first read and discard processedRowsOffset entries, then add up to
	 * maxEntries and return how many were added; blogs and wikis return 1 once a table is read and
	 * 0 when none is.
	 */
	abstract int importEntries(IEntityDataUnmarshaller unmarshaller, T thing, int maxEntries, long processedRowsOffset) throws Exception;
	abstract void checkImportRuntimePermissions(T thing) throws Exception;
	/**
	 * Each helper reports the singular type even though getExporter also maps the plural one to
	 * it.
	 */
	abstract BrilabexRelationshipTypes getType();
	
	//pick the known export/import helper for a relationship type
	static DataExportImportHelper getExporter(BrilabexRelationshipTypes type) {
		// Null, or any type outside the five singular and plural pairs, yields null, so the caller
		// gets no helper and must handle that.
		if(type == null)
			return null;
		else if(type.equals(BrilabexRelationshipTypes.Blogs) || type.equals(BrilabexRelationshipTypes.Blog))
			return blogHelper;
		else if(type.equals(BrilabexRelationshipTypes.Wikis) || type.equals(BrilabexRelationshipTypes.Wiki))
			return wikiHelper;
		else if(type.equals(BrilabexRelationshipTypes.DataTables) || type.equals(BrilabexRelationshipTypes.DataTable)) {
			return dataTableHelper;
		}
		else if(type.equals(BrilabexRelationshipTypes.Streams) || type.equals(BrilabexRelationshipTypes.Stream)) {
			return streamHelper;
		}
		else if(type.equals(BrilabexRelationshipTypes.ValueStreams) || type.equals(BrilabexRelationshipTypes.ValueStream)) {
			return valueStreamHelper;
		}
		else
			return null;
	}
	
	/**
	 * Exports a blog as one table of entries with nested comment tables, and imports by recreating
	 * each entry and then its comment tree.
	 */
	private static DataExportImportHelper blogHelper = new DataExportImportHelper<BlogThing, ValueCollection>() {

		@Override
		void export(IEntityDataMarshaller marshaller, BlogThing blog, DateTime start, DateTime end) throws Exception {
			ArgumentValidator.validateNotNull(marshaller, "Argument [marshaller] can not be null.");
			ArgumentValidator.validateNotNull(blog, "Argument [blog] can not be null.");
			
			// Reads the entries with their comments between start and end into one table, passing
			// Double.MAX_VALUE first and null for the other filters, and then writes that table in
			// a single call.
			InfoTable blogTable = blog.QueryBlogEntriesWithComments(Double.MAX_VALUE, null, null, null, null, start, end);
			marshaller.write(blogTable);
		}

		@Override
		void checkExportRuntimePermissions(BlogThing blog) throws Exception {
			blog.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "QueryBlogEntriesWithComments", ThreadLocalContext.getSecurityContext(), false);
		}

		@Override
		BrilabexRelationshipTypes getType() { return BrilabexRelationshipTypes.Blog; }

		@Override
		int importEntries(IEntityDataUnmarshaller unmarshaller, BlogThing blog, int maxEntries, long processedRowsOffset) throws Exception {
			// Blog data arrives as one collaboration table; a null table means there is nothing to
			// import and returns 0.
			InfoTable infoTable = unmarshaller.readCollaborationEntry();
			if(infoTable == null)
				return 0;
			
			for(ValueCollection values : infoTable.getRows()) {
				// AddBlogEntry assigns a new id, and comments are attached to that new id; the
				// exported id is passed as the old parent so comment rows whose parent field holds
				// it also match.
				String oldBlogId = values.getStringValue("id");
				String id = blog.AddBlogEntry((String)values.getValue("title"), (DateTime)values.getValue("timestamp"), 
				(Location)values.getValue("location"), (String)values.getValue("source"), (String)values.getValue("sourceType"), 
				(String)values.getValue("content"), (TagCollection)values.getValue("tags"));
				InfoTable blogComments = (InfoTable) values.getValue("comments");
				if(blogComments != null) {
					addBlogCommentsForId(blog, blogComments, id, "", oldBlogId);
				}
			}
			// Returns 1 for the whole table however many rows it held; maxEntries and
			// processedRowsOffset are not consulted here.
			return 1;
		}

		@Override
		void checkImportRuntimePermissions(BlogThing blog) throws Exception {
			blog.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "AddBlogEntry", ThreadLocalContext.getSecurityContext(), false);
		}
		
		// Rebuilds one level of the comment tree per call, rescanning every row; newParentId is
		// the id the blog assigned to the parent and oldParentId its exported id. Example: c1 has
		// no parent and c2 has parent c1. The top call adds c1 as N1 and recurses with N1 and c1,
		// where c1 is skipped because N1 is not empty, and c2 matches c1 and is added under N1.
		private void addBlogCommentsForId(BlogThing blogThing, InfoTable comments, String blogEntryId, String newParentId, String oldParentId) throws Exception {
			for (ValueCollection commentRow : comments.getRows()) {
				String parentCommentID = null;
				// Newer exports use parentId and older ones parentCommentId; a row with neither
				// key keeps a null parent and counts as a root.
				if (commentRow.has("parentId")) {
					parentCommentID = commentRow.get("parentId").getStringValue();
				} else if (commentRow.has("parentCommentId")) {
					parentCommentID = commentRow.get("parentCommentId").getStringValue();
				}

				// Matches only at the top call, because recursive calls pass a newly assigned id
				// that is not empty.
				if (StringUtilities.isNullOrEmpty(parentCommentID) && StringUtilities.isNullOrEmpty(newParentId)) {
					String oldCommentId = commentRow.get("id").getStringValue();
					String BlogCommentId = blogThing.AddComment(blogEntryId, newParentId, (DateTime) commentRow.getValue("timestamp"), (Location) commentRow.getValue("location"), (String) commentRow.getValue("source"), (String) commentRow.getValue("sourceType"), (String) commentRow.getValue("content"), (TagCollection) commentRow.getValue("tags"));
					addBlogCommentsForId(blogThing, comments, blogEntryId, BlogCommentId, oldCommentId);
				}
				// Attaches children of the comment added one level up, and each child's new and
				// exported ids then drive the next recursion.
				if (parentCommentID != null && parentCommentID.equals(oldParentId)) {
					String oldCommentId = commentRow.get("id").getStringValue();
					String BlogCommentId = blogThing.AddComment(blogEntryId, newParentId, (DateTime) commentRow.getValue("timestamp"), (Location) commentRow.getValue("location"), (String) commentRow.getValue("source"), (String) commentRow.getValue("sourceType"), (String) commentRow.getValue("content"), (TagCollection) commentRow.getValue("tags"));
					addBlogCommentsForId(blogThing, comments, blogEntryId, BlogCommentId, oldCommentId);
				}
			}
		}
	};

	/**
	 * Follows the blog pattern, but wiki pages form their own tree, so pages are created top-down
	 * and each page's comments are attached right after it is created.
	 */
	private static DataExportImportHelper wikiHelper = new DataExportImportHelper<WikiThing, ValueCollection>() {

		@Override
		void export(IEntityDataMarshaller marshaller, WikiThing wiki, DateTime start, DateTime end) throws Exception {
			ArgumentValidator.validateNotNull(marshaller, "Argument [marshaller] can not be null.");
			ArgumentValidator.validateNotNull(wiki, "Argument [wiki] can not be null.");
			
			// Reads the pages with their comments between start and end into one table and writes
			// it in a single call.
			InfoTable wikiTable = wiki.QueryWikiPagesWithComments(Double.MAX_VALUE, null, null, null, start, end, true);
			marshaller.write(wikiTable);
		}

		@Override
		void checkExportRuntimePermissions(WikiThing wiki) throws Exception {
			wiki.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "QueryWikiPagesWithComments", ThreadLocalContext.getSecurityContext(), false);
		}

		@Override
		BrilabexRelationshipTypes getType() { return BrilabexRelationshipTypes.Wiki; }

		@Override
		int importEntries(IEntityDataUnmarshaller unmarshaller, WikiThing wikiThing, int maxEntries, long processedRowsOffset) throws Exception {
			InfoTable infoTable = unmarshaller.readCollaborationEntry();
			if(infoTable == null)
				return 0;
			
			// Only root pages are created in this loop, and addChildWikiPagesForId adds children
			// by rescanning the same table, so a page whose parent id matches no page in the table
			// is never added.
			for(ValueCollection values : infoTable.getRows()) {
				ValueCollection wikiPageRow = values;
				// Support old and new format imports by checking for parentWikiPageId and parentID. 
				String parentWikiPageID = wikiPageRow.getStringValue("parentId");
				if (parentWikiPageID == null)
					parentWikiPageID = wikiPageRow.getStringValue("parentWikiPageId");
				// The first non-null key wins even when it is empty, and an empty parent still
				// counts as a root below.
				if (parentWikiPageID == null)
					parentWikiPageID = wikiPageRow.getStringValue("parentID");
				
				if (StringUtilities.isNullOrEmpty(parentWikiPageID)) {
					String oldWikiPageId = wikiPageRow.getStringValue("id");
					// A null parent creates a root page, and the returned id becomes the new
					// parent for its comments and child pages.
					String wikiPageId = wikiThing.AddOrUpdateWikiPage(null, (String) wikiPageRow.getValue("title"), (DateTime) wikiPageRow.getValue("timestamp"), (Location) wikiPageRow.getValue("location"), (String) wikiPageRow.getValue("source"), (String) wikiPageRow.getValue("sourceType"), (String) wikiPageRow.getValue("content"), (TagCollection) wikiPageRow.getValue("tags"));
					InfoTable wikiComments = (InfoTable) wikiPageRow.getValue("comments");
					if (wikiComments != null) {
						addWikiCommentsForId(wikiThing, wikiComments, wikiPageId, "", oldWikiPageId);
					}
					addChildWikiPagesForId(wikiThing, infoTable, wikiPageId, oldWikiPageId);
				}
			}
			// As with blogs, returns 1 for the table whatever its row count.
			return 1;
		}

		@Override
		void checkImportRuntimePermissions(WikiThing wiki) throws Exception {
			wiki.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "AddOrUpdateWikiPage", ThreadLocalContext.getSecurityContext(), false);
		}
		
		// Works depth-first: each matched child is created under newParentId, and its own children
		// are added before the scan moves on. Example: with A as root, B under A and C under B,
		// importEntries adds A as A2, this method adds B under A2 as B2, and its recursion adds C
		// under B2.
		private void addChildWikiPagesForId(WikiThing wikiThing, InfoTable infoTable, String newParentId, String oldParentId) throws Exception {
			for (ValueCollection wikiPageRow : infoTable.getRows()) {
				// Support old and new format imports by checking for parentWikiPageId and parentID. 
				String parentWikiPageID = wikiPageRow.getStringValue("parentId");
				if (parentWikiPageID == null)
					parentWikiPageID = wikiPageRow.getStringValue("parentWikiPageId");
				if (parentWikiPageID == null)
					parentWikiPageID = wikiPageRow.getStringValue("parentID");
				
				// Only an exact match on the exported parent id attaches, so rows with a null
				// parent are skipped here.
				if (parentWikiPageID != null && parentWikiPageID.equals(oldParentId)) {
					String oldWikiPageId = wikiPageRow.getStringValue("id");
					String wikiPageId = wikiThing.AddOrUpdateWikiPage(newParentId, (String) wikiPageRow.getValue("title"), (DateTime) wikiPageRow.getValue("timestamp"), (Location) wikiPageRow.getValue("location"), (String) wikiPageRow.getValue("source"), (String) wikiPageRow.getValue("sourceType"), (String) wikiPageRow.getValue("content"), (TagCollection) wikiPageRow.getValue("tags"));
					InfoTable wikiComments = (InfoTable) wikiPageRow.getValue("comments");
					if (wikiComments != null) {
						addWikiCommentsForId(wikiThing, wikiComments, wikiPageId, "", oldWikiPageId);
					}
					addChildWikiPagesForId(wikiThing, infoTable, wikiPageId, oldWikiPageId);
				}
			}
		}

		// Same level-by-level rebuild as addBlogCommentsForId, but comments are added through the
		// wiki with the new page id.
		private void addWikiCommentsForId(WikiThing wikiThing, InfoTable comments, String wikiPageId, String newParentId,
				String oldParentId) throws Exception {
			for (ValueCollection commentRow : comments.getRows()) {
				String parentCommentID = null;
				if (commentRow.has("parentId")) {
					parentCommentID = commentRow.get("parentId").getStringValue();
				} else if (commentRow.has("parentCommentId")) {
					parentCommentID = commentRow.get("parentCommentId").getStringValue();
				}

				if (StringUtilities.isNullOrEmpty(parentCommentID) && StringUtilities.isNullOrEmpty(newParentId)) {
					String oldCommentId = commentRow.get("id").getStringValue();
					String wikiCommentId = wikiThing.AddComment(wikiPageId, newParentId, (DateTime) commentRow.getValue("timestamp"), (Location) commentRow.getValue("location"), (String) commentRow.getValue("source"), (String) commentRow.getValue("sourceType"), (String) commentRow.getValue("content"), (TagCollection) commentRow.getValue("tags"));
					addWikiCommentsForId(wikiThing, comments, wikiPageId, wikiCommentId, oldCommentId);
				}
				if (parentCommentID != null && parentCommentID.equals(oldParentId)) {
					String oldCommentId = commentRow.get("id").getStringValue();
					String wikiCommentId = wikiThing.AddComment(wikiPageId, newParentId, (DateTime) commentRow.getValue("timestamp"), (Location) commentRow.getValue("location"), (String) commentRow.getValue("source"), (String) commentRow.getValue("sourceType"), (String) commentRow.getValue("content"), (TagCollection) commentRow.getValue("tags"));
					addWikiCommentsForId(wikiThing, comments, wikiPageId, wikiCommentId, oldCommentId);
				}
			}
		}
	};
	
	/**
	 * Exports every entry together with the table's data shape, and imports entries one call at a
	 * time.
	 */
	private static DataExportImportHelper dataTableHelper = new DataExportImportHelper<DataTableThing, DataTableEntry>() {

		@Override
		void export(IEntityDataMarshaller marshaller, DataTableThing datatable, DateTime start, DateTime end) throws Exception {
			ArgumentValidator.validateNotNull(marshaller, "Argument [marshaller] can not be null.");
			ArgumentValidator.validateNotNull(datatable, "Argument [datatable] can not be null.");
			// The data shape is read once from the engine and passed with every entry that is
			// written.
			DataTableServiceProvider engine = datatable.getEngine();
			DataShapeDefinition ds = engine.getDataShape();
			
			// The iterator is closed even if a write throws. Unlike streams, entry write errors here
			// also propagate to the caller.
			try (IDataEntryCloseableIterator<DataTableEntry> entryIterator =  engine.getEntryIterator()) {
				while(entryIterator.hasNext()) {
					DataTableEntry entry = entryIterator.next();
					marshaller.write(entry, ds);
				}
			}
		}

		@Override
		void checkExportRuntimePermissions(DataTableThing datatable) throws Exception {
			datatable.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "GetDataTableEntries", ThreadLocalContext.getSecurityContext(), false);
		}

		@Override
		BrilabexRelationshipTypes getType() { return BrilabexRelationshipTypes.DataTable; }

		@Override
		int importEntries(IEntityDataUnmarshaller unmarshaller, DataTableThing dataTable, int maxEntries, long processedRowsOffset) throws Exception {
			int count = 0;
			DataTableEntry dataTableEntry = null;
			// The empty option set is used for every read, both the discarded ones and the kept
			// ones.
			SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
			long skip = 0;
			// With an offset of 2, skip is 0 and then 1 before the test 2 < 2 fails, so exactly
			// two reads are discarded; an offset of 0 discards none.
			while (skip++ < processedRowsOffset) { unmarshaller.readDataTableEntry(dataTable.getDataShape(), options); }
			// Stops at maxEntries or when the reader returns null; a maxEntries of 0 or less fails
			// the first test, so nothing is read and 0 is returned.
			while (count<maxEntries && (dataTableEntry = unmarshaller.readDataTableEntry(dataTable.getDataShape(), options)) != null) {
				ValueCollection values = dataTableEntry.getValues();
				// Each entry is added by its own call, unlike the stream helpers, which add the
				// whole batch in one call; the source type is passed as its enum name.
				dataTable.addOrUpdateDataTableEntryImmediately(dataTableEntry.getTags(), dataTableEntry.getLocation(), 
				dataTableEntry.getSource(), dataTableEntry.getSourceType().name(), values);
				count++;
			}
			return count;
		}

		@Override
		void checkImportRuntimePermissions(DataTableThing dataTable) throws Exception {
			dataTable.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "AddOrUpdateDataTableEntry", ThreadLocalContext.getSecurityContext(), false);
		}
	};
	
	/**
	 * Exports stream entries within a time window while stream processing is suspended, and
	 * imports batches with a single add call.
	 */
	private static DataExportImportHelper streamHelper = new DataExportImportHelper<StreamThing, StreamEntry>() {

		@Override
		void export(IEntityDataMarshaller marshaller, StreamThing stream, DateTime start, DateTime end) throws Exception {
			ArgumentValidator.validateNotNull(marshaller, "Argument [marshaller] can not be null.");
			ArgumentValidator.validateNotNull(stream, "Argument [stream] can not be null.");
			
			// The start and end bounds form the window that limits the entry iterator.
			Timespan timespan = new Timespan(start, end);
			_logger.info("Querying nodes in : Stream [{}]...", stream.getName());
			StreamEntryProcessorSuspendHelper streamEntryProcessorSuspendHelper = StreamEntryProcessorSuspendHelper.getInstance();
			try {
				String persistenceProviderName = stream.GetPersistenceProvider();
				// Processing for the stream's persistence provider is suspended before reading,
				// and the finally block asks for its resume on both the success and the failure
				// path.
				streamEntryProcessorSuspendHelper.suspendStreamProcessing(persistenceProviderName);
				ClassicStreamServiceProvider engine = stream.getEngine();
				try(IDataEntryCloseableIterator<StreamEntry> entryIterator = engine.getEntryIterator(timespan)){
					DataShapeDefinition ds = stream.getDataShape();
					while(entryIterator.hasNext()) {
						StreamEntry entry = entryIterator.next();
						// A failed write is logged and skipped so one bad entry does not stop the
						// export; only failures outside the per-entry write reach the outer
						// handler and are rethrown.
						try {
							marshaller.write(entry, ds);
						} catch(Exception e) {
							_logger.error("Error exporting entry in : Stream [{}] : {}", stream.getName(), e.getMessage());
						}
					}
				}
			} catch(Exception eExport) {
				// Other failures are logged and rethrown, so the caller sees that the export
				// stopped early.
				_logger.error("Error exporting entries in : Stream [{}] : {}", stream.getName(), eExport.getMessage());
				throw eExport;
			} finally {
				// The provider name is looked up again because the local variable is scoped to the
				// try block.
				streamEntryProcessorSuspendHelper.scheduleResumeStreamProcessing(stream.GetPersistenceProvider());
			}
			_logger.info("Done outputting nodes in : Stream [{}]", stream.getName());
		}

		@Override
		void checkExportRuntimePermissions(StreamThing stream) throws Exception {
			stream.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "QueryStreamEntriesWithData", ThreadLocalContext.getSecurityContext(), false);
		}

		@Override
		BrilabexRelationshipTypes getType() { return BrilabexRelationshipTypes.Stream; }

		@Override
		int importEntries(IEntityDataUnmarshaller unmarshaller, StreamThing stream, int maxEntries, long processedRowsOffset) throws Exception {
			// Entries are collected first and added with one addStreamEntries call; when nothing
			// is read, that call receives an empty list and 0 is returned.
			List<StreamEntry> entries = new ArrayList<>();
			StreamEntry streamEntry = null;
			SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
			long skip = 0;
			// Uses the same discard rule as data tables: exactly processedRowsOffset reads, each
			// with the stream's data shape.
			while (skip++ < processedRowsOffset) { unmarshaller.readStreamEntry(stream.getDataShape(), options); }
			while (entries.size()<maxEntries && (streamEntry = unmarshaller.readStreamEntry(stream.getDataShape(), options)) != null) {
				entries.add(streamEntry);
			}
			stream.addStreamEntries(entries);
			return entries.size();
		}

		@Override
		void checkImportRuntimePermissions(StreamThing stream) throws Exception {
			stream.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "AddStreamEntry", ThreadLocalContext.getSecurityContext(), false);
		}
	};
	
	/**
	 * Exports every source and property of a value stream within a time window, and imports
	 * batches like the stream helper but reads entries without a data shape.
	 */
	private static DataExportImportHelper valueStreamHelper = new DataExportImportHelper<ValueStreamThing, ValueStreamEntry>() {

		@Override
		void export(IEntityDataMarshaller marshaller, ValueStreamThing valueStream, DateTime start, DateTime end) throws Exception {
			ArgumentValidator.validateNotNull(marshaller, "Argument [marshaller] can not be null.");
			ArgumentValidator.validateNotNull(valueStream, "Argument [valueStream] can not be null.");
			
			Timespan timespan = new Timespan(start, end);
			_logger.info("Querying nodes in : ValueStream " + valueStream.getName() + " ...");
			try {
			    // Same suspend and scheduled-resume pattern as streams, using the value stream
			    // variant. Per-entry and overall errors are likewise logged; overall errors are rethrown.
			    StreamEntryProcessorSuspendHelper.getInstance().suspendValueStreamProcessing(valueStream.GetPersistenceProvider());
			    // Each source and property pair gets its own iterator over the window, closed
			    // before the next pair starts, so output is grouped by source and then by
			    // property.
			    Set<String> sources = valueStream.getEngine().getSources();
			    for (String source : sources) {
			        Set<String> propertyNames = valueStream.getEngine().getPropertyNamesForSource(source);
			        for (String propertyName : propertyNames) {
									try (IDataEntryCloseableIterator<ValueStreamEntry> valueStreamEntryIterator = valueStream.getEngine().getEntryIterator(source, propertyName, timespan)) {
										while (valueStreamEntryIterator.hasNext()) {
												try {
														// Value stream entries are written without a data
														// shape, unlike stream and data table entries.
														marshaller.write(valueStreamEntryIterator.next());
												} catch (Exception e) {
														_logger.error("Error exporting entry in : ValueStream " + valueStream.getName() + " : " + e.getMessage());
												}
										}
									}
			        }
			    }
			} catch (Exception eExport) {
			    _logger.error("Error exporting entries in : ValueStream " + valueStream.getName() + " : " + eExport.getMessage());
			    throw eExport;
			} finally {
			    StreamEntryProcessorSuspendHelper.getInstance().scheduleResumeValueStreamProcessing(valueStream.GetPersistenceProvider());
			}
			_logger.info("Done outputting nodes in : ValueStream " + valueStream.getName());
		}

		@Override
		void checkExportRuntimePermissions(ValueStreamThing valueStream) throws Exception {
			valueStream.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "QueryNumberStreamEntries", ThreadLocalContext.getSecurityContext(), false);
		}

		@Override
		BrilabexRelationshipTypes getType() { return BrilabexRelationshipTypes.ValueStream; }

		@Override
		int importEntries(IEntityDataUnmarshaller unmarshaller, ValueStreamThing valueStream, int maxEntries, long processedRowsOffset) throws Exception {
			List<ValueStreamEntry> entries = new ArrayList<>();
			ValueStreamEntry valueStreamEntry = null;
			long skip = 0;
			// Same discard-then-read pattern as streams, but readValueStreamEntry takes no shape
			// or options.
			while (skip++ < processedRowsOffset) { unmarshaller.readValueStreamEntry(); }
			while (entries.size()<maxEntries && (valueStreamEntry = unmarshaller.readValueStreamEntry()) != null) {
				entries.add(valueStreamEntry);
			}
			// The whole batch is added in one call, and the returned size is at most maxEntries.
			valueStream.addStreamEntries(entries);
			return entries.size();
		}

		@Override
		void checkImportRuntimePermissions(ValueStreamThing valueStream) throws Exception {
			valueStream.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "AddNumberStreamEntry", ThreadLocalContext.getSecurityContext(), false);
		}
	};
}

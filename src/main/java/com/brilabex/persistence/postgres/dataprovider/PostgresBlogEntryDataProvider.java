/*
 * Stores, loads and searches blog entries in Postgres through a blog DAO and a blog comment DAO,
 * which the private constructor wires into the inherited collaboration fields; getInstance hands
 * out one lazily created instance. Entry ids are built from a fixed "0", the BlogEntry
 * relationship type, the context's entity name and the entry's own id, and addEntry and
 * deleteEntry write that composite string back into the entry before calling the DAO. Deleting an
 * entry removes its comments first. Purge, dispose and listing all start from the inherited
 * unsorted search of every entry and then act on each entry in code.
 */
package com.brilabex.persistence.postgres.dataprovider;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.collaboration.Comment;
import com.brilabex.collaboration.blogs.BlogEntry;
import com.brilabex.persistence.common.EntryId;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.common.sql.SqlDataElement;
import com.brilabex.persistence.postgres.dao.PostgresBlogCommentDao;
import com.brilabex.persistence.postgres.dao.PostgresBlogDao;
import com.brilabex.persistence.provider.IBlogDataProvider;
import com.brilabex.persistence.provider.SearchProviderQueryCriteria;
import com.brilabex.persistence.search.IDataElement;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Postgres implementation of a BlogDataProvider.
 */
public class PostgresBlogEntryDataProvider extends PostgresCollaborationEntryDataProvider<BlogEntry> implements IBlogDataProvider {

    /**
     * Stays null until the first getInstance call creates it.
     */
    private static PostgresBlogEntryDataProvider _instance = null;

    /**
     * Setting _collaborationType here matters beyond this class: the inherited deleteAllComments
     * and searchEntriesInternal both read it to build ids and queries.
     */
    private PostgresBlogEntryDataProvider() throws Exception {
        _collaborationType = BrilabexRelationshipTypes.BlogEntry;
        _dao = PostgresBlogDao.getInstance();
        setCollaborationDao(PostgresBlogCommentDao.getInstance());
    }

    public static PostgresBlogEntryDataProvider getInstance() throws Exception {
        if(_instance == null) {
            // The second null check inside the lock keeps two threads that both saw null from each
            // constructing an instance.
            synchronized (PostgresBlogEntryDataProvider.class) {
                if (_instance == null) {
                    _instance = new PostgresBlogEntryDataProvider();
                }
            }
        }
        return _instance;
    }

    /**
     * Replaces the DAO for every later call; the methods below cast it to PostgresBlogDao.
     */
    public void setDao(PostgresBlogDao dao){
        this._dao = dao;
    }

    @Override
    public BlogEntry getEntryById(String entryId, ExecutionContext context) throws Exception {
        // The DAO is given the entry-id part of the composite id, not the raw entryId argument.
        EntryId id = new EntryId("0", _collaborationType, context.getEntityName(), entryId);
        return ((PostgresBlogDao)_dao).getEntryById(id.getEntryId(), context);
    }

    @Override
    public String addEntry(BlogEntry entry, ExecutionContext context) throws Exception {
    	// The entry's ID is overwritten with the composite id string before it is stored.
    	EntryId id = new EntryId("0", BrilabexRelationshipTypes.BlogEntry, context.getEntityName(), entry.getEntryID());
    	entry.setID(id.toIdString());
        return ((PostgresBlogDao)_dao).addEntry(id, entry, context);
    }

    @Override
    public String updateEntry(BlogEntry entry, ExecutionContext context) throws Exception {
        ((PostgresBlogDao)_dao).updateEntry(entry, context);
        // The returned id comes from the entry, not from the DAO call.
        return entry.getEntryID();
    }

    @Override
    public void deleteEntry(BlogEntry entry, ExecutionContext context) throws Exception {
        EntryId id = new EntryId("0", BrilabexRelationshipTypes.BlogEntry, context.getEntityName(), entry.getEntryID());
        String newId = id.toIdString();
        entry.setID(newId);
        // Comments go first; deleteAllComments builds its own composite id from
        // _collaborationType.
        deleteAllComments(entry, context);
        ((PostgresBlogDao)_dao).deleteEntry(id.getEntryId(), context);
    }

    public void purgeEntries(ExecutionContext context) throws Exception {
        // The default window runs from DateTime(0), the epoch start, to one day before now, so
        // only entries older than a day are purged.
        Timespan timespan = new Timespan(new DateTime(0), new DateTime().minusDays(1),  "");

        purgeEntries(timespan, context);
    }

    public void purgeEntries(Timespan timespan, ExecutionContext context) throws Exception {
        try {
            // Entries are matched by timestamp in code and deleted one by one, so a failure
            // partway leaves earlier deletions in place; the rethrown exception carries only the
            // original message.
            for (CollaborationEntry blogEntry : getAllCollaborationEntries(true, context)) {
                if (timespan.containsInstant(blogEntry.getTimestamp())) {
                        deleteEntry((BlogEntry) blogEntry, context);
                }
            }
        } catch (Exception ex) {
                throw new Exception("Unable to purge blog entries: " + ex.getMessage());
        }
    }

    public List<BlogEntry> getEntries(int maxItems, ExecutionContext context) throws Exception {
        // The list is cut to maxItems when a positive limit smaller than the result is given.
        List<BlogEntry> entries = (List<BlogEntry>)this.getAllCollaborationEntries(true, context);
        // Example: maxItems 5 with 12 entries returns a copy of the first 5 in search order; a
        // maxItems of 0 or less returns all of them.
        if (maxItems > 0 && maxItems < entries.size()) {
            return new ArrayList<BlogEntry>(entries.subList(0, maxItems));
        }
        return entries;
    }

    /**
     * Reads the id held by the comment itself; no database access.
     */
    public String getBlogEntryIDForComment(Comment blogComment, ExecutionContext context) throws Exception{
        return blogComment.getCollaborationEntryId();
    }

    public void updateLastUpdated(BlogEntry blogEntry, ExecutionContext context) throws Exception{
        ((PostgresBlogDao)_dao).updateLastUpdated(blogEntry, context);
    }

    public void dispose(ExecutionContext context) throws Exception {
        try {
            // Deletes every entry together with its comments, one at a time.
            for (CollaborationEntry blogEntry : this.getAllCollaborationEntries(true, context)) {
                this.deleteEntry((BlogEntry) blogEntry, context);
            }
        } catch (Exception ex) {
            throw new Exception("Unable to dispose blog entries: " + ex.getMessage());
        }
    }

    public Double addRating(CollaborationEntry entry, Double rating, ExecutionContext context) throws Exception {
        // calculateRating changes the entry in place, and updateEntry then persists the new
        // average and count.
        entry = calculateRating(entry, rating);
        this.updateEntry((BlogEntry)entry, context);

        return entry.getRatingAverage();
    }

    /**
     * Searches without a sort order; the timespan in the criteria must not be null since its start
     * and end are read directly.
     */
    public LinkedHashSet<IDataElement> queryEntries(SearchProviderQueryCriteria queryCriteria, ExecutionContext context) throws Exception {
        LinkedHashSet<IDataElement> queryResults = new LinkedHashSet<IDataElement>();

        // do actual query process
        ArrayList<BlogEntry> blogEntries = searchEntriesInternal(queryCriteria.getMaxItems(),
                queryCriteria.getSearchExpression(),
                queryCriteria.getSources(),
                queryCriteria.getDataTags(),
                queryCriteria.getSourceTags(),
                null,
                queryCriteria.getTimespan().getStart(),
                queryCriteria.getTimespan().getEnd(),
                context
                );

        // process the result set of blog entries
        for (BlogEntry blogEntry : blogEntries) {
            // create new elements from the query results
            String blogName = blogEntry.getBlogName();
            // Each blog entry is wrapped with its blog name as the parent element of type Blog;
            // the LinkedHashSet keeps the search order.
            SqlDataElement postgresDataElement = new SqlDataElement(blogEntry, BrilabexRelationshipTypes.BlogEntry, blogName, BrilabexRelationshipTypes.Blog);
            queryResults.add(postgresDataElement);
        }
        return queryResults;
    }
}

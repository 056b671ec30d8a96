/*
 * Stores wiki pages in Postgres through a single shared provider that hands the actual reads and
 * writes to the wiki DAO and the wiki comment DAO. Adding or updating a page also saves a history
 * record marked "Added" or "Edited". Deleting a page removes its comments and history before the
 * page itself. History is read from the DAO as maps, turned into typed table rows, sorted newest
 * first and cut to a limit. Listing, title lookup and purging each fetch the full entry list from
 * the inherited base class and work on it in memory.
 */
package com.brilabex.persistence.postgres.dataprovider;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.collaboration.wikis.WikiPage;
import com.brilabex.collaboration.wikis.WikiPageHistory;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.persistence.common.EntryId;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.common.WikiPageHistoryId;
import com.brilabex.persistence.common.sql.SqlDataElement;
import com.brilabex.persistence.postgres.dao.PostgresWikiCommentDao;
import com.brilabex.persistence.postgres.dao.PostgresWikiDao;
import com.brilabex.persistence.provider.IWikiDataProvider;
import com.brilabex.persistence.provider.SearchProviderQueryCriteria;
import com.brilabex.persistence.search.IDataElement;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.Location;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;

public class PostgresWikiDataProvider extends PostgresCollaborationEntryDataProvider<WikiPage> implements IWikiDataProvider {
    /**
     * Holds the one instance built by getInstance.
     */
    private static PostgresWikiDataProvider _instance;

    /**
     * Private so instances only come from getInstance; it sets the inherited collaboration type
     * and DAOs that every other method here reads.
     */
    private PostgresWikiDataProvider() throws Exception {
        _collaborationType = RelationshipTypes.BrilabexRelationshipTypes.WikiPage;
        _dao = PostgresWikiDao.getInstance();
        setCollaborationDao(PostgresWikiCommentDao.getInstance());
    }

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from each building an instance.
     */
    public static PostgresWikiDataProvider getInstance() throws Exception {
        if (_instance == null) {
            synchronized (PostgresWikiDataProvider.class) {
                if (_instance == null) {
                    _instance = new PostgresWikiDataProvider();
                }
            }
        }
        return _instance;
    }

    /**
     * Folds the new rating into the entry through the inherited calculateRating, then saves it
     * with updateEntry, which also writes an "Edited" history record. The entry must really be a
     * WikiPage or the cast throws.
     */
    public Double addRating(CollaborationEntry entry, Double rating, ExecutionContext context) throws Exception {
        entry = calculateRating(entry, rating);
        updateEntry((WikiPage) entry, context);
        return entry.getRatingAverage();
    }

    @Override
    public String addEntry(WikiPage entry, ExecutionContext context) throws Exception {
        // Builds the composite id from "0", the wiki type, the entity name and the entry's current
        // entry id. It is set on the page before the DAO call so the stored page carries it.
        EntryId entryId = new EntryId("0", RelationshipTypes.BrilabexRelationshipTypes.WikiPage, context.getEntityName(), entry.getEntryID());
        entry.setID(entryId.toIdString());

        String id = ((PostgresWikiDao) this._dao).addEntry(entryId, entry, context);
        // The DAO's returned id replaces the entry id before the history record is written, so the
        // history key is built from the stored id.
        entry.setEntryID(id);
        // false makes the history record read "Added".
        addWikiHistory(entry, false);
        return id;
    }

    @Override
    public WikiPage getEntryById(String id, ExecutionContext context) throws Exception {
        // Only the entry-id part of the composite id is passed to the DAO.
        EntryId entryId = new EntryId("0", this._collaborationType, context.getEntityName(), id);
        return ((PostgresWikiDao) this._dao).getEntryById(entryId.getEntryId(), context);
    }

    @Override
    public String updateEntry(WikiPage entry, ExecutionContext context) throws Exception {
        ((PostgresWikiDao) this._dao).updateEntry(entry, context);
        // History is written only after the DAO update returns, so a failed update leaves no
        // "Edited" record.
        addWikiHistory(entry, true);
        return entry.getEntryID();
    }

    @Override
    public void deleteEntry(WikiPage wikiEntry, ExecutionContext context) throws Exception {
        // Rebuilds the composite id the same way addEntry does and sets it on the page before
        // deleteAllComments uses the page.
        EntryId entryId = new EntryId("0", RelationshipTypes.BrilabexRelationshipTypes.WikiPage, context.getEntityName(), wikiEntry.getEntryID());
        String id = entryId.toIdString();
        wikiEntry.setID(id);

        // Comments and history go first, and the page row is deleted last.
        deleteAllComments(wikiEntry, context);
        ((PostgresWikiDao) this._dao).deleteAllHistoryForWikiPage(entryId, context);

        ((PostgresWikiDao) this._dao).deleteEntry(entryId.getEntryId(), context);
    }

    /**
     * A failure stops the loop part way, and pages already deleted stay deleted. The rethrown
     * exception keeps only the original message.
     */
    public void purgeEntries(ExecutionContext context) throws Exception {
        try {
            List<WikiPage> entryList = getAllCollaborationEntries(true, context);
            for (CollaborationEntry wikiEntry : entryList) {
                deleteEntry((WikiPage) wikiEntry, context);
            }
        } catch (Exception ex) {
            throw new Exception("Unable to purge wiki entries: " + ex.getMessage());
        }
    }

    /**
     * The list is cut to maxItems when a positive limit smaller than the result is given.
     */
    public List<WikiPage> getEntries(int maxItems, ExecutionContext context) throws Exception {
        List<WikiPage> entries = getAllCollaborationEntries(true, context);
        if (maxItems > 0 && maxItems < entries.size()) {
            // The sublist is copied into a new ArrayList so the result does not stay tied to the
            // full list.
            return new ArrayList<WikiPage>(entries.subList(0, maxItems));
        }
        return entries;
    }

    public WikiPageHistory getWikiHistoryByID(String wikiHistoryId, ExecutionContext context) throws Exception {
        // Parses the composite history id string back into the parts the DAO needs.
        WikiPageHistoryId id = WikiPageHistoryId.fromIdString(wikiHistoryId);
        return ((PostgresWikiDao) this._dao).getWikiHistoryByID(id, context);
    }

    /**
     * A linear, case-insensitive scan in list order in which the first match wins. It returns null
     * when no title matches.
     */
    public WikiPage lookupWikiPageByTitle(String title, ExecutionContext context) throws Exception {
        try {
            List<WikiPage> entryList = getAllCollaborationEntries(true, context);
            for (CollaborationEntry wikiEntry : entryList) {
                WikiPage wikiPage = (WikiPage)wikiEntry;
                if (wikiPage.getTitle().equalsIgnoreCase(title)) {
                    return wikiPage;
                }
            }
        } catch (Exception ex) {
            throw new Exception("Unable to lookup wiki page: " + ex.getMessage());
        }

        return null;
    }

    public InfoTable getWikiPageHistory(String wikiPageId, int maxItems, ExecutionContext context) throws Exception {
        EntryId entryId = populateEntryId(wikiPageId, _collaborationType, context);

        // 0 means the default of 500. Any other value, including a negative one, is passed on
        // unchanged.
        if (maxItems == 0) {
            maxItems = 500;
        }

        // The DAO is already given the limit. Sorting by timestamp descending and then topN keeps
        // the newest maxItems rows.
        InfoTable wikiHistories = getWikiPageHistory(maxItems, context, entryId);
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("timestamp", false));
        wikiHistories.sortRows(sorts);
        wikiHistories.topN(maxItems);

        return wikiHistories;
    }

    /**
     * Turns each DAO map into one WikiHistory row. The timestamp is wrapped in a joda DateTime,
     * and parentId repeats the entryId value.
     */
    protected InfoTable getWikiPageHistory(int maxItems, ExecutionContext context, EntryId entryId) throws Exception {
        List<Map<String, Object>> historyMaps = ((PostgresWikiDao) this._dao).getWikiPageHistory(entryId, maxItems, context);
        InfoTable wikiHistories = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.WikiHistory);
        for (Map<String, Object> historyMap : historyMaps) {
            ValueCollection historyValues = new ValueCollection();
            historyValues.put("timestamp", new DatetimePrimitive(new DateTime(historyMap.get("timestamp"))));

            String locationStr = (String) historyMap.get("location");
            // Location is added only when its string is non-empty. Otherwise the row has no
            // location value.
            if (!StringUtilities.isNullOrEmpty(locationStr)) {
                historyValues.put("location", new LocationPrimitive(Location.fromString(locationStr)));
            }
            historyValues.put("source", new StringPrimitive((String) historyMap.get("source")));
            historyValues.put("sourceType", new StringPrimitive((String) historyMap.get("sourceType")));
            historyValues.put("content", new StringPrimitive((String) historyMap.get("content")));
            historyValues.put("id", new StringPrimitive((String) historyMap.get("id")));
            historyValues.put("entryId", new StringPrimitive((String) historyMap.get("entryId")));
            String tagsStr = (String) historyMap.get("tags");
            // Tags are stored as a JSON array string and are only parsed when present.
            if (!StringUtilities.isNullOrEmpty(tagsStr)) {
                historyValues.put("tags", new TagCollectionPrimitive(TagCollection.fromJSON(new JSONArray(tagsStr))));
            }

            historyValues.put("parentId", new StringPrimitive((String) historyMap.get("entryId")));

            wikiHistories.addRow(historyValues);
        }

        return wikiHistories;
    }

    /**
     * Reads up to maxItems history rows for each page, then merges them, sorts newest first and
     * keeps maxItems overall. For example, 3 pages with a limit of 2 read up to 6 rows and keep
     * the 2 newest.
     */
    public InfoTable getWikiHistory(int maxItems, ExecutionContext context) throws Exception {
        if (maxItems == 0) {
            maxItems = 500;
        }

        List<WikiPage> wikiPages = getAllCollaborationEntries(false, context);
        InfoTable wikiHistories = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.WikiHistory);
        for (WikiPage wikiPage : wikiPages) {
            EntryId entryId = populateEntryId(wikiPage.getEntryID(), _collaborationType, context);
            InfoTable wikiHistoryPerPage = getWikiPageHistory(maxItems, context, entryId);
            wikiHistories.addRowsFrom(wikiHistoryPerPage, false);
        }

        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("timestamp", false));
        wikiHistories.sortRows(sorts);
        wikiHistories.topN(maxItems);
        return wikiHistories;
    }

    public void deleteWikiHistory(WikiPageHistory wikiHistory, ExecutionContext context) throws Exception {
        try {
            // A null id is rejected before parsing, and the catch below prefixes its message.
            if (wikiHistory.getID() == null) {
                throw new Exception("Invalid WikiHistory ID");
            }

            WikiPageHistoryId entryId = WikiPageHistoryId.fromIdString(wikiHistory.getID());
            ((PostgresWikiDao) this._dao).deleteWikiPageHistory(entryId, context);
        } catch (Exception ex) {
            // Both the null check and any DAO failure surface with this prefix, and the original
            // message is kept.
            throw new Exception("Unable to delete wiki history : " + ex.getMessage());
        }
    }

    /**
     * Copies timestamp, source, location, container and tags from the page into a new history
     * record. The record's entry id is the page's composite ID, while the history key is built
     * from the wiki name and the plain entry id. Both callers in this class ignore the returned
     * page ID.
     */
    private String addWikiHistory(WikiPage entry, boolean isUpdate) throws Exception {
        WikiPageHistory wikiHistory = new WikiPageHistory();
        wikiHistory.setTimestamp(entry.getTimestamp());
        wikiHistory.assignSource(entry.getSource());
        if (isUpdate) {
            wikiHistory.setContent("Edited");
        } else {
            wikiHistory.setContent("Added");
        }
        wikiHistory.setLocation(entry.getLocation());
        wikiHistory.setContainerID(entry.getContainerID());
        wikiHistory.setEntryID(entry.getID());
        wikiHistory.setTags(entry.getTags());

        // Passing "0" and null leaves those parts of the history key unset; the DAO receives the
        // key together with the record.
        WikiPageHistoryId historyId = new WikiPageHistoryId("0", RelationshipTypes.BrilabexRelationshipTypes.WikiHistory, entry.getWikiName(), entry.getEntryID(), null);
        ((PostgresWikiDao) this._dao).saveWikiPageHistory(historyId, wikiHistory);

        return entry.getID();
    }

    public LinkedHashSet<IDataElement> queryEntries(SearchProviderQueryCriteria queryCriteria, ExecutionContext context) throws Exception {
        LinkedHashSet<IDataElement> queryResults = new LinkedHashSet<>();

        // The timespan start and end are read directly, so criteria without a timespan would fail
        // here.
        ArrayList<WikiPage> wikiEntries = searchEntriesInternal(
                queryCriteria.getMaxItems(),
                queryCriteria.getSearchExpression(),
                queryCriteria.getSources(),
                queryCriteria.getDataTags(),
                queryCriteria.getSourceTags(),
                null,
                queryCriteria.getTimespan().getStart(),
                queryCriteria.getTimespan().getEnd(),
                context);

        for (WikiPage wikiEntry : wikiEntries) {
            String wikiName = wikiEntry.getWikiName();
            // Each result page is wrapped with the wiki-page type, and its wiki name is given as a
            // parent of the Wiki type.
            SqlDataElement sqlDataElement = new SqlDataElement(wikiEntry, RelationshipTypes.BrilabexRelationshipTypes.WikiPage, wikiName, RelationshipTypes.BrilabexRelationshipTypes.Wiki);
            // The LinkedHashSet keeps results in the order the search returned them.
            queryResults.add(sqlDataElement);
        }

        return queryResults;
    }
}

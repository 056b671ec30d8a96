/*
 * Stores and reads wiki pages and their revision history in PostgreSQL through one lazily created
 * shared instance. Page rows in the wiki table are written by binding entry fields to positional
 * parameters, and read back through populateEntry, which overrides the hook of
 * PostgresCollaborationDao. History rows in wiki_history point at their page through
 * wiki_entry_id; they can be saved, fetched by their own id as a WikiPageHistory, listed for one
 * page as key/value maps, and deleted singly or all at once for a page. Every operation takes a
 * connection from getConnection and hands any exception to EXCEPTION_TRANSLATOR, so callers see
 * translated errors. Tags go into the database as jsonb text.
 */
package com.brilabex.persistence.postgres.dao;

import com.brilabex.collaboration.wikis.WikiPage;
import com.brilabex.collaboration.wikis.WikiPageHistory;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.persistence.common.EntryId;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.common.WikiPageHistoryId;
import com.brilabex.types.TagCollection;
import com.brilabex.types.primitives.structs.Location;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.postgresql.util.PGobject;

/**
 * Provides access to the data store's Wiki collaboration entries.  This is
 * a singleton object.
 */
public class PostgresWikiDao extends PostgresCollaborationDao<WikiPage>
{
    /**
     * Set once by getInstance and shared by every caller afterwards.
     */
    private static PostgresWikiDao _instance;
    
    public static final String WIKI_HISTORY_TABLE = "wiki_history";
    
    
    /**
     * Column in wiki_history holding the entry_id of the wiki page a history row belongs to; used
     * both when selecting and when deleting a page's history.
     */
    public static final String WIKI_ENTRY_ID = "wiki_entry_id";

    public static final String WIKI_TABLE = "wiki";
    
    /**
     * The eleven placeholders follow the column list in order, so parameter 1 is time and
     * parameter 11 is tags; RETURNING hands back the id the database assigns.
     */
    protected static final String INSERT_WIKI_ENTRY =
            "INSERT INTO " + WIKI_TABLE +
            "(time, entity_id, parent_entry_id, title, content, rating_average, rating_count, location, source_id, source_type, tags) " +
            "VALUES(?,?,?,?,?,?,?,?,?,?,?) RETURNING entry_id;";
    
    /**
     * Parameters 1 to 10 set the columns and parameter 11 is the entry_id of the WHERE clause, so
     * an unknown id updates no row.
     */
    protected static final String UPDATE_WIKI_ENTRY =
            "UPDATE " + WIKI_TABLE + 
            " SET entity_id = ?, parent_entry_id = ?, title = ?, content = ?, rating_average = ?, rating_count = ?, " +
            "location = ?, source_id = ?, source_type = ?, tags = ? WHERE entry_id = ?";
    
    /**
     * Binds eight values in column order and returns the generated history entry_id.
     */
    private static final String INSERT_WIKI_PAGE_HISTORY = 
    		"INSERT INTO " + WIKI_HISTORY_TABLE + " (wiki_entry_id, entity_id, content, location," +
    		        "source_id, source_type, tags, time) values (?, ?, ?, ?, ?, ?, ?, ?) RETURNING entry_id;";
    
    private static final String GET_WIKI_PAGE_HISTORY_BY_ID = 
    		"SELECT * FROM " + WIKI_HISTORY_TABLE + " WHERE entry_id=?;";
    
    private static final String GET_WIKI_PAGE_HISTORY = 
    		"SELECT * FROM " + WIKI_HISTORY_TABLE + " WHERE " + WIKI_ENTRY_ID + "=?;";
    
    /**
     * Removes one history row by its own id, whereas the next statement removes every row for a
     * page.
     */
    private static final String DELETE_WIKI_PAGE_HISTORY_BY_ID = 
    		"DELETE FROM " + WIKI_HISTORY_TABLE + " WHERE entry_id=?;";
    
    private static final String DELETE_ALL_HISTORY_FOR_WIKI_PAGE = 
    		"DELETE FROM " + WIKI_HISTORY_TABLE + " WHERE " + WIKI_ENTRY_ID + "=?;";

    /**
     * Private so that instances come only from getInstance; the base class is told which table
     * holds the entries.
     */
    private PostgresWikiDao() throws Exception {
        super(WIKI_TABLE);
    }
    
    /**
     * Checks the field before and after taking the class lock, so only callers arriving while it
     * is still null pay for synchronization and one instance is built.
     */
    public static PostgresWikiDao getInstance() throws Exception {
        if (_instance == null) {
            synchronized (PostgresWikiDao.class) {
                if (_instance == null) {
                    _instance = new PostgresWikiDao();
                }
            }
        }
        return _instance;
    }
    
    /**
     * Inserts the page and returns the database-generated entry_id as a string; the page's entity
     * column comes from entryId, not from the page itself.
     */
    public String addEntry(EntryId entryId, WikiPage entry, ExecutionContext context) throws DataAccessException {
        try {
            final Connection conn = this.getConnection();
            try (final PreparedStatement insertCollaborationEntryStatement = conn.prepareStatement(INSERT_WIKI_ENTRY)) {
                // Joda DateTime becomes a SQL Timestamp through its epoch milliseconds.
                insertCollaborationEntryStatement.
                        setTimestamp(1, new Timestamp(entry.getTimestamp().getMillis()));
                insertCollaborationEntryStatement.setString(2, entryId.getEntityId());
                insertCollaborationEntryStatement.setString(3, entry.getParentID());
                insertCollaborationEntryStatement.setString(4, entry.getTitle());
                insertCollaborationEntryStatement.setString(5, entry.getContent());
                insertCollaborationEntryStatement.setDouble(6, entry.getRatingAverage());
                insertCollaborationEntryStatement.setInt(7, entry.getRatingCount());
                // Location is stored in its string form, the same text that Location.fromString
                // parses when history is read back.
                insertCollaborationEntryStatement.setObject(8, entry.getLocation().toString());
                insertCollaborationEntryStatement.setString(9, entry.getSource());
                insertCollaborationEntryStatement.setString(10, entry.getSourceType().name());
                
                // Wrapping the JSON text in a PGobject typed jsonb lets the driver send it as
                // jsonb rather than as a plain string parameter.
                PGobject jsonObj = new PGobject();
                jsonObj.setType("jsonb");
                jsonObj.setValue(entry.getTags().toJSON().toString());
                insertCollaborationEntryStatement.setObject(11, jsonObj);
                     

                // The INSERT returns one row with one column, the new entry_id.
                try (final ResultSet rs = this.executeQuery(insertCollaborationEntryStatement)) {
                    rs.next();
                    return rs.getString(1);
                }
            }
        }
        catch (Exception ex) {
            // Any SQL or binding failure is translated and rethrown here, so the return below is
            // only there for the compiler.
            EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
        }

        //Return to make the compiler happy.  This line should never be reached.
        return entryId.getEntryId();
    }
    
    /**
     * Overwrites every stored column of the row whose entry_id equals the page's entry ID; the
     * timestamp column is left unchanged.
     */
    public void updateEntry(WikiPage entry, ExecutionContext context) throws DataAccessException {

        try {
            final Connection conn = this.getConnection();
            try (final PreparedStatement updateCollaborationEntryStatement = conn.prepareStatement(UPDATE_WIKI_ENTRY)) {

                // entity_id is filled from the page's wiki name, matching populateEntry, which
                // reads entity_id back into the wiki name.
                updateCollaborationEntryStatement.setString(1, entry.getWikiName());
                updateCollaborationEntryStatement.setString(2, entry.getParentID());
                updateCollaborationEntryStatement.setString(3, entry.getTitle());
                updateCollaborationEntryStatement.setString(4, entry.getContent());
                updateCollaborationEntryStatement.setDouble(5, entry.getRatingAverage());
                updateCollaborationEntryStatement.setInt(6, entry.getRatingCount());
                updateCollaborationEntryStatement.setObject(7, entry.getLocation().toString());
                updateCollaborationEntryStatement.setString(8, entry.getSource());
                updateCollaborationEntryStatement.setString(9, entry.getSourceType().name());
                
                PGobject jsonObj = new PGobject();
                jsonObj.setType("jsonb");
                jsonObj.setValue(entry.getTags().toJSON().toString());
                updateCollaborationEntryStatement.setObject(10, jsonObj);
                
                // The entry ID string is parsed as a decimal long, so an id of "42" binds 42 while
                // a non-numeric id throws NumberFormatException, which the catch below translates.
                updateCollaborationEntryStatement.setLong(11, new Long(entry.getEntryID()));
                

                executeUpdate(updateCollaborationEntryStatement);
            }
        }
        catch (Exception ex) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
        }
    }


    /**
     * Shared collaboration fields are filled first, then the wiki-specific columns of the current
     * row.
     */
    @Override
    protected WikiPage populateEntry(ResultSet rs) throws Exception {
        
        WikiPage wikiPage = new WikiPage();
        populateColaborationEntry(wikiPage, rs);
        
        wikiPage.setWikiName(rs.getString("entity_id"));
        wikiPage.setRatingAverage(rs.getDouble("rating_average"));
        wikiPage.setRatingCount(rs.getInt("rating_count"));
        wikiPage.setTitle(rs.getString("title"));
        // A NULL parent_entry_id, as for a top-level page, becomes an empty string so callers
        // never receive null here.
        final String parentId = rs.getString("parent_entry_id");
        wikiPage.setParentID(parentId == null ? "" : parentId);
        return wikiPage;
    }
    
    
    /**
     * Copies one wiki_history row into a map keyed by field names; tags stay as raw JSON text and
     * timestamp stays a java.sql.Timestamp.
     */
    private Map<String, Object> populateWikiHistory(ResultSet rs) throws Exception
    {
    	
    	Map<String, Object> wikiHistory = new HashMap<String, Object>();
		
		// "id" is the history row's own id, while "entryId" is the id of the page it belongs to.
		wikiHistory.put("id", rs.getString("entry_id"));
		wikiHistory.put("entryId", rs.getString(WIKI_ENTRY_ID));
		wikiHistory.put("entityName", rs.getString("entity_id"));
		wikiHistory.put("content", rs.getString("content"));
		wikiHistory.put("location", rs.getString("location"));
		wikiHistory.put("source", rs.getString("source_id"));
		wikiHistory.put("sourceType", rs.getString("source_type"));
		wikiHistory.put("tags", rs.getString("tags"));
		wikiHistory.put("timestamp", rs.getTimestamp("time"));
		
		return wikiHistory;
    }
    
    /**
     * Records a snapshot of a page; the page link and entity come from entryId, everything else
     * from entry.
     */
    public String saveWikiPageHistory(WikiPageHistoryId entryId, WikiPageHistory entry) throws DataAccessException
    {
    	String historyEntryID = null;
		try {
			final Connection conn = this.getConnection();
			try (final PreparedStatement saveWikiPageHistoryStatement = conn.prepareStatement(INSERT_WIKI_PAGE_HISTORY)) {
				
				// The page id string must be a decimal number, since it is parsed to a long for
				// the wiki_entry_id column.
				saveWikiPageHistoryStatement.setLong(1, new Long(entryId.getWikientryId()));
				saveWikiPageHistoryStatement.setString(2,entryId.getEntityId());
	            saveWikiPageHistoryStatement.setString(3, entry.getContent());
	            saveWikiPageHistoryStatement.setString(4, entry.getLocation().toString());
	            saveWikiPageHistoryStatement.setString(5, entry.getSource());
	            saveWikiPageHistoryStatement.setString(6, entry.getSourceType().name());
	            
	            PGobject jsonObj = new PGobject();
	            jsonObj.setType("jsonb");
	            jsonObj.setValue(entry.getTags().toJSON().toString());
	            saveWikiPageHistoryStatement.setObject(7, jsonObj);
	            saveWikiPageHistoryStatement.setTimestamp(8, new Timestamp(entry.getTimestamp().getMillis()));
	            

				// If the statement returns no row, null is returned instead of an id.
				final ResultSet rs = executeQuery(saveWikiPageHistoryStatement);
				if (rs.next())
					historyEntryID = rs.getString(1);
			}
		} catch (Exception ex) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
		}
		return historyEntryID;
    }
    
    /**
     * Returns null when no history row has the given id; fields that are missing in the row are
     * not set on the result.
     */
    public WikiPageHistory getWikiHistoryByID(WikiPageHistoryId entryId, ExecutionContext context) throws Exception
    {
    	try {
			final Connection conn = this.getConnection();
			try (final PreparedStatement getWikiHistoryByIdStatement = conn.prepareStatement(GET_WIKI_PAGE_HISTORY_BY_ID)) {
				getWikiHistoryByIdStatement.setLong(1, new Long(entryId.getEntryId()));

				final ResultSet rs = executeQuery(getWikiHistoryByIdStatement);
				if (rs.next())
				{
					WikiPageHistory wikiPageHistory = new WikiPageHistory();
					wikiPageHistory.setEntryID(rs.getString("entry_id"));
					// The page id from wiki_entry_id is stored as the history's parent ID.
					wikiPageHistory.setParentID(rs.getString(WIKI_ENTRY_ID));
					wikiPageHistory.setContent(rs.getString("content"));
					
					// Location and tags are parsed only when the column holds text, so a NULL or
					// empty value leaves the object's default in place.
					String locationStr = rs.getString("location");
					if (!StringUtilities.isNullOrEmpty(locationStr))
						wikiPageHistory.setLocation(Location.fromString(locationStr));
					
					// Tags are stored as a JSON array, so the text is parsed into a JSONArray
					// before TagCollection converts it.
					String tagsStr = rs.getString("tags");
					if (!StringUtilities.isNullOrEmpty(tagsStr))
						wikiPageHistory.setTags(TagCollection.fromJSON(new JSONArray(tagsStr)));
					
					wikiPageHistory.setTimestamp(new DateTime(rs.getTimestamp("time")));
					return wikiPageHistory;
				}
			}
		} catch (Exception ex) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
		}
		
		// Reached only when no row matched, since exceptions are rethrown after translation.
		return null;
    }
    
    
	/**
	 * Get the Wiki Page History
	 * 
	 * @param wikiPageId -
	 *            The wiki page to query
	 * @param maxItems - 
	 * 			  Currently unused; all history entries are returned
	 * @return wikiPageHistoryList - 
	 *           A list of the wiki page history	
	 * @throws Exception
	 */
    
    public List<Map<String,Object>> getWikiPageHistory(EntryId wikiPageId, int maxItems, ExecutionContext context) throws Exception
    {
		
		try {
			final Connection conn = this.getConnection();
			try (final PreparedStatement getWikiPageHistoryStatement = conn.prepareStatement(GET_WIKI_PAGE_HISTORY)) {
				// Matches on wiki_entry_id, so every revision of the page is returned, in no
				// specified order since the query has no ORDER BY.
				getWikiPageHistoryStatement.setLong(1,new Long(wikiPageId.getEntryId()));

				final ResultSet rs = executeQuery(getWikiPageHistoryStatement);
				List<Map<String, Object>> wikiPageHistoryList = new ArrayList<Map<String, Object>>();
				// Each row becomes one map; a page with no history yields an empty list rather
				// than null.
				while (rs.next())
					wikiPageHistoryList.add(populateWikiHistory(rs));
				
				return wikiPageHistoryList;
			}
		} catch (Exception ex) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
		}
		
		return null;
    }
    
    
    /**
     * Deletes one revision by its own id; an id with no row deletes nothing and raises no error.
     */
    public void deleteWikiPageHistory(WikiPageHistoryId entryId, ExecutionContext context) throws DataAccessException
    {
    	try {
			final Connection conn = this.getConnection();
			try (final PreparedStatement deleteWikiPageHistoryStatement = conn.prepareStatement(DELETE_WIKI_PAGE_HISTORY_BY_ID)) {
	    		deleteWikiPageHistoryStatement.setLong(1, new Long(entryId.getEntryId()));
				executeUpdate(deleteWikiPageHistoryStatement);
			}
		} catch (Exception ex) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
		}	
    }
    
    /**
     * Deletes every revision belonging to the page with this entry id, leaving the page row itself
     * untouched.
     */
    public void deleteAllHistoryForWikiPage(EntryId wikiPageId,ExecutionContext context) throws DataAccessException
    {
    	try {
			final Connection conn = this.getConnection();
			try (final PreparedStatement deleteWikiPageHistoryStatement = conn.prepareStatement(DELETE_ALL_HISTORY_FOR_WIKI_PAGE)) {
	    		deleteWikiPageHistoryStatement.setLong(1, new Long(wikiPageId.getEntryId()));
				executeUpdate(deleteWikiPageHistoryStatement);
			}
		} catch (Exception ex) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
		}
       
    }

}

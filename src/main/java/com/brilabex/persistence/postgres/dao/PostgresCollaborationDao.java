/*
 * Generic PostgreSQL access to collaboration entries stored in one table, whose name the subclass
 * passes in. The constructor builds the SQL to select by entry id, select by entity and delete,
 * and the methods run that SQL on the current transaction's connection. Rows become entries
 * through the abstract populateEntry, which a subclass implements and can combine with
 * populateColaborationEntry for the shared columns. searchEntries adds the clause from a
 * PostgresSearchQueryBuilder and passes the open statement and result set to an iterator. A static
 * map from field names to columns is filled by the first construction and is used for sort support
 * here and for column lookup in the search builder.
 */
package com.brilabex.persistence.postgres.dao;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.entities.EntityReference;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.common.sql.SqlEntryIterator;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.structs.Location;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;

public abstract class PostgresCollaborationDao<T extends CollaborationEntry> extends BasePostgresDao {

    public static final String LOCATION = "location";
    public static final String TAGS = "tags";
    public static final String TIME = "time";
    public static final String SOURCE = "source_id";
    public static final String SOURCE_TYPE = "source_type";
    public static final String PARENT_ENTRY_ID = "parent_entry_id";
    public static final String ENTRY_ID = "entry_id";
    public static final String TITLE = "title";
    public static final String CONTENT = "content";
    public static final String RATING_AVERAGE = "rating_average";
    public static final String RATING_COUNT = "rating_count";
    public static final String ENTITY_TYPE = "entity_type";
    public static final String ENTITY_ID = "entity_id";
    public static final String IS_STICKY = "is_sticky";
    public static final String LAST_UPDATED = "last_updated";
    /**
     * Maps field names used in sorts to column names, e.g. "isSticky" to "is_sticky". It stays
     * null until a subclass is constructed and is shared by every instance and by
     * PostgresCollaborationSearchQueryBuilder.
     */
    public static Map<String, String> _fieldNameToDBColumnNameMap;
    private String getCollaborationEntryStmt;
    private String getCollaborationEntriesStmt;
    private String deleteCollaborationEntryStmt;


    public PostgresCollaborationDao(String collaborationTableName) throws Exception {
        // The table name is joined into the SQL as text, while the ids are bound through the ?
        // placeholder.
        getCollaborationEntryStmt = "SELECT * FROM " + collaborationTableName + " WHERE " + ENTRY_ID + " = ?";
        getCollaborationEntriesStmt = "SELECT * FROM " + collaborationTableName + " WHERE " + ENTITY_ID + " = ?";

        deleteCollaborationEntryStmt = "DELETE FROM " + collaborationTableName + " WHERE " + ENTRY_ID + " = ?";

        if (_fieldNameToDBColumnNameMap == null) {
            // The map is static and shared; fill it on the first construction
            _fieldNameToDBColumnNameMap = new HashMap<String, String>();


            _fieldNameToDBColumnNameMap.put("timestamp", TIME);
            _fieldNameToDBColumnNameMap.put("isSticky", IS_STICKY);
            _fieldNameToDBColumnNameMap.put("lastUpdated", LAST_UPDATED);
            _fieldNameToDBColumnNameMap.put("ratingAverage", RATING_AVERAGE);
        }
    }

    public void deleteEntry(String entryId, ExecutionContext context) throws DataAccessException {
        try {
            Connection conn = getConnection();
            try (PreparedStatement deleteCollaborationEntryStatement = conn
                    .prepareStatement(deleteCollaborationEntryStmt)) {
                // The id column is numeric, so the string is parsed first; a non-numeric or null
                // id throws NumberFormatException, which the outer catch translates.
                deleteCollaborationEntryStatement.setLong(1, new Long(entryId));
                // Deleting an id that does not exist affects zero rows and raises no error, since
                // the row count is discarded.
                this.executeUpdate(deleteCollaborationEntryStatement);
            }
        } catch (Exception ex) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
        }
    }


    public T getEntryById(String entryId, ExecutionContext context) throws DataAccessException {
        try {

            Connection conn = getConnection();
            try (PreparedStatement getCollaborationEntryStatement = conn.prepareStatement(getCollaborationEntryStmt)) {
                getCollaborationEntryStatement.setLong(1, new Long(entryId));

                try (ResultSet rs = this.executeQuery(getCollaborationEntryStatement)) {
                    // Only the first row is used; when nothing matches, the method falls through
                    // and returns null.
                    if (rs.next()) {
                        return populateEntry(rs);
                    }
                }
            }
        } catch (Exception ex) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
        }
        return null;
    }

    protected abstract T populateEntry(ResultSet rs) throws Exception;

    /**
     * Fills the columns common to all collaboration tables. A blank location or tags column leaves
     * that field unset, but source_type must hold the exact name of a RelationshipTypes constant
     * or valueOf throws.
     */
    protected void populateColaborationEntry(T entry, ResultSet rs) throws Exception {
        String locationStr = rs.getString(LOCATION);
        if (!StringUtils.isBlank(locationStr))
            entry.setLocation(Location.fromString(locationStr));

        String setOfTags = rs.getString(TAGS);
        if (!StringUtils.isBlank(setOfTags)) {
            // Tags are stored as JSON array text and parsed back into a TagCollection.
            TagCollection tags = TagCollection.fromJSON(new JSONArray(setOfTags));
            entry.setTags(tags);
        }

        entry.setTimestamp(new DateTime(rs.getTimestamp(TIME)));
        entry.setSourceEntity(new EntityReference(rs.getString(SOURCE),
                RelationshipTypes.BrilabexRelationshipTypes.valueOf(rs.getString(SOURCE_TYPE))));
        // The entry_id column supplies both the generic ID and the entry ID.
        entry.setID(rs.getString(ENTRY_ID));
        entry.setEntryID(rs.getString(ENTRY_ID));
        entry.setContent(rs.getString(CONTENT));
    }

    public SqlEntryIterator<T> searchEntries(RelationshipTypes.BrilabexRelationshipTypes collaborationType,
                                                                         PostgresSearchQueryBuilder searchQuery, ExecutionContext context)
            throws DataAccessException {
        // The builder's text is appended directly after the entity_id condition; no separator is
        // added here.
        String statement = getCollaborationEntriesStmt;
        if (searchQuery != null) {
            statement += searchQuery.getString();
        }
        PreparedStatement getCollaborationEntriesStatement = null;
        try {

            Connection conn = getConnection();
            getCollaborationEntriesStatement = conn.prepareStatement(statement);
            // Parameter 1 binds the entity_id condition to the entity name from the context, so
            // the builder's own parameters start at index 2.
            getCollaborationEntriesStatement.setString(1, context.getEntityName());

            if (searchQuery != null)
                searchQuery.setParameters(2, getCollaborationEntriesStatement, conn);

            ResultSet rs = this.executeQuery(getCollaborationEntriesStatement);
            // The statement and result set are handed to the iterator instead of being closed, so
            // they stay open while entries are read from it.
            return new SqlEntryIterator<T>(getCollaborationEntriesStatement, rs) {
                @Override
                public T getEntry(ResultSet rs) {
                    try {
                        return PostgresCollaborationDao.this.populateEntry(rs);
                    } catch (Exception e) {
                        // The override declares no checked exceptions, so a failure in
                        // populateEntry is wrapped in a RuntimeException.
                        throw new RuntimeException("Unable to retrive entry", e);
                    }
                }
            };

        } catch (Exception ex) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
        }
        return null;
    }


    /**
     * Returns true for null or empty sorts and returns false as soon as one sort field has no
     * mapped column; e.g. sorting by "timestamp" is supported but sorting by "title" is not.
     */
    public boolean isSortOrderSupported(SortCollection sorts) {
        if (sorts != null) {
            for (ISort sort : sorts.getSorters()) {
                if (!_fieldNameToDBColumnNameMap.containsKey(sort.getFieldName())) {
                    return false;
                }
            }
        }
        return true;
    }
}

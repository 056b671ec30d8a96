/*
 * Stores and reads time-stamped stream entries in a PostgreSQL stream table, where each row has a
 * numeric entry id and belongs to an entity name. Writes go through an upsert stored procedure
 * whose seven parameters are filled by prepareStatement. Single saves and single deletes join a
 * per-transaction batch when TransactionFactory returns one, and otherwise run at once. Reads
 * rebuild entries with createEntryFromResultSet, which decodes the jsonb values against the
 * context's data shape. Searches and filtered deletes append a query builder's SQL after the
 * entity filter, and the builder's parameters start at index 2, after the entity id.
 */
package com.brilabex.persistence.postgres.dao;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.common.sql.SqlEntryIterator;
import com.brilabex.common.exceptions.BulkInsertException;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.streams.StreamEntry;
import com.brilabex.types.TagCollection;
import com.brilabex.types.data.util.ValueCollectionSerializer;
import com.brilabex.types.primitives.structs.Location;

import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.postgresql.util.PGobject;

public class PostgresStreamDao extends BasePostgresDao {

    /**
     * Lazily created single instance, assigned only inside the class lock in getInstance.
     */
    private static PostgresStreamDao _instance;

    /**
     * The seven placeholders are filled in order by prepareStatement: entity name, source, time,
     * values, location, source type and tags.
     */
    private static final String UPSERT_STREAM_ENTRY_STATEMENT =
            "{call upsert_stream_entry(?,?,?,?,?,?,?)}";

    private static final String GET_STREAM_ENTRY_STATEMENT =
            "SELECT * FROM stream WHERE entry_id=?";

    private static final String GET_STREAM_ENTRIES_STATEMENT =
            "SELECT * FROM stream WHERE entity_id=?";

    private static final String DELETE_STREAM_ENTRY_STATEMENT =
            "DELETE FROM stream WHERE entry_id=?";

    private static final String DELETE_STREAM_ENTRIES_STATEMENT =
            "DELETE FROM stream WHERE entity_id=?";

    private static final String GET_STREAM_ENTRIES_COUNT_STATEMENT =
            "SELECT count(*) FROM stream WHERE entity_id=?";

    private PostgresStreamDao() throws Exception {
    }

    /**
     * The instance is checked both before and inside the class lock, so concurrent first callers
     * create only one DAO, and later calls skip the lock.
     */
    public static PostgresStreamDao getInstance() throws Exception {
        if(_instance == null) {
            synchronized (PostgresStreamDao.class) {
                if(_instance == null) {
                    _instance = new PostgresStreamDao();
                }
            }
        }
        return _instance;
    }

    /**
     * Maps sort names to stream column names; both "timestamp" and "time" resolve to the time
     * column.
     */
    public static final Map<String, String> SORT_FIELD_MAPPINGS = new HashMap<>();
    static {
        SORT_FIELD_MAPPINGS.put("id", "entry_id");
        SORT_FIELD_MAPPINGS.put("timestamp", "time");
        SORT_FIELD_MAPPINGS.put("time", "time");
        SORT_FIELD_MAPPINGS.put("location", "location");
    }

    /**
     * Adds every entry to one JDBC batch and executes it; an empty list executes an empty batch. A
     * BatchUpdateException becomes a BulkInsertException with the driver message and an empty map,
     * so no per-entry detail is passed on. Any other exception goes through the translator.
     */
    public void save(List<StreamEntry> entries, ExecutionContext context) throws DataAccessException, BulkInsertException {
        try (PreparedStatement st = getPreparedStatement(UPSERT_STREAM_ENTRY_STATEMENT, true)) {

            for (StreamEntry entry : entries) {
                prepareStatement(st, entry, context);
                st.addBatch();
            }
            st.executeBatch();
        } catch (BatchUpdateException e) {
            throw new BulkInsertException(e.getMessage(), Collections.emptyMap());
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    /**
     * Returns the id from the first column of the procedure's result row as text, for example 42
     * becomes "42". Returns null when the call is only batched or when no row comes back.
     */
    public String save(StreamEntry entry, ExecutionContext context) throws DataAccessException {
        try {
            // When a transaction batch map exists, the upsert statement is cached in it under its
            // SQL text. Later saves in the same transaction then add to that same statement, and
            // execution is left to whoever runs the batch.
            Map<String, PreparedStatement> batch = TransactionFactory.getBatch();
            if (batch != null) {
                PreparedStatement st = batch.get(UPSERT_STREAM_ENTRY_STATEMENT);
                if (st == null) {
                    st = getPreparedStatement(UPSERT_STREAM_ENTRY_STATEMENT, true);
                    batch.put(UPSERT_STREAM_ENTRY_STATEMENT, st);
                }
                prepareStatement(st, entry, context);
                st.addBatch();
                return null;
            }
        } catch(Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        // With no batch, the procedure is run as a query because its id comes back as a result
        // row.
        try (PreparedStatement st = getPreparedStatement(UPSERT_STREAM_ENTRY_STATEMENT, true)) {
            prepareStatement(st, entry, context);
            try(ResultSet rs = executeQuery(st)) {
                if (rs.next()) {
                    return String.valueOf(rs.getLong(1));
                }
            }
        } catch(Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return null;
    }

    /**
     * The entity name comes from the context, not the entry. The values are always set, serialized
     * with the context's data shape.
     */
    private void prepareStatement(PreparedStatement st, StreamEntry entry, ExecutionContext context)
            throws DataAccessException, SQLException, Exception {
        st.setString(1, context.getEntityName());
        st.setString(2, entry.getSource());
        // Converts the Joda time to epoch milliseconds for the SQL timestamp.
        st.setTimestamp(3, new Timestamp(entry.getTimestamp().getMillis()));
        PGobject jsonObj = new PGobject();
        jsonObj.setType("jsonb");
        jsonObj.setValue(ValueCollectionSerializer.toJSONString(entry.getValues(), context.getDataShape()));
        st.setObject(4, jsonObj);
        if (entry.getLocation() != null) {
            st.setString(5, entry.getLocation().toString());
        } else {
            // Location, source type and tags are optional. The first two are bound as VARCHAR
            // nulls, while tags use OTHER to match a jsonb parameter.
            st.setNull(5, java.sql.Types.VARCHAR);
        }
        if (entry.getSourceType() != null) {
            st.setString(6, entry.getSourceType().name());
        } else {
            st.setNull(6, java.sql.Types.VARCHAR);
        }
        if (entry.getTags() != null) {
            jsonObj = new PGobject();
            jsonObj.setType("jsonb");
            jsonObj.setValue(entry.getTags().toJSON().toString());
            st.setObject(7, jsonObj);
        } else {
            st.setNull(7, java.sql.Types.OTHER);
        }
    }

    /**
     * A null id returns null without a query. A non-numeric id makes Long.valueOf throw inside the
     * try, so it reaches the translator.
     */
    public StreamEntry getEntryById(String entryId, ExecutionContext context) throws DataAccessException {
        if(entryId != null) {
            try (PreparedStatement st = getPreparedStatement(GET_STREAM_ENTRY_STATEMENT)) {
                st.setLong(1, Long.valueOf(entryId));
                try (ResultSet rs = executeQuery(st)) {
                    if (rs.next()) {
                        return createEntryFromResultSet(rs, context);
                    }
                }
            } catch (Exception e) {
                EXCEPTION_TRANSLATOR.rethrowTranslated(e);
            }
        }
        return null;
    }

    /**
     * Reverses prepareStatement's mapping, turning the numeric entry_id back into a string id.
     */
    private StreamEntry createEntryFromResultSet(ResultSet rs, ExecutionContext context) throws SQLException, Exception {
        StreamEntry entry = new StreamEntry();
        entry.setID(String.valueOf(rs.getLong("entry_id")));
        entry.setParentEntityName(rs.getString("entity_id"));
        entry.setTimestamp(new DateTime(rs.getTimestamp("time")));
        // The field values column is read unconditionally, so a row with null values fails while
        // building the entry.
        PGobject values = (PGobject) rs.getObject("field_values");
        entry.setValues(ValueCollectionSerializer.fromJSONString(values.getValue(), context.getDataShape()));
        entry.setLocation(Location.fromString(rs.getString("location")));
        PGobject tags = (PGobject) rs.getObject("tags");
        if (tags != null) {
            entry.setTags(TagCollection.fromJSON(JSONUtilities.readJSONArray(tags.getValue())));
        }
        // A null source type becomes Unknown. A stored name that is not an enum constant makes
        // valueOf throw.
        String sourceType = rs.getString("source_type");
        entry.setSourceEntity(new EntityReference(rs.getString("source_id"),
                sourceType != null ? RelationshipTypes.BrilabexRelationshipTypes.valueOf(sourceType) : RelationshipTypes.BrilabexRelationshipTypes.Unknown));
        return entry;
    }

    /**
     * The statement and result set are not closed here. Both pass to the returned
     * SqlEntryIterator, which owns them from then on. A row that fails to decode surfaces from
     * getEntry as a RuntimeException.
     */
    public SqlEntryIterator<StreamEntry> getEntries(String stream_id, PostgresSearchQueryBuilder searchQuery, final ExecutionContext context)
            throws DataAccessException {
        try {
            String statement = GET_STREAM_ENTRIES_STATEMENT;
            if(searchQuery != null) {
                // The query text is appended with no separator, so it must supply its own leading
                // space.
                statement += searchQuery.getString();
            }

            PreparedStatement st = getPreparedStatement(statement);
            st.setString(1, stream_id);
            if(searchQuery != null) {
                // Binding starts at 2 because parameter 1 is the stream id.
                searchQuery.setParameters(2, st, getConnection());
            }
            ResultSet rs = executeQuery(st);
            return new SqlEntryIterator<StreamEntry>(st, rs) {
                @Override
                public StreamEntry getEntry(ResultSet rs) {
                    try {
                        return createEntryFromResultSet(rs, context);
                    } catch ( Exception e) {
                        throw new RuntimeException("Unable to retrive entry", e);
                    }
                }
            };
        } catch(Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return null;
    }

    /**
     * Batches like the single save does. Because the batch map is keyed by SQL text, deletes and
     * upserts in one transaction collect in separate statements.
     */
    public void deleteEntryById(String entryId, ExecutionContext context) throws DataAccessException {
        try {
            Map<String, PreparedStatement> batch = TransactionFactory.getBatch();
            if (batch != null) {
                PreparedStatement st = batch.get(DELETE_STREAM_ENTRY_STATEMENT);
                if (st == null) {
                    st = getPreparedStatement(DELETE_STREAM_ENTRY_STATEMENT);
                    batch.put(DELETE_STREAM_ENTRY_STATEMENT, st);
                }
                // A non-numeric or null id throws here and is translated.
                st.setLong(1, Long.valueOf(entryId));
                st.addBatch();
                return;
            }
        } catch(Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        // Immediate path. The update count is ignored, so a missing id is not reported.
        try (PreparedStatement st = getPreparedStatement(DELETE_STREAM_ENTRY_STATEMENT)) {
            st.setLong(1, Long.valueOf(entryId));
            executeUpdate(st);
        } catch(Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    /**
     * Without a search query this removes every entry of the entity. The deletion is never batched
     * and runs immediately.
     */
    public void deleteEntries(String entityId, PostgresSearchQueryBuilder searchQuery,
                              ExecutionContext context) throws DataAccessException {
        String statement = DELETE_STREAM_ENTRIES_STATEMENT;
        if(searchQuery != null) {
            statement += searchQuery.getString();
        }
        try (PreparedStatement st = getPreparedStatement(statement)) {
            st.setString(1, entityId);
            if(searchQuery != null) {
                searchQuery.setParameters(2, st, getConnection());
            }
            executeUpdate(st);
        } catch(Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    /**
     * count(*) always returns exactly one row, so the zero fallback is reached only if the
     * translator returns instead of throwing.
     */
    public long getStreamEntriesCount(String entityId, ExecutionContext context) throws DataAccessException {
        try (PreparedStatement st = getPreparedStatement(GET_STREAM_ENTRIES_COUNT_STATEMENT)) {
            st.setString(1, entityId);
            try (ResultSet rs = executeQuery(st)) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return 0;
    }
}

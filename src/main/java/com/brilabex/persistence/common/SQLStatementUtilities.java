/*
 * Wraps JDBC execute, update, query and batch calls so that each logs its statement, with the
 * elapsed milliseconds when trace logging is on and at debug level otherwise; a null logger turns
 * logging off. Every wrapper follows one pattern: read the trace flag once, time the call only
 * when tracing, then log after the call returns, so a call that throws is not logged. The batch
 * wrapper feeds a variant that checks each returned code. ResultProcessing runs a query through
 * the same wrapper and loads four built-in properties per row into a PropertyValueCache in chunks.
 */
package com.brilabex.persistence.common;

import com.brilabex.cache.values.Tuple2;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.things.cache.PropertyValueCache;
import com.brilabex.types.TagCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.VTQ;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;

/**
 * Utility methods for dealing with SQL statements, that will include performance logging.
 *
 */
public final class SQLStatementUtilities {

    private SQLStatementUtilities() {
    }

    public static boolean execute(Logger log, PreparedStatement statement) throws SQLException {
        DateTime start = null;
        DateTime end = null;
        // The flag is read once before the call, so start and end are both set or both left null;
        // with a null log it stays false and the debug branch below is skipped too.
        boolean trace = (log == null) ? false : log.isTraceEnabled();
        if (trace) {
            start = DateTime.now();
        }

        boolean result = statement.execute();

        if (trace) {
            end = DateTime.now();
            // Duration gives whole milliseconds, e.g. start and end 335 ms apart logs 335; the
            // statement object itself is passed, so the logged text is whatever its toString
            // yields.
            log.trace("Statement (done in {} msec): {}", new Duration(start, end).getMillis(), statement);
        } else if (log != null) {
            log.debug("Statement: {}", statement);
        }
        return result;
    }

    /**
     * Same pattern for a plain Statement, but the logged text is the query string passed in rather
     * than the statement object.
     */
    public static boolean execute(Logger log, Statement statement, String query) throws SQLException {
        DateTime start = null;
        DateTime end = null;
        boolean trace = (log == null) ? false : log.isTraceEnabled();
        if (trace) {
            start = DateTime.now();
        }

        boolean result = statement.execute(query);

        if (trace) {
            end = DateTime.now();
            log.trace("Statement (done in {} msec): {}", new Duration(start, end).getMillis(), query);
        } else if (log != null) {
            log.debug("Statement: {}", query);
        }
        return result;
    }

    public static int executeUpdate(Logger log, PreparedStatement statement) throws SQLException {
        DateTime start = null;
        DateTime end = null;
        boolean trace = (log == null) ? false : log.isTraceEnabled();
        if (trace) {
            start = DateTime.now();
        }

        int result = statement.executeUpdate();

        if (trace) {
            end = DateTime.now();
            log.trace("Update (done in {} msec): {}", new Duration(start, end).getMillis(), statement);
        } else if (log != null) {
            log.debug("Update: {}", statement);
        }
        return result;
    }

    public static ResultSet executeQuery(Logger log, PreparedStatement statement) throws SQLException {
        DateTime start = null;
        DateTime end = null;
        boolean trace = (log == null) ? false : log.isTraceEnabled();
        if (trace) {
            start = DateTime.now();
        }

        ResultSet result = statement.executeQuery();

        if (trace) {
            end = DateTime.now();
            log.trace("Query (done in {} msec): {}", new Duration(start, end).getMillis(), statement);
        } else if (log != null) {
            log.debug("Query: {}", statement);
        }
        return result;
    }

    public static ResultSet executeQuery(Logger log, Statement statement, String query) throws SQLException {
        DateTime start = null;
        DateTime end = null;
        boolean trace = (log == null) ? false : log.isTraceEnabled();
        if (trace) {
            start = DateTime.now();
        }

        ResultSet result = statement.executeQuery(query);

        if (trace) {
            end = DateTime.now();
            log.trace("Query (done in {} msec): {}", new Duration(start, end).getMillis(), query);
        } else if (log != null) {
            log.debug("Query: {}", query);
        }
        return result;
    }

    /**
     * Returns the driver's per-command counts in batch order; commands must already have been
     * added with addBatch.
     */
    public static int[] executeBatch(Logger log, Statement statement) throws SQLException {
        DateTime start = null;
        DateTime end = null;
        boolean trace = (log == null) ? false : log.isTraceEnabled();
        if (trace) {
            start = DateTime.now();
        }

        int[] result = statement.executeBatch();
        
        if (trace) {
            end = DateTime.now();
            log.trace("Batch Statements (done in {} msec): {}", new Duration(start, end).getMillis(), statement);
        } else if (log != null) {
            log.debug("Batch Statements: {}", statement);
        }
        return result;
    }

    /**
     * Tests each returned count in order and stops at the first one the predicate rejects; message
     * is a String.format pattern filled with messageArgs, e.g. "Failed for %s" with "x" gives
     * "Failed for x". Here log must be non-null whenever a code can fail, since error is called on
     * it directly.
     */
    public static void executeBatchValidateResultCodes(Logger log, PreparedStatement statement, Predicate<Integer> validation, String message, Object... messageArgs) throws Exception {
        int[] results = executeBatch(log, statement);
        for (int result : results) {
            if (!validation.test(result)) {
                log.error("Batch statement returned code: {}", result);
                log.error(String.format(message, messageArgs));
                throw new Exception(String.format(message, messageArgs));
            }
        }
    }

    public static class ResultProcessing {

        /**
         * Each row must carry name, description, thingTemplate and tags columns, with tags holding
         * JSON array text; the name value also picks the thing whose four keys are built.
         */
        public static void transferBuiltInPropertiesToPropertyValueCache(PreparedStatement stmt, PropertyValueCache propertyValueCache, Logger logger) throws Exception {
            // Only the result set is closed here; the statement stays with the caller.
            try (ResultSet resultSet = executeQuery(logger, stmt)) {
                Map<Tuple2<String, String>, VTQ> map = new HashMap<>();
                while (resultSet.next()) {

                    String thingName = resultSet.getString("name");
                    String description = resultSet.getString("description");

                    String thingTemplate = resultSet.getString("thingTemplate");
                    String tags = resultSet.getString("tags");

                    // Created the 4 entries
                    map.put(propertyValueCache.getKey(thingName, "name"), new VTQ(new StringPrimitive(thingName)));
                    map.put(propertyValueCache.getKey(thingName, "description"), new VTQ(new StringPrimitive(description)));
                    map.put(propertyValueCache.getKey(thingName, "thingTemplate"), new VTQ(new StringPrimitive(thingTemplate)));
                    map.put(propertyValueCache.getKey(thingName, "tags"), new VTQ(new TagCollectionPrimitive(TagCollection.fromJSON(JSONUtilities.readJSONArray(tags)))));

                    // With four entries per row, distinct names reach 10000 after 2500 rows; rows
                    // repeating a name overwrite the same keys, so the map grows more slowly.
                    if (map.size() >= 10000) {
                        propertyValueCache.putAll(map);
                        map.clear();
                    }
                }
                // Flushes whatever is left after the last chunk; on an empty result this passes an
                // empty map.
                propertyValueCache.putAll(map);
            }
        }
    }

}

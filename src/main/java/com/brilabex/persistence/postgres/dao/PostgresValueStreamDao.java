/*
 * Stores and reads value stream entries in the value_stream table through JDBC. Writes go through
 * one upsert procedure whose six parameters are filled by prepareStatement. When
 * TransactionFactory exposes a batch for the current transaction, single saves and deletes are
 * queued on a shared statement kept in that batch map rather than run at once. Reads build
 * ValueStreamEntry objects with createEntryFromResultSet, and getEntries hands a live statement
 * and result set to a SqlEntryIterator. Failures other than batch errors go to
 * EXCEPTION_TRANSLATOR.
 */
package com.brilabex.persistence.postgres.dao;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.common.sql.SqlEntryIterator;
import com.brilabex.common.exceptions.BulkInsertException;
import com.brilabex.types.BaseTypes;
import com.brilabex.valuestreams.ValueStreamEntry;

import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;

@SuppressWarnings("deprecation")
public class PostgresValueStreamDao extends BasePostgresDao {

	public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(PostgresValueStreamDao.class);
	private static PostgresValueStreamDao _instance;


	/**
	 * Parameter order is fixed by prepareStatement: entity name, source, timestamp, type code,
	 * property name, value text.
	 */
	private static final String UPSERT_VALUE_STREAM_ENTRY_STATEMENT = "{call upsert_value_stream_entry(?,?,?,?,?,?)}";
	private static final String GET_VALUE_STREAM_BY_ID_STATEMENT = "SELECT * FROM value_stream WHERE entry_id=?";
	private static final String DELETE_VALUE_STREAM_BY_ID_STATEMENT = "DELETE FROM value_stream WHERE entry_id=?";
	private static final String GET_VALUE_STREAM_ENTRIES_STATEMENT = "SELECT * FROM value_stream WHERE entity_id=?";
	private static final String GET_VALUE_STREAM_SOURCES_STATEMENT = "SELECT source_id FROM value_stream WHERE entity_id=?";
	private static final String GET_VALUE_STREAM_NAME_FOR_SOURCE_STATEMENT = "SELECT property_name FROM value_stream WHERE entity_id=? AND source_id=?";
	private static final String GET_COUNT_BY_SOURCE_AND_NAME = "SELECT count(*) FROM value_stream WHERE source_id=? AND property_name=?";
	private static final String DELETE_VALUE_STREAM_ENTRIES_BY_STREAM_ID = "DELETE FROM value_stream WHERE entity_id=?";

   
	/**
	 * Maps sort field names to the columns of the Value Stream table 
	 */
	public static final Map<String, String> SORT_FIELD_MAPPINGS = new HashMap<String, String>();
	static {
	
		SORT_FIELD_MAPPINGS.put("id", "entry_id");

		// Both "timestamp" and "time" sort on the same column, so either name gives the same
		// order.
		SORT_FIELD_MAPPINGS.put("timestamp", "time");
		SORT_FIELD_MAPPINGS.put("time", "time");

		SORT_FIELD_MAPPINGS.put("value", "property_value");
	}
	
	
	private PostgresValueStreamDao () throws Exception {

	}

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * building an instance.
	 */
	public static PostgresValueStreamDao getInstance() throws Exception {
		if(_instance == null) {
			synchronized(PostgresValueStreamDao.class) {
				if(_instance == null) {
					_instance = new PostgresValueStreamDao();
				}
			}
		}
		return _instance;
	}	

	/**
	 * Queues every entry on one upsert statement, each tagged with the context's entity name, and
	 * sends them in a single executeBatch. A BatchUpdateException becomes a BulkInsertException
	 * carrying only its message and an empty map; any other failure goes through the translator.
	 */
	public void save(List<ValueStreamEntry> entries, ExecutionContext executionContext) throws Exception {

		try (
			PreparedStatement statement = getPreparedStatement(UPSERT_VALUE_STREAM_ENTRY_STATEMENT, true);
		) {
			for(ValueStreamEntry valueStreamEntry : entries) {
				prepareStatement(statement, valueStreamEntry, executionContext.getEntityName());
				statement.addBatch();
			}

			statement.executeBatch();
		} catch (BatchUpdateException batchUpdateError) {
			throw new BulkInsertException(batchUpdateError.getMessage(), Collections.emptyMap());
		} catch (Exception cause) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(cause);
		} 
	}
	
	/**
	 * Returns null when the entry was only queued on the transaction's batch, since no id exists
	 * until that batch runs; otherwise runs the upsert at once and returns the first column of its
	 * first row as text, so an id of 42 comes back as "42".
	 */
	public String save(ValueStreamEntry valueStreamEntry, String entityName) throws DataAccessException {
		try {
			// Add to the current transaction's batch if there is one
            Map<String, PreparedStatement> batch = TransactionFactory.getBatch();

			if (batch != null) {
				
				// The batch map holds one statement per SQL string, so repeated saves in one
				// transaction add rows to the same statement instead of opening new ones.
				PreparedStatement st = batch.get(UPSERT_VALUE_STREAM_ENTRY_STATEMENT);
				if (st == null) {
					st = getPreparedStatement(UPSERT_VALUE_STREAM_ENTRY_STATEMENT, true);
					batch.put(UPSERT_VALUE_STREAM_ENTRY_STATEMENT, st);					
				}
				
				prepareStatement(st, valueStreamEntry, entityName);
					st.addBatch();
				return null;
			}
		} catch (Exception cause) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(cause);
		}

		// If no current transaction is found, we perform a single upsert statement
		try (
			PreparedStatement st = getPreparedStatement(UPSERT_VALUE_STREAM_ENTRY_STATEMENT, true);
		){

			prepareStatement(st, valueStreamEntry, entityName);

			try (ResultSet rs = executeQuery(st)) {
				if (rs.next()) {
					return String.valueOf(rs.getLong(1));
				}
			}
		} catch (Exception cause) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(cause);
		}
		
		// Reached when the upsert returned no generated id
		throw null;
	}
	
	/**
	 * A missing value or missing inner value stores NULL for both type code and text; a present
	 * value must carry a base type, or a RuntimeException is raised and passed to the translator.
	 */
	public void prepareStatement(PreparedStatement statement, ValueStreamEntry valueStreamEntry, String entityName) throws DataAccessException {
		try {
			statement.setString(1, entityName);
			statement.setString(2, valueStreamEntry.getSource());
			
			statement.setTimestamp(3, new Timestamp(valueStreamEntry.getTimestamp().getMillis()));
			statement.setString(5, valueStreamEntry.getName());
			
			if(valueStreamEntry.getValue() == null  || valueStreamEntry.getValue().getValue() == null) {
				statement.setNull(4, Types.INTEGER);
				statement.setNull(6, Types.VARCHAR);
				
			} else {
				if(valueStreamEntry.getValue().getValue().getBaseType() == null) {					
					throw new RuntimeException("Found Null Base Type for Property " + valueStreamEntry.getName());
				}
				
				// The byte type code is widened to int for the integer column;
				// createEntryFromResultSet narrows it back with byteValue.
				statement.setInt(4, new Byte (valueStreamEntry.getValue().getValue().getBaseType().code()).intValue());
				statement.setString(6, valueStreamEntry.getValue().getValue().getStringValue());
			}
			
			_logger.trace("Query [{}]", statement.toString());
		} catch (Exception cause) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(cause);
		}
	}
	
	/**
	 * The id is parsed as a long, so a non-numeric id fails with a NumberFormatException that
	 * reaches the translator; returns the first matching row, or null if none.
	 */
	public ValueStreamEntry getEntryById(String entryId) throws DataAccessException {
		try (
			PreparedStatement st = getPreparedStatement(GET_VALUE_STREAM_BY_ID_STATEMENT);
		) {
			st.setLong(1, Long.valueOf(entryId));
			try (ResultSet rs = executeQuery(st)) {
				while (rs.next()) {				
					return createEntryFromResultSet(rs);
				}
			}
        } catch (Exception cause) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(cause);
        }
  
		return null;
	}
	
	/**
	 * Same queue-or-run split as the single save: inside a transaction the delete joins the shared
	 * batch statement and runs only when that batch does.
	 */
	public void deleteEntryById(String entryId) throws DataAccessException {
		try {
            Map<String, PreparedStatement> batch = TransactionFactory.getBatch();

			if (batch != null) {
				
				PreparedStatement st = batch.get(DELETE_VALUE_STREAM_BY_ID_STATEMENT);
				if (st == null) {
					st = getPreparedStatement(DELETE_VALUE_STREAM_BY_ID_STATEMENT);
					batch.put(DELETE_VALUE_STREAM_BY_ID_STATEMENT, st);
				}
				
				st.setLong(1, Long.valueOf(entryId));
                st.addBatch();
				return;
			}
        } catch (Exception cause) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(cause);
        }

		try (
			PreparedStatement st = getPreparedStatement(DELETE_VALUE_STREAM_BY_ID_STATEMENT);
		) {
			st.setLong(1, Long.valueOf(entryId));
			executeUpdate(st);
        } catch (Exception cause) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(cause);
        }
	}
	
	/**
	 * The query fragment is appended right after the entity_id filter, and its parameters are
	 * bound from index 2 because index 1 already holds the entity name.
	 */
	public SqlEntryIterator<ValueStreamEntry> getEntries(String entityName, PostgresSearchQueryBuilder query) throws DataAccessException {
		
		String statement = GET_VALUE_STREAM_ENTRIES_STATEMENT;
		if(query != null) {
			statement += query.getString();
		}
		
		// Created outside try-with-resources so the statement stays open for the returned
		// iterator.
		PreparedStatement st = getPreparedStatement(statement);
		try {
			st.setString(1, entityName);

			if(query != null) {
				query.setParameters(2, st, getConnection());
			}
			return getIterator(st);
		} catch (Exception cause) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(cause);
			// Only reached if the translator did not throw
			throw null;
		}
	}

	/**
	 * Uses the same appended fragment and index-2 binding as getEntries, so a null query deletes
	 * every row of the entity.
	 */
	public void deleteEntries(String entityName, PostgresSearchQueryBuilder query) throws DataAccessException {

		
		String statement = DELETE_VALUE_STREAM_ENTRIES_BY_STREAM_ID;
		if(query != null) {
			statement += query.getString();
		}
		
		try (PreparedStatement st = getPreparedStatement(statement)) {
			
			st.setString(1, entityName);
			if(query != null) {
				query.setParameters(2, st, getConnection());
			}
			
			st.executeUpdate();
			
		} catch (Exception cause) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(cause);
		}
	}
	
	/**
	 * Wraps the statement and its result set in an iterator whose per-row mapping turns any
	 * failure into a RuntimeException.
	 */
	private SqlEntryIterator<ValueStreamEntry> getIterator(PreparedStatement st) throws DataAccessException, SQLException {
		_logger.trace("Query [{}]", st.toString());
		ResultSet rs = executeQuery(st);

		return new SqlEntryIterator<ValueStreamEntry>(st, rs) {
			@Override
			public ValueStreamEntry getEntry(ResultSet rs) {
				try {
					return createEntryFromResultSet(rs);
				}
				catch (Exception cause) {
					throw new RuntimeException("Unable to retrieve entry", cause);
				}
			}
		};
	}
	
	/**
	 * The query returns source_id once per row, so the set is what removes repeats; an entity with
	 * no rows gives an empty set.
	 */
	public Set<String> getSources(String entityName) throws DataAccessException {
		Set<String> sources = new HashSet<>();
		try (
			PreparedStatement st = getPreparedStatement(GET_VALUE_STREAM_SOURCES_STATEMENT);

		) {
			st.setString(1, entityName);

			try (ResultSet rs = executeQuery(st)) {
				while (rs.next()) {
					sources.add(rs.getString("source_id"));
				}
			}
		} catch (Exception cause) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(cause);
		}
		return sources;
	}
	
	/**
	 * Same as getSources, narrowed to one source and collecting property names.
	 */
	public Set<String> getNamesForSource(String entityName, String source) throws DataAccessException {
		Set<String> names = new HashSet<>();
		try (
			PreparedStatement st = getPreparedStatement(GET_VALUE_STREAM_NAME_FOR_SOURCE_STATEMENT);
		) {
			st.setString(1, entityName);
			st.setString(2, source);

			try (ResultSet rs = executeQuery(st)) {
				while (rs.next()) {
					names.add(rs.getString("property_name"));
				}
			}
		} catch (Exception cause) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(cause);
		}
		return names;
	}
	
	/**
	 * Counts rows across all entities for the source and name pair; returns the first row's count,
	 * or 0 if no row is read.
	 */
	public long getCount(String sourceID, String name) throws DataAccessException {
		try (
			PreparedStatement st = getPreparedStatement(GET_COUNT_BY_SOURCE_AND_NAME);
		) {
			st.setString(1, sourceID);
			st.setString(2, name);
			try (ResultSet rs = executeQuery(st)) {
				while (rs.next()) {
					return rs.getLong(1);
				}
			}
		} catch (Exception cause) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(cause);
		}
		return 0L;
	}
	
	/**
	 * The value is set only when neither property_type nor property_value is NULL, and it is
	 * rebuilt by converting the text with the base type for the stored code, so an entry saved
	 * without a value reads back without one.
	 */
	protected ValueStreamEntry createEntryFromResultSet(ResultSet rs) throws DataAccessException {
		ValueStreamEntry entry = new ValueStreamEntry();
		
		try {
			entry.setID(String.valueOf(rs.getLong("entry_id")));
			entry.setTimestamp(new DateTime(rs.getTimestamp("time")));
			entry.setName(String.valueOf(rs.getString("property_name")));
			entry.setSource(String.valueOf(rs.getString("source_id")));
			
			// getInt returns 0 for SQL NULL, so wasNull must be checked right after it to tell a
			// NULL type from code 0.
			int type = rs.getInt("property_type");
			if(!rs.wasNull()) {
			String value = rs.getString("property_value");
			if(value != null) {
				entry.setValue(BaseTypes.ConvertToPrimitive(value, BaseTypes.fromCode(new Integer(type).byteValue())));
			}
			}
			
		} catch (Exception cause) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(cause);
		}
		
		return entry;
	}
}

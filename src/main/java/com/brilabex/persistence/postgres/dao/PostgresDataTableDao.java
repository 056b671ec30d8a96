/*
 * Stores data-table entries as rows of one Postgres table, keyed by the entity id column and,
 * within an entity, by an entity_key derived from the entry's values. Each write turns the values
 * and tags into jsonb, computes the key from the values and the context's data shape, and builds a
 * full_text column. Reads rebuild entries through assembleDataEntryGivenResultSetRow. Upsert first
 * looks up the key, then hands off to the add or update path. The iterator methods return a
 * SqlEntryIterator that takes over the open statement and result set, so the caller has to close
 * it.
 */
package com.brilabex.persistence.postgres.dao;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.entities.EntityReference;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.common.sql.SqlEntryIterator;
import com.brilabex.persistence.common.sql.dao.ISqlDataTableDao;
import com.brilabex.persistence.provider.IDataEntryCloseableIterator;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.util.ValueCollectionSerializer;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.Location;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;
import org.postgresql.util.PGobject;

/**
 * Statements are closed by try-with-resources or by the returned iterator. The connection from
 * getConnection is never closed here. The null, false or 0 returned after each catch is reached
 * only if rethrowTranslated returns instead of throwing.
 */
public class PostgresDataTableDao extends BasePostgresDao implements ISqlDataTableDao
{
	public PostgresDataTableDao() throws Exception
	{
		super();
	}

	@Override
	public String addDataTableEntry(DataTableEntry entry, ExecutionContext context) throws Exception
	{
		// Parameters 1 to 9 must follow the column order of INSERT_DATA_ENTRY, whose RETURNING
		// clause yields the database-generated entry_id read below.
		try(PreparedStatement ps = getConnection().prepareStatement(INSERT_DATA_ENTRY))
        {
			// Set entity ID
            ps.setString(1, context.getEntityName());

            // Set field values
            final PGobject fieldsJSON = new PGobject();
			// The same values feed three columns: the jsonb field_values, the entity_key and
			// full_text.
			final ValueCollection values = entry.getValues();
            fieldsJSON.setType(TYPE_JSONB);
            // The values are stored as their JSON text in a jsonb PGobject, which
            // assembleDataEntryGivenResultSetRow later parses back using the data shape.
            fieldsJSON.setValue(values.toJSON().toString());
			ps.setObject(2, fieldsJSON);
			
			// Entity key
			ps.setString(3, DataTableEntry.generateKey(values, context.getDataShape()));

            // Location
            ps.setString(4, entry.getLocation().toString());

            // Source ID/Type
            ps.setString(5, entry.getSource());
            // The source type is stored by enum constant name and read back with valueOf, so
            // renaming a constant makes rows that hold the old name fail to load.
            ps.setString(6, entry.getSourceType().name());

            // Tags
            final PGobject tagsJSON = new PGobject();
            // Tags go into their own jsonb column and are read back as a JSON array.
            tagsJSON.setType(TYPE_JSONB);
            tagsJSON.setValue(entry.getTags().toJSON().toString());
            ps.setObject(7, tagsJSON);

            // Timestamp
            ps.setTimestamp(8, new Timestamp(entry.getTimestamp().getMillis()));

            //full text
            ps.setString(9, getFullText(values));
            
			// Perform the query
            try(final ResultSet result = executeQuery(ps))
			{
                // An INSERT with RETURNING gives back one row per inserted row, here exactly one,
                // so next() is not checked.
                result.next();

				return result.getString(1);
			}
        }
		catch (Exception e) { EXCEPTION_TRANSLATOR.rethrowTranslated(e); }
        return null;
    }
	
	@Override
	public String updateDataTableEntry(DataTableEntry entry, ExecutionContext context) throws Exception
	{
		// Binds the same nine parameters in the same order as the insert, plus entry_id as
		// parameter 10. The entity key is recomputed from the current values, so changing key
		// fields changes the stored key.
		try(PreparedStatement ps = getConnection().prepareStatement(UPDATE_DATA_ENTRY))
        {
			// Set entity ID
            ps.setString(1, context.getEntityName());

			// Set field values
            final PGobject fieldsJSON = new PGobject();
            fieldsJSON.setType(TYPE_JSONB);
			final ValueCollection values = entry.getValues();
            fieldsJSON.setValue(values.toJSON().toString());
			ps.setObject(2, fieldsJSON);

			// Entity key
			ps.setString(3, DataTableEntry.generateKey(values, context.getDataShape()));

            // Location
            ps.setString(4, entry.getLocation().toString());

            // Source ID/Type
            ps.setString(5, entry.getSource());
            // Stored by name to match the valueOf read in assembly.
            ps.setString(6, entry.getSourceType().name());

            // Tags
            final PGobject tagsJSON = new PGobject();
            tagsJSON.setType(TYPE_JSONB);
            tagsJSON.setValue(entry.getTags().toJSON().toString());
            ps.setObject(7, tagsJSON);

            // Timestamp
            ps.setTimestamp(8, new Timestamp(entry.getTimestamp().getMillis()));

            //full text
            ps.setString(9, getFullText(values));
            
			// ID
            ps.setInt(10, Integer.parseInt(entry.getID()));
            
            // Perform the query
            ps.executeUpdate();

            // Returns the entry's own ID without checking the update count, so it is returned even
            // when no row had that entry_id.
            return entry.getID();
        }
        catch (Exception e) { EXCEPTION_TRANSLATOR.rethrowTranslated(e); }
        return null;
    }

	/**
	 * Replaces the entity's entry with the same key in place (keeping its entry_id), or adds the
	 * entry when the key is new. Returns the entry_id.
	 */
	@Override
	public String upsertDataTableEntry(DataTableEntry entry, ExecutionContext context) throws Exception
	{
		// The key is computed exactly as add and update compute entity_key, so the lookup finds
		// the row those methods wrote.
		String key = DataTableEntry.generateKey(entry.getValues(), context.getDataShape());
		DataTableEntry existing = getDataTableEntryByKeyForEntity(key, context.getEntityName(), context.getDataShape());
		if (existing == null)
		{
			return addDataTableEntry(entry, context);
		}
		// Copying the existing entry_id onto the incoming entry is what makes updateDataTableEntry
		// overwrite that row instead of inserting a second row with the same key.
		entry.setID(existing.getID());
		return updateDataTableEntry(entry, context);
	}

	@Override
	public boolean keyExistsForEntity(String key, String entityId) throws Exception
	{
		// Reuses the full row query and only checks whether any row came back.
		try(PreparedStatement ps = getConnection().prepareStatement(GET_DATA_ENTRY_BY_KEY))
        {
            // Set the string parameters
            ps.setString(1, entityId);
    		ps.setString(2, key);

            // Perform the query and generate the result
            try(final ResultSet resultSet = executeQuery(ps))
            {
                // If we have more results, then the key exists
                return resultSet.next();
            }
        }
        catch (Exception e) { EXCEPTION_TRANSLATOR.rethrowTranslated(e); }

        return false;
    }

	@Override
	public DataTableEntry getDataTableEntryByKeyForEntity(String key, String entityId, DataShapeDefinition shape) throws Exception
	{
		try(PreparedStatement ps = getConnection().prepareStatement(GET_DATA_ENTRY_BY_KEY))
        {
            // Set the string parameters
            ps.setString(1, entityId);
    		ps.setString(2, key);

            // Perform the query and generate the result
            try(final ResultSet resultSet = executeQuery(ps))
            {
                // If several rows share the key, only the first returned row is used.
                if (resultSet.next())
                {
                    return assembleDataEntryGivenResultSetRow(resultSet, shape);
                }
            }
        }
        catch (Exception e) { EXCEPTION_TRANSLATOR.rethrowTranslated(e); }

        return null;
    }

	@Override
	public DataTableEntry getDataTableEntryById(String id, DataShapeDefinition shape) throws Exception
	{
		try(PreparedStatement ps = getConnection().prepareStatement(GET_DATA_ENTRY_BY_ID))
	    {
	        // Set the ID parameter
	        ps.setInt(1, Integer.parseInt(id));

	        // Perform the query and generate the result
	        try(final ResultSet resultSet = executeQuery(ps))
	        {
	            // next() is unchecked. With no row for the ID, the column reads in assembly fail
	            // and the error passes to the translator. An ID that is not a decimal integer
	            // fails in parseInt first.
	            resultSet.next();
	            return assembleDataEntryGivenResultSetRow(resultSet, shape);
	        }
	    }
	    catch (Exception e) { EXCEPTION_TRANSLATOR.rethrowTranslated(e); }
        return null;
	}
	
	@Override
	public List<DataTableEntry> getEntries(String entityId, int numEntries, DataShapeDefinition shape) throws Exception
	{
		try(PreparedStatement ps = getConnection().prepareStatement(GET_NUMBER_OF_DATA_ENTRIES_FOR_ENTITY))
	    {
	        // Set the string parameter
	        ps.setString(1, entityId);
	        // LIMIT has no ORDER BY, so which rows come back when the entity has more than
	        // numEntries is up to the database.
	        ps.setInt(2, numEntries);

	        // Perform the query and generate the result
	        try(final ResultSet resultSet = executeQuery(ps))
	        {
				// The list is sized for the limit, but it can hold fewer entries when the entity
				// has fewer rows.
				final List<DataTableEntry> entries = new ArrayList<>(numEntries);

				while(resultSet.next())
				{
					entries.add(assembleDataEntryGivenResultSetRow(resultSet, shape));
				}
				
				return entries;
	        }
	    }
	    catch (Exception e) { EXCEPTION_TRANSLATOR.rethrowTranslated(e); }
        return null;
    }
    
	@Override
	public IDataEntryCloseableIterator<DataTableEntry> getEntryIterator(String entityId, final DataShapeDefinition shape)
			throws Exception
	{
	    ResultSet results = null;
	    PreparedStatement ps = null;

	    try
	    {
			// ps and results are held outside the try so that they can pass to the iterator, which
			// closes them.
			ps = getConnection().prepareStatement(GET_ALL_DATA_ENTRIES_FOR_ENTITY);
			ps.setString(1, entityId);

		    results = executeQuery(ps);
	    }
	    catch(Exception e)
	    {
	        // Make sure to close the prepared statement if we don't get the result set, means we have an error!
	        closeStatement(ps);
	        // On failure only the statement is closed here. The result set was never obtained.
	        EXCEPTION_TRANSLATOR.rethrowTranslated(e);
	    }

	    // Generate iterator
        return new SqlEntryIterator<DataTableEntry>(ps, results)
        {
            @Override
            public DataTableEntry getEntry(ResultSet resultSet)
            {
                // The override cannot declare checked exceptions, so assembly failures are wrapped
                // as RuntimeException and surface from the iteration.
                try { return assembleDataEntryGivenResultSetRow(resultSet, shape); }
                catch (Exception e) { throw new RuntimeException("Unable to retrieve entry", e); }
            }
        };
	}

	/**
	 * The options do not change how the stored JSON values are read.
	 */
	@Override
	public IDataEntryCloseableIterator<DataTableEntry> getEntryIterator(String entityId, final DataShapeDefinition shape, SerializationOptions options)
			throws Exception
	{
		// The options parameter is dropped.
		return getEntryIterator(entityId, shape);
	}

	@Override
	public List<String> getAllEntryIdsForEntity(String entityId) throws Exception
	{
		try(PreparedStatement ps = getConnection().prepareStatement(GET_ALL_ENTRY_IDS_FOR_ENTITY))
	    {
			ps.setString(1, entityId);
	
	        // Perform the query and generate the result
	        try(final ResultSet resultSet = executeQuery(ps))
	        {
				final List<String> entryIds = new LinkedList<>();
				
				// Build result
				while(resultSet.next())
				{
					// entry_id is read as an int and turned into a decimal string, the same form
					// that the ID-taking methods parse back with Integer.parseInt.
					entryIds.add(Integer.toString(resultSet.getInt(1)));
				}
	
				return entryIds;
			}
        }
        catch (Exception e) { EXCEPTION_TRANSLATOR.rethrowTranslated(e); }
        return null;
    }
    
	public SqlEntryIterator<DataTableEntry> searchEntries(PostgresSearchQueryBuilder searchQuery, final ExecutionContext context) throws DataAccessException
	{
		if(searchQuery == null)
		{
			throw new IllegalArgumentException("PostgresSearchQueryBuilder parameter searchQuery cannot be null");
		}
		
		// The builder's getString output is added straight after "WHERE entity_id = ?", so it must
		// continue that WHERE clause.
		String statement = GET_ALL_DATA_ENTRIES_FOR_ENTITY;

		statement += searchQuery.getString();
		
		PreparedStatement st = null;
		
        try
        {
	    	final Connection conn = getConnection();
	    	
	    	st = conn.prepareStatement(statement);
	    	
	    	st.setString(1, context.getEntityName());
	    	// Parameter 1 is taken by the entity name, so the builder binds its own values from
	    	// index 2 onward.
	    	searchQuery.setParameters(2, st, conn);

			// This result set is not closed here. It and the statement belong to the returned
			// iterator, and are left unclosed if an exception happens before the iterator is
			// built.
			final ResultSet rs = executeQuery(st);
			
			return new SqlEntryIterator<DataTableEntry>(st, rs)
            {
                @Override
                public DataTableEntry getEntry(ResultSet rs)
                {
                    try
                    {
                        return assembleDataEntryGivenResultSetRow(rs, context.getDataShape());
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException("Unable to retrive entry", e);
                    }
                }
            };
        }
        catch (Exception ex) { EXCEPTION_TRANSLATOR.rethrowTranslated(ex); }
        return null;
    }

	/**
	 * Reads columns by name from a SELECT * row of data_table. Field values are parsed with the
	 * shape so that they get their declared types. entity_id goes to the container ID and
	 * entity_key to the key.
	 */
	private DataTableEntry assembleDataEntryGivenResultSetRow(ResultSet resultSet, DataShapeDefinition shape) throws Exception
	{
		DataTableEntry entry = new DataTableEntry();
		
	    // Set entry id
	    entry.setID(resultSet.getString("entry_id"));

		// Set values
		final PGobject values = ((PGobject)resultSet.getObject("field_values"));

        // PGobject's toString gives the stored JSON text.
        String jsonString = values.toString();
		
        entry.setValues(ValueCollectionSerializer.fromJSONString(jsonString, shape));

	    // Location
	    entry.setLocation(Location.fromString(resultSet.getString("location")));

	    // Source
	    entry.setSourceEntity(new EntityReference(
	    		resultSet.getString("source_id"), 
	    		RelationshipTypes.BrilabexRelationshipTypes.valueOf(resultSet.getString("source_type"))));
	    
	    // Tags
	    final PGobject tags = (PGobject)resultSet.getObject("tags");
	    // The tags jsonb is parsed as a JSON array into a TagCollection.
	    entry.setTags(TagCollection.fromJSON(JSONUtilities.readJSONArray(tags.getValue())));
	    
	    // Timestamp
        entry.setTimestamp(new DateTime(resultSet.getTimestamp("time")));
	    
	    // Container ID
	    entry.setContainerID(resultSet.getString("entity_id"));
	    entry.setKey(resultSet.getString("entity_key"));

	    return entry;
    }
	
	/**
	 * Joins, in keySet order, the string values of the fields whose base type supports full-text
	 * search, separated by single spaces, and trims the result. For example, with name "red pump"
	 * and a field of an unsupported type, the result is "red pump". It is "" when no field
	 * qualifies.
	 */
	private String getFullText(ValueCollection values){
    	StringBuilder sb = new StringBuilder();
    	for(String key: values.keySet()){
    		IPrimitiveType value = values.get(key);
    		if(BaseTypes.supportsFullTextSearch(value.getBaseType())){
    			sb.append(value.getStringValue()+" ");
    		}
    	}
		return sb.toString().trim();
    }

	@Override
	public void deleteEntryByKeyForEntity(String key, String entityId) throws Exception
	{
		// Removes every row of the entity that has this key, not just one.
		try(PreparedStatement ps = getConnection().prepareStatement(DELETE_ENTRY_FOR_ENTITY_BY_KEY))
		{
	    //  Erase the entry with this key for this entity
			ps.setString(1, entityId);
			ps.setString(2, key);
		    executeUpdate(ps);
		}
	    catch (Exception e) { EXCEPTION_TRANSLATOR.rethrowTranslated(e); }
	}
	
	@Override
	public void deleteAllEntriesForEntity(String entityId) throws Exception
	{
		// Unlike the other methods, this has no catch, so exceptions propagate as thrown, without
		// passing through EXCEPTION_TRANSLATOR.
		try(PreparedStatement ps = getConnection().prepareStatement(DELETE_ALL_ENTRIES_FOR_ENTITY))
		{
	        ps.setString(1, entityId);

	        // Perform the query
	        executeUpdate(ps);
		}
	}
    
    @Override
    public int getEntryCountForEntity(String entityName) throws Exception
    {
        try(PreparedStatement ps = getConnection().prepareStatement(GET_ENTRY_COUNT_FOR_ENTITY))
        {
            ps.setString(1, entityName);

            try(final ResultSet result = executeQuery(ps))
            {
                // COUNT(*) always returns one row, so the 0 fallback is reached only through the
                // catch path.
                if (result.next())
                {
                    return result.getInt(1);
                }
            }
        }
        catch (Exception e) { EXCEPTION_TRANSLATOR.rethrowTranslated(e); }
        return 0;
    }

	///////////////////////////////////////////////////
	//                Constants
	///////////////////////////////////////////////////

	private static final String TYPE_JSONB = "jsonb";
	
	/**
	 * The column order here sets the parameter indexes used in addDataTableEntry. The update
	 * statement uses the same order.
	 */
	private static final String INSERT_DATA_ENTRY =
            "INSERT INTO data_table (entity_id, field_values, entity_key, location, source_id, source_type, tags, time, full_text) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING entry_id;";
		
	/**
	 * The row-value SET form assigns the nine columns in the same order as the insert, with
	 * entry_id as parameter 10.
	 */
	private static final String UPDATE_DATA_ENTRY =
            "UPDATE data_table SET (entity_id, field_values, entity_key, location, source_id, source_type, tags, time, full_text) = " +
            "(?, ?, ?, ?, ?, ?, ?, ?, ?) WHERE entry_id = ?";

	private static final String GET_DATA_ENTRY_BY_ID =
            "SELECT * FROM data_table WHERE entry_id = ?";
	
	private static final String GET_NUMBER_OF_DATA_ENTRIES_FOR_ENTITY =
            "SELECT * FROM data_table WHERE entity_id = ? LIMIT ?";
	
	private static final String GET_ALL_DATA_ENTRIES_FOR_ENTITY =
            "SELECT * FROM data_table WHERE entity_id = ?";
	
	private static final String GET_ALL_ENTRY_IDS_FOR_ENTITY =
            "SELECT entry_id FROM data_table WHERE entity_id = ?";

	private static final String DELETE_ALL_ENTRIES_FOR_ENTITY =
            "DELETE FROM data_table * WHERE entity_id = ?";
	
	private static final String DELETE_ENTRY_FOR_ENTITY_BY_KEY =
            "DELETE FROM data_table * WHERE entity_id = ? and entity_key = ?";
	
	/**
	 * Shared by keyExistsForEntity and getDataTableEntryByKeyForEntity, both of which bind the
	 * entity id first and the key second.
	 */
	private static final String GET_DATA_ENTRY_BY_KEY =
            "SELECT * FROM data_table where entity_id = ? and entity_key = ?";
	
    private static final String GET_ENTRY_COUNT_FOR_ENTITY =
            "SELECT COUNT(*) FROM data_table WHERE entity_id = ?";
}

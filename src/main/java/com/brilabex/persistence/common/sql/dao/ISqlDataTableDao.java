/*
 * Declares the SQL-side operations on data table entries, keyed by entity name: writes that return
 * a String, a key existence check, lookups by key or id, id listing, deletes by key or for a whole
 * entity, counting, paged reads and iteration. Reads take a DataShapeDefinition for the entry's
 * fields, and every method may throw Exception, leaving error handling to the implementation and
 * its caller.
 */
package com.brilabex.persistence.common.sql.dao;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.provider.IDataEntryCloseableIterator;

import java.util.List;

public interface ISqlDataTableDao {
	
	/**
	 * The three write methods each take an ExecutionContext along with the entry; this interface
	 * does not fix what the returned string holds.
	 */
	public String addDataTableEntry(DataTableEntry entry, ExecutionContext context) throws Exception;
	public String updateDataTableEntry(DataTableEntry entry, ExecutionContext context) throws Exception;
	public String upsertDataTableEntry(DataTableEntry entry, ExecutionContext context) throws Exception;
	
	public boolean keyExistsForEntity(String entityName, String key) throws Exception;
	
	public DataTableEntry getDataTableEntryByKeyForEntity(String entityName, String key, DataShapeDefinition shape) throws Exception;
	public DataTableEntry getDataTableEntryById(String id, DataShapeDefinition shape) throws Exception;
	public List<String> getAllEntryIdsForEntity(String entityName) throws Exception;
	
	public void deleteEntryByKeyForEntity(String entityName, String key) throws Exception;
	public void deleteAllEntriesForEntity(String entityName) throws Exception;
	
	/**
	 * The second overload adds SerializationOptions; this two-argument form takes none.
	 */
	public IDataEntryCloseableIterator<DataTableEntry> getEntryIterator(String entityName, DataShapeDefinition shape) throws Exception;
	public IDataEntryCloseableIterator<DataTableEntry> getEntryIterator(String entityName, DataShapeDefinition shape, SerializationOptions opts) throws Exception;
	
	public int getEntryCountForEntity(String entityName) throws Exception;
	
	/**
	 * page is a page number; the page size is not set by this interface.
	 */
	public List<DataTableEntry> getEntries(String entityName, int page, DataShapeDefinition shape) throws Exception;
}

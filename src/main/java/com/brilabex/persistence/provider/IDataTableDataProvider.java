/*
 * Declares storage operations for a data table's entries, keyed by string. Entries can be
 * upserted, looked up by key or query, counted, or walked through a closeable iterator, and every
 * call carries an ExecutionContext.
 */
package com.brilabex.persistence.provider;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.persistence.common.ExecutionContext;

import java.util.List;

public interface IDataTableDataProvider extends ISearchableDataProvider<DataTableEntry> {
	String upsertEntry(DataTableEntry entry, ExecutionContext context) throws Exception;

	List<DataTableEntry> queryEntries(DataTableQueryCriteria query, ExecutionContext context) throws Exception;

	List<String> getEverything(ExecutionContext context) throws Exception;

	boolean keyExists(String key, ExecutionContext context) throws Exception;

	DataTableEntry getEntryByKey(String key, ExecutionContext context) throws Exception;
	
	/**
	 * The returned iterator is closeable, so callers should close it once finished walking the
	 * entries.
	 */
	IDataEntryCloseableIterator<DataTableEntry> getEntryIterator(ExecutionContext context) throws Exception;

	/**
	 * Same iteration, but SerializationOptions are passed through with the request.
	 */
	IDataEntryCloseableIterator<DataTableEntry> getEntryIterator(ExecutionContext context, SerializationOptions options) throws Exception;

	/**
	 * The count is an int, so a table past Integer.MAX_VALUE entries cannot be reported exactly by
	 * this call.
	 */
	int getDataTableEntryCount(ExecutionContext context) throws Exception;
}

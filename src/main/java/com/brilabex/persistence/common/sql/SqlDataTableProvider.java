/*
 * Maps data table operations onto a DAO, scoping them by the entity name and data shape carried in
 * the execution context. The three write methods derive the entry's key from its values using the
 * context's data shape, pass the entry to the DAO, then copy the returned key back as the entry
 * ID. Reads, counts, iteration and deletes pass the entity name, so rows of other entities stay
 * out.
 */
package com.brilabex.persistence.common.sql;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.persistence.common.BaseDataProvider;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.common.sql.dao.ISqlDataTableDao;
import com.brilabex.persistence.provider.IDataEntryCloseableIterator;
import com.brilabex.persistence.provider.IDataTableDataProvider;

import java.util.List;

public abstract class SqlDataTableProvider extends BaseDataProvider<DataTableEntry, String> implements IDataTableDataProvider
{
	/**
	 * Not assigned in this class; a subclass must set it before any operation, since every method
	 * calls through it.
	 */
	protected ISqlDataTableDao _dao;
	
	@Override
	public String addEntry(DataTableEntry entry, ExecutionContext context) throws Exception
	{
		// The key is built before the DAO call because the DAO receives the entry; the returned
		// key then replaces the ID so the entry matches what was stored.
		entry.createKeyFromValues(context.getDataShape());
		String key = _dao.addDataTableEntry(entry, context);
		entry.setID(key);
		return key;
	}
	
	@Override
	public String updateEntry(DataTableEntry entry, ExecutionContext context) throws Exception
	{
		entry.createKeyFromValues(context.getDataShape());	
		String key = _dao.updateDataTableEntry(entry, context);
		entry.setID(key);
		return key;
	}
	
	@Override
	public String upsertEntry(DataTableEntry entry, ExecutionContext context) throws Exception
	{
		entry.createKeyFromValues(context.getDataShape());	
		String key = _dao.upsertDataTableEntry(entry, context);
		entry.setID(key);
		return key;
	}

	@Override
	public boolean keyExists(String key, ExecutionContext context) throws Exception
	{
		return _dao.keyExistsForEntity(key, context.getEntityName());
	}

	@Override
	public DataTableEntry getEntryByKey(String key, ExecutionContext context) throws Exception
	{
		return _dao.getDataTableEntryByKeyForEntity(key, context.getEntityName(), context.getDataShape());
	}

	@Override
	public DataTableEntry getEntryById(String id, ExecutionContext context) throws Exception
	{
		// Unlike the key lookup, this fetch is not narrowed by entity name; only the ID and data
		// shape are passed.
		return _dao.getDataTableEntryById(id, context.getDataShape());
	}

	@Override
	public List<String> getEverything(ExecutionContext context) throws Exception
	{
		return _dao.getAllEntryIdsForEntity(context.getEntityName());
	}

	@Override
	public void deleteEntry(DataTableEntry entry, ExecutionContext context) throws Exception
	{
		// Uses the key the entry already holds and, unlike the write methods, does not rebuild it
		// from the values first.
		_dao.deleteEntryByKeyForEntity(entry.getKey(), context.getEntityName());
	}

	@Override
	public void purgeEntries(ExecutionContext context) throws Exception
	{
		_dao.deleteAllEntriesForEntity(context.getEntityName());
	}

	@Override
	public IDataEntryCloseableIterator<DataTableEntry> getEntryIterator(ExecutionContext context)
			throws Exception
	{
		return _dao.getEntryIterator(context.getEntityName(), context.getDataShape());
	}
	
	@Override
	public IDataEntryCloseableIterator<DataTableEntry> getEntryIterator(ExecutionContext context,
			SerializationOptions options) throws Exception 
	{
		return _dao.getEntryIterator(context.getEntityName(), context.getDataShape(), options);
	}

	@Override
	public int getDataTableEntryCount(ExecutionContext context) throws Exception
	{
		return _dao.getEntryCountForEntity(context.getEntityName());
	}

	@Override
	public List<DataTableEntry> getEntries(int maxItems, ExecutionContext context)
			throws Exception
	{
		return _dao.getEntries(context.getEntityName(), maxItems, context.getDataShape());
	}
}

package com.brilabex.persistence.provider;

import com.brilabex.datastorage.IEntry;
import com.brilabex.persistence.common.ExecutionContext;

import java.io.Serializable;
import java.util.List;

/**
 * Data access contract for entries of type T keyed by identifiers of type I; every operation takes
 * the execution context and may throw. addEntry and updateEntry both return the identifier.
 */
public interface IDataProvider<T extends IEntry, I extends Serializable>
{
        /**
         * Clears any data related to this Engine and recreate it from the source data
         */
	public void reindex(ExecutionContext context) throws Exception;

	/**
	 * Returns whether or not SOME ID exists in the database table. 
	 */
	public boolean idExists(I identifier, ExecutionContext context) throws Exception;

	/**
	 * Adds an Entry and return the ID
	 * @return the entries ID
	 */
	public I addEntry(T entry, ExecutionContext context) throws Exception;

	/**
	 * Returns a single entry based on provided ID
	 * @return an Entry from the database
	 */
	public T getEntryById(I identifier, ExecutionContext context) throws Exception;

	
	/**
	 * Update the entry and return the ID (in case the entry didn't have an ID)
	 */
	public I updateEntry(T entry, ExecutionContext context) throws Exception;

	/**
	 * Delete an entry from the database
	 */
	public void deleteEntry(T entry, ExecutionContext context) throws Exception;

	
	/**
	 * Drop all records in this table
	 */
	public void purgeEntries(ExecutionContext context) throws Exception;
	
	
	/**
	 * Get a list of the entries from the database
	 */
	public List<T> getEntries(int maxItems, ExecutionContext context) throws Exception;

	
	/**
	 * dispose of any resources the Engine needs to support persistence
	 */
	public void dispose(ExecutionContext context) throws Exception;
	
	/**
	 * any final initialization needed before use of the Engine is to take place. 
	 */
	public void initializeDataProvider(ExecutionContext context) throws Exception;	
}

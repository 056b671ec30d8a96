package com.brilabex.persistence.provider;

import com.brilabex.common.exceptions.BulkInsertException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.streams.StreamEntry;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.List;

/**
 * Defines the functionality of a provider which supports stream data storage
 * 
 *
 */
public interface IStreamDataProvider extends IDataProvider<StreamEntry, String> {

	/**
	 * Purges stream data
	 * 
	 * @param timeSpan
	 *            The tiem period to purge
	 * @param context
	 *            The execution context
	 */
	void purgeEntries(Timespan timeSpan, ExecutionContext context) throws Exception;

	/**
	 * Gets a count of of stream entries that exist in the given stream
	 * 
	 * @param context
	 *            The execution context
	 * @return The count of the entries
	 * @throws Exception
	 */
	public int getStreamEntryCount(ExecutionContext context) throws Exception;

	/**
	 * Queries the data provider for data between two dates
	 * 
	 * @param timeSpan
	 *            The time period to get entries for
	 * @param context
	 *            The execution context
	 */
	List<StreamEntry> getEntriesBetween(Timespan timeSpan, ExecutionContext context) throws Exception;

	/**
	 * Queries the data provider for data based on a set of search criteria
	 * 
	 * @param searchCriteria
	 *            The search criteria to use
	 * @param context
	 *            The execution context
	 * @return The entries returned from the search executed on the underlying
	 *         storage mechanism
	 */
	List<StreamEntry> queryEntries(StreamQueryCriteria searchCriteria, ExecutionContext context) throws Exception;

	/**
	 * Adds a set of stream entries to the database
	 * 
	 * @param entries
	 *            The list of entries
	 * @param context
	 *            The execution context
	 * @throws Exception
	 */
	void addEntries(List<StreamEntry> entries, ExecutionContext context) throws Exception, BulkInsertException;

	/**
	 * Returns an IDataEntryCloseableIterator for the add value stream entries,
	 * retrieved entries will be automatically decorated as IStreamEntry's and
	 * can be cast accordingly. The iterator must be closed by the consumer,
	 * failure to do so may cause problems. This iterator is not fail-safe, no
	 * changes may be made to the underlying data storage while iterating, doing
	 * so may cause a ConcurrentModificationException
	 * 
	 * @param timeSpan
	 *            Get the iterator only for entries within this timespan
	 * @param context
	 *            The execution context
	 * @return The IDataEntryCloseableIterator instance
	 */
	IDataEntryCloseableIterator<StreamEntry> getEntryIterator(Timespan timeSpan, ExecutionContext context)
			throws Exception;

	/**
	 * Same as {@link #getEntryIterator(Timespan, ExecutionContext)}, reading the entry values
	 * with the given serialization options
	 */
	IDataEntryCloseableIterator<StreamEntry> getEntryIterator(Timespan timeSpan, ExecutionContext context,
			SerializationOptions options) throws Exception;
}

package com.brilabex.persistence.provider;

import com.brilabex.common.exceptions.BulkInsertException;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.valuestreams.MultiPropertyValueStreamEntry;
import com.brilabex.valuestreams.ValueStreamEntry;

import java.util.List;
import java.util.Set;

/**
 * Defines the functionality of a provider which supports data storage
 */
public interface IValueStreamDataProvider extends IDataProvider<ValueStreamEntry, String> {

	/**
	 * Returns the sources that have stored one or more value stream entries
	 * 
	 * @param executionContext
	 * @return
	 * @throws DataAccessException
	 */
	public Set<String> getSources(ExecutionContext executionContext) throws DataAccessException;

	/**
	 * Queries the data provider for data between two dates. This implementation
	 * must query between the timespan provided.
	 * 
	 * @param timespan
	 *            The time period to get entries for
	 * @param sourceKey
	 *            The source for which to get the data for
	 * @param propertyName
	 *            Get entries for only the value stream that has this source and
	 *            property name
	 */
	List<ValueStreamEntry> getEntriesBetween(Timespan timespan, String sourceKey, String propertyName,
			ExecutionContext executionContext) throws Exception;

	/**
	 * Returns the property names for a given source that has the entries
	 * indexed for it
	 * 
	 * @param sourceKey
	 * @param executionContext
	 * @return
	 * @throws DataAccessException
	 */
	public Set<String> getPropertyNamesForSource(String sourceKey, ExecutionContext executionContext)
			throws DataAccessException;

	/**
	 * Queries the data provider for data based on a set of search criteria
	 * 
	 * Note: the searchCriteria sources and properties fields are only intended
	 * to be a convenience so that that we don't need to iterate through all
	 * streams to find appropriate data entries. To query against multiple
	 * streams, multiple searchCriteria objects should be used.
	 * 
	 * @param searchCriteria
	 *            The search criteria to use
	 * @param executionContext
	 *            The execution context
	 * @return The entries returned from the search executed on the underlying
	 *         storage mechanism
	 */
	List<ValueStreamEntry> queryEntries(ValueStreamQueryCriteria searchCriteria, ExecutionContext executionContext)
			throws Exception;

	/**
	 * Queries the values of several properties (those of the criteria), one entry per timestamp
	 * 
	 * @param searchCriteria
	 *            The search criteria to use
	 * @param executionContext
	 *            The execution context
	 * @return The entries returned from the search
	 */
	List<MultiPropertyValueStreamEntry> queryMultiPropertyEntries(ValueStreamQueryCriteria searchCriteria,
			ExecutionContext executionContext) throws Exception;

	/**
	 * Purges value stream data between two times for a given source and
	 * property name
	 * 
	 * @param sourceKey
	 *            The source for which to purge
	 * @param propertyName
	 *            Perform purge only on value stream with source and property
	 *            name
	 * @param timespan
	 *            The period for which to purge the data for
	 * @param executionContext
	 */
	void purgeBetween(String sourceKey, String propertyName, Timespan timespan, ExecutionContext executionContext)
			throws Exception;

	/**
	 * Gets the count of value stream for a source and property name
	 * 
	 * @param sourceKey
	 * @param propertyName
	 *            where count should be applied
	 * @param executionContext
	 * @return
	 * @throws Exception
	 */
	int getStreamEntryCountBySourceAndPropertyName(String sourceKey, String propertyName, ExecutionContext executionContext)
			throws Exception;

	/**
	 * Adds a set of value stream entries to the database
	 * 
	 * @param entries
	 *            The list of entries
	 * @param executionContext
	 *            The execution context
	 * @throws Exception
	 *             If there was trouble adding the group of entries
	 * @throws BulkInsertException
	 *             If there was trouble adding many (but not all) of the entries
	 */
	void addEntries(List<ValueStreamEntry> entries, ExecutionContext executionContext)
			throws Exception, BulkInsertException;

	/**
	 * Returns an IDataEntryCloseableIterator for the add value stream entries,
	 * retrieved entries will be automatically decorated as IStreamEntry's and
	 * can be cast accordingly. The iterator must be closed by the consumer,
	 * failure to do so may cause problems. This iterator is not fail-safe, no
	 * changes may be made to the underlying data storage while iterating, doing
	 * so may cause a ConcurrentModificationException
	 * 
	 * 
	 * @param sourceKey
	 *            Get the iterator only for value stream that matches this
	 *            source
	 * @param propertyName
	 *            Get the iterator only for value stream that matches the
	 *            sourceKey and propertyName
	 * @param timespan
	 *            Get the iterator only for entries within this timespan
	 * @param executionContext
	 */
	IDataEntryCloseableIterator<ValueStreamEntry> getEntryIterator(String sourceKey, String propertyName,
			Timespan timespan, ExecutionContext executionContext) throws Exception;
}

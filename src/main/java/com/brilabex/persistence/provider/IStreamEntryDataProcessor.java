package com.brilabex.persistence.provider;

import com.brilabex.datastorage.IEntry;
import com.brilabex.types.collections.ValueCollection;

import java.util.ArrayList;

/**
 * Provides interface for data processors which handle stream entries
 * 
 *
 */
public interface IStreamEntryDataProcessor<T extends IEntry, M extends IStreamEntryMessage<T>> extends IDataProcessor {

	/**
	 * Property IDs for default data side keys
	 */
	String MAX_WAIT_TIME_PARAMETER = "maximumWaitTime";
	/**
	 * The string values, not the constant names, are the keys, matched as exact case-sensitive
	 * text. Changing a value orphans any settings stored or passed under the old spelling.
	 */
	String SIZE_THRESHOLD_PARAMETER = "sizeThreshold";
	String MAX_BLOCK_SIZE_PARAMETER = "maximumBlockSize";
	String SCAN_RATE_PARAMETER = "scanRate";
	String MAX_QUEUE_SIZE_PARAMETER = "maximumQueueSize";
	/**
	 * Interface fields are implicitly public static final and get inlined into callers, so callers
	 * must be recompiled after a value changes.
	 */
	String NUM_PROCESSING_THREADS_PARAMETER = "numberOfProcessingThreads";

	/**
	 * Gets the number of entries currently in the processing queue
	 * 
	 * @return The number of entries currently in the processing queue
	 */
	int getQueueSize();

	/**
	 * Updates the data processor settings
	 * 
	 * @param settings
	 *            The new settings to use
	 * @return The updated settings
	 */
	ValueCollection updateSettings(ValueCollection settings);

	/**
	 * Adds a stream entry to a queue for processing
	 * 
	 * @param streamEntry
	 *            The stream entry from an event of change in source property
	 */
	void queueEntry(M streamEntry);

	/**
	 * Processes a set of events
	 * 
	 * @param streamEntries
	 *            The entries to process
	 * @throws Exception
	 *             Any exceptions raised during processing
	 */
	void processEntries(ArrayList<M> streamEntries) throws Exception;

	/**
	 * Indicates whether entries may be processed by multiple threads
	 * 
	 * @return True if multi-threaded processing is supported
	 */
	default boolean isMultiThreadingSupported() {
		return false;
	}

	/**
	 * Indicates whether processing is currently suspended
	 * 
	 * @return True if processing is suspended
	 */
	boolean isProcessingSuspended() throws Exception;

}

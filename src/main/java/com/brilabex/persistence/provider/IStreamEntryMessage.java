package com.brilabex.persistence.provider;

import com.brilabex.datastorage.IEntry;

/**
 * A queued write or delete of one entry for a stream entry processor. Messages are ordered by
 * key hash code, then by key, so only messages with equal keys compare as equal.
 *
 * @param <T> the entry type
 */
public interface IStreamEntryMessage<T extends IEntry> extends Comparable<IStreamEntryMessage<T>> {

	boolean isDelete();

	String getStreamName();

	T getStreamEntry();

	int getRetryCount();

	void incrementRetryCount();

	/** The key that identifies the entry within the processor's queues. */
	String getKey();

	/**
	 * Boxed, so it can be null. Ordering compares this before getKey, so equal keys must give
	 * equal values here.
	 */
	Integer getKeyHashCode();
}

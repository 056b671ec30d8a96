package com.brilabex.cache;

import java.util.List;
import java.util.SortedMap;

/**
 * A log of change batches shared through the cache provider. Each batch gets the id after the
 * last one; ids start at 1.
 *
 * @param <E> the change type
 * @param <M> the map type held in the cache
 */
public interface SharedChangeLog<E, M extends SortedMap<Long, List<E>>> {
	/**
	 * Appends the changes if the last id in the log equals expectedLastId (0 for an empty log).
	 *
	 * @return the id of the new batch, or -1 if the log's last id differs
	 */
	long compareAndSet(long expectedLastId, List<E> changes);

	/** The batches with ids above the given one, in id order. */
	SortedMap<Long, List<E>> getChangesSince(long changeId);

	/** The last batch only, or an empty map if the log is empty. */
	SortedMap<Long, List<E>> getLastChange();
}

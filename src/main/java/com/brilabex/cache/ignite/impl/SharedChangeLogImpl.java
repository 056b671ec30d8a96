/*
 * Keeps a change log as one TreeMap from change id to batch at a single cache key. Appends go
 * through update, under the entry's lock, and take the next id only if the caller saw the current
 * last id. Reads copy what they return.
 */
package com.brilabex.cache.ignite.impl;

import com.brilabex.cache.SharedChangeLog;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.cache.Cache;

/**
 * A change log stored as one TreeMap (change id to batch) at a key of a cache. A missing entry is
 * an empty log.
 */
public class SharedChangeLogImpl<E, M extends SortedMap<Long, List<E>>> extends AbstractSharedValue<String, TreeMap<Long, List<E>>> implements SharedChangeLog<E, M> {

	public SharedChangeLogImpl(Cache<String, TreeMap<Long, List<E>>> cache, String key) {
		super(cache, key);
	}

	@Override
	public long compareAndSet(long expectedLastId, List<E> changes) {
		// The batch is copied so later changes to the caller's list do not alter the stored batch.
		final List<E> batch = new ArrayList<>(changes);
		return update(entry -> {
			TreeMap<Long, List<E>> log = entry.exists() ? new TreeMap<>(entry.getValue()) : new TreeMap<>();
			// Example: with batches 1 and 2 stored, an expected id of 2 stores batch 3 and returns
			// 3; an expected id of 1 returns -1 and stores nothing.
			long lastId = log.isEmpty() ? 0L : log.lastKey();
			if (lastId != expectedLastId) {
				return -1L;
			}
			long newId = lastId + 1;
			log.put(newId, batch);
			entry.setValue(log);
			return newId;
		});
	}

	@Override
	public SortedMap<Long, List<E>> getChangesSince(long changeId) {
		TreeMap<Long, List<E>> log = read();
		// tailMap excludes changeId itself: 0 returns every batch, the last id returns an empty
		// map.
		return log == null ? new TreeMap<>() : new TreeMap<>(log.tailMap(changeId, false));
	}

	@Override
	public SortedMap<Long, List<E>> getLastChange() {
		TreeMap<Long, List<E>> log = read();
		TreeMap<Long, List<E>> last = new TreeMap<>();
		if (log != null && !log.isEmpty()) {
			last.put(log.lastKey(), log.lastEntry().getValue());
		}
		return last;
	}
}

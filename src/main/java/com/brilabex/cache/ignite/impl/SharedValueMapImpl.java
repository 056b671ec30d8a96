/*
 * Keeps a map as one HashMap value under one cache key, built as a LinkedHashMap when linked is
 * set. Reads use read() and treat a missing value as an empty map. Each change runs in an update
 * callback, where copy builds a new map from the entry's value, and the copy is changed and
 * written back. clear and clearAndReturn() remove the whole entry instead.
 */
package com.brilabex.cache.ignite.impl;

import com.brilabex.cache.SharedValueMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.cache.Cache;

/**
 * A map stored as one HashMap (or LinkedHashMap, keeping insertion order) at a key of a cache. A
 * missing entry is an empty map.
 */
public class SharedValueMapImpl<CK, K, V> extends AbstractSharedValue<CK, HashMap<K, V>> implements SharedValueMap<K, V> {
	/**
	 * Set at construction; each copy is then a LinkedHashMap, which keeps the stored iteration
	 * order and so decides which entries clearAndReturn(int) takes first.
	 */
	private final boolean linked;

	public SharedValueMapImpl(Cache<CK, HashMap<K, V>> cache, CK key, boolean linked) {
		super(cache, key);
		this.linked = linked;
	}

	/**
	 * A null map (no entry) gives an empty map of the right kind, which lets callers skip the
	 * exists check.
	 */
	private static <K, V> HashMap<K, V> copy(Map<K, V> map, boolean linked) {
		HashMap<K, V> copy = linked ? new LinkedHashMap<>() : new HashMap<>();
		if (map != null) {
			copy.putAll(map);
		}
		return copy;
	}

	@Override
	public V get(K mapKey) {
		Map<K, V> map = read();
		return map == null ? null : map.get(mapKey);
	}

	@Override
	public V put(K mapKey, V value) {
		final boolean linked = this.linked;
		return update(entry -> {
			HashMap<K, V> map = copy(entry.getValue(), linked);
			V previous = map.put(mapKey, value);
			entry.setValue(map);
			return previous;
		});
	}

	@Override
	public V putIfAbsent(K mapKey, V value) {
		final boolean linked = this.linked;
		return update(entry -> {
			HashMap<K, V> map = copy(entry.getValue(), linked);
			V previous = map.putIfAbsent(mapKey, value);
			// A null result means the key was absent or held null and the copy now holds the
			// value; only then is it written, so a present key leaves the entry untouched.
			if (previous == null) {
				entry.setValue(map);
			}
			return previous;
		});
	}

	@Override
	public V remove(K mapKey) {
		final boolean linked = this.linked;
		return update(entry -> {
			// Nothing is written when there is nothing to remove; the map is copied only for a
			// real removal.
			if (!entry.exists() || !entry.getValue().containsKey(mapKey)) {
				return null;
			}
			HashMap<K, V> map = copy(entry.getValue(), linked);
			V previous = map.remove(mapKey);
			entry.setValue(map);
			return previous;
		});
	}

	@Override
	public int size() {
		Map<K, V> map = read();
		return map == null ? 0 : map.size();
	}

	@Override
	public void clear() {
		update(entry -> {
			entry.remove();
			return null;
		});
	}

	@Override
	public Map<K, V> toMap() {
		return copy(read(), linked);
	}

	@Override
	public Map<K, V> clearAndReturn() {
		final boolean linked = this.linked;
		return update(entry -> {
			HashMap<K, V> map = copy(entry.getValue(), linked);
			entry.remove();
			return map;
		});
	}

	@Override
	public Map<K, V> clearAndReturn(int maxCount) {
		final boolean linked = this.linked;
		// Moves up to maxCount entries, in iteration order, into removed. For example, 5 entries
		// with maxCount 2 return 2 and write back 3, and a maxCount of 0 or less moves none. The
		// remaining map is written even when empty, so the entry then holds an empty map rather
		// than being removed.
		return update(entry -> {
			HashMap<K, V> remaining = copy(entry.getValue(), linked);
			HashMap<K, V> removed = copy(null, linked);
			Iterator<Map.Entry<K, V>> iterator = remaining.entrySet().iterator();
			while (removed.size() < maxCount && iterator.hasNext()) {
				Map.Entry<K, V> mapEntry = iterator.next();
				removed.put(mapEntry.getKey(), mapEntry.getValue());
				iterator.remove();
			}
			entry.setValue(remaining);
			return removed;
		});
	}
}

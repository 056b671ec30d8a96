package com.brilabex.cache;

import java.util.Map;

/**
 * A map kept as one value in a shared cache. Every change is applied atomically on the cached
 * map. The maps returned are copies: a HashMap, or a LinkedHashMap in insertion order for maps
 * from {@link CacheProvider#getSharedValueLinkedMap}.
 */
public interface SharedValueMap<K, V> {
	V get(K key);

	V put(K key, V value);

	/**
	 * Returns the value already held, or null when this value was stored.
	 */
	V putIfAbsent(K key, V value);

	/**
	 * Null both for a missing key and for a key mapped to null.
	 */
	V remove(K key);

	int size();

	void clear();

	/** A copy of the whole map. */
	Map<K, V> toMap();

	/** Empties the map and returns what it held. */
	Map<K, V> clearAndReturn();

	/** Removes at most maxCount entries, first in the map's order, and returns them. */
	Map<K, V> clearAndReturn(int maxCount);
}

package com.brilabex.common.utils;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.Map;

/**
 * LRU cache with a maximum number of entries
 */
public class LruCache<K, V> {
    private final static int MAX_SIZE = 100000;
    private final static int CONCURRENCY_LEVEL = 24;
    private final static int INITIAL_CAPACITY = 10000;

    private final ConcurrentLinkedHashMap<K,V> _cache;

    public LruCache() {
        _cache = new ConcurrentLinkedHashMap.Builder<K, V>()
                .concurrencyLevel(CONCURRENCY_LEVEL)
                .initialCapacity(INITIAL_CAPACITY)
                .maximumWeightedCapacity(MAX_SIZE)
                .build();
    }

    public LruCache(int initialCapacity, int maxSize, int concurrency) {
        // Zero or negative arguments take the class defaults.
        final int concurrencyLevel = (concurrency <= 0) ? CONCURRENCY_LEVEL : concurrency;
        final int capacity = (initialCapacity <= 0) ? INITIAL_CAPACITY : initialCapacity;
        // A maxSize below the capacity falls back to 100000, not to the capacity. For example,
        // (500, 200, 0) gives capacity 500, a maximum of 100000 and concurrency 24.
        final int cacheSize = (maxSize < capacity) ?  MAX_SIZE : maxSize;

        _cache = new ConcurrentLinkedHashMap.Builder<K, V>()
                .concurrencyLevel(concurrencyLevel)
                .initialCapacity(capacity)
                .maximumWeightedCapacity(cacheSize)
                .build();
    }

    /**
     * Gets a cache item by key
     * @param key The key to get the cache item for
     * @return The cache item
     */
    public V getEntry(K key) {
        return _cache.get(key);
    }

    /**
     * Puts a cache item by key, if it already exists, will replace it
     * @param key The key for the item
     * @param value The value for the item
     */
    public void putEntry(K key, V value) {
        // When an insert goes past the maximum capacity, the least recently used entries are
        // evicted.
        _cache.put(key, value);
    }

    /**
     * Gets all entries in the cache.  This should be used for read only purposes and operations
     * should not modify items as they are retrieved
     *
     * @return A Map representing the cache data
     */
    public Map<K, V> getAllEntries(){
        // This is the live backing map, not a copy. Writes or removals through it change the cache
        // directly.
        return _cache;
    }

    /**
     * Returns the size of the cache
     * @return The number of elements in the cache
     */
    public long size() {
        return _cache.size();
    }

    /**
     * Removes an entry from the cache
     *
     * @param key The key to remove
     */
    public void evictEntry(K key) {
        _cache.remove(key);
    }

    /**
     * Removes entries from the cache that match the provided keys
     *
     * @param keys The set off keys to remove
     */
    public void evictEntries(Iterable<K> keys) {
        // Keys that are not present are skipped without error.
        for (K key : keys) {
            evictEntry(key);
        }
    }

    /**
     * Removes all entries from the cache
     */
    public void evictAllEntries() {
        _cache.clear();
    }
}

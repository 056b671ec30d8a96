package com.brilabex.platform.common.utils;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.Map;

/**
 * This cache implementation wraps ConcurrentLinkedHashMap which does size-based eviction on entries.
 * Therefore this class is just an adaptor with more specific caching methods than the Map interface.
 *
 * @param <K>
 * @param <V>
 */
public class LruCache<K, V> {
  // Default concurrency is 24
	// The concurrency level is the estimated number of concurrently updating threads.
	private static final int MAX_SIZE = 100000;
	private static final int CONCURRENCY_LEVEL = 24;
	private static final int INITIAL_CAPACITY = 10000;
  private final ConcurrentLinkedHashMap<K, V> _cache;

  /**
   * Defaults: concurrency 24, initial capacity 10000, at most 100000 entries before eviction.
   */
  public LruCache() {
    _cache = new ConcurrentLinkedHashMap.Builder().concurrencyLevel(CONCURRENCY_LEVEL).initialCapacity(INITIAL_CAPACITY)
      .maximumWeightedCapacity(MAX_SIZE).build();
  }

  public LruCache(int initialCapacity, int maxSize, int concurrency) {
    concurrency     = concurrency <= 0 ? CONCURRENCY_LEVEL : concurrency;
    initialCapacity = initialCapacity <= 0 ? INITIAL_CAPACITY : initialCapacity;
    // This runs after initialCapacity is replaced, so it compares against the replaced value. (0,
    // 5000, 0) gives initial 10000, and because 5000 < 10000 the maximum becomes 100000.
    maxSize         = maxSize < initialCapacity ? MAX_SIZE : maxSize;
    _cache =  new ConcurrentLinkedHashMap.Builder().concurrencyLevel(concurrency).initialCapacity(initialCapacity)
      .maximumWeightedCapacity(maxSize).build();
  }

  public V getEntry(K key) {
    return _cache.get(key);
  }

  public void putEntry(K key, V value) {
    _cache.put(key, value);
  }

  /**
   * Returns the live map, so writes or removals through it change the cache.
   */
  public Map<K, V> getAllEntries() {
    return _cache;
  }

  public long size() {
    return _cache.size();
  }

  public void evictEntry(K key) {
    _cache.remove(key);
  }

  public void evictEntries(Iterable<K> keys) {
    for (K key : keys) {
      evictEntry(key);
    }
  }

  public void evictAllEntries() {
    _cache.clear();
  }
}

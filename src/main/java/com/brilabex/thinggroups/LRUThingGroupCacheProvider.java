package com.brilabex.thinggroups;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.brilabex.common.validation.ArgumentValidator;

import java.util.Set;

/**
 * <p>
 * <code>LRUThingGroupCacheProvider</code>
 * 
 * Thing group cache provider implementation that uses a Guava {@link Cache} as the backing
 * store.
 *
 * @param <K> The key for the id
 * @param <D> The typed data encapsulated by the key. 
 * 		NULL is not allowed
 */
public class LRUThingGroupCacheProvider<K, D>
	implements IThingGroupCacheProvider<K, D>
{
	// === PRIVATE STATIC DATA ===
	private static final String DUPLICATE_KEY_DETECTED_MESSAGE = "Duplicate key detected for insert. Key = ";
	private static final String KEY_CANNOT_BE_NULL_OR_EMPTY_MESSAGE = "Argument [key] cannot be null or empty";
	private static final String DATA_CANNOT_BE_NULL_OR_EMPTY_MESSAGE = "Argument [data] cannot be null or empty";
	
	// === PRIVATE DATA ===
	private Cache<K, D> dataMapCache;
	
	// === STATIC FACTORY ===
    /**
     * <p>
     * Get a new instance of this LRU Cache provider.
     * </p>
     * 
     * @param <K> The key for the id
     * @param <D> The typed data encapsulated by the key. 
     * @param cacheMaxSize      The maximum number of entries to allow in the cache.
     * @param concurrencyLevel  The guess at the maximum number of concurrent threads
     *                            that need access to the cache.
     * @return A new instance of this LRU cache provider.
     */
	static <K, D> IThingGroupCacheProvider<K, D> newInstance(
			long cacheMaxSize, int concurrencyLevel)
	{
		// initialize must run before the instance escapes. Until then dataMapCache is null, and
		// every method would throw NullPointerException.
		LRUThingGroupCacheProvider<K, D> cache = new LRUThingGroupCacheProvider<K, D>();
		cache.initialize(cacheMaxSize, concurrencyLevel);
		return cache;
	}
	
	// === PRIVATE CONSTRUCTION / INITIALIZATION ===
	
	/**
     * <p>
     * Instantiate an LRUThingGroupCacheProvider
     * </p>
     */
	private LRUThingGroupCacheProvider()
	{
		// Hide private constructor
	}
	
	/**
     * <p>
     * Initialized the cache provider with a cache max size
     * and a concurrency level. 
     * </p>
     * 
     * @param cacheMaxSize      The maximum number of entries to allow in the cache.
     * @param concurrencyLevel  The guess at the maximum number of concurrent threads
     *                            that need access to the cache.
     */
	private void initialize(long cacheMaxSize, int concurrencyLevel)
	{
		// maximumSize bounds the entry count, and Guava may evict entries as the size approaches
		// it. An evicted key silently reads as absent. CacheBuilder throws
		// IllegalArgumentException for a negative size or a concurrency level below 1.
		dataMapCache = CacheBuilder.newBuilder()
        		.maximumSize(cacheMaxSize)
				.concurrencyLevel(concurrencyLevel)
        		.build();
	}
	
	// === PUBLIC METHODS ===

    /**
     * <p>
     * Inserts a <b><i>key - data</i></b> pair into the Cache.
     * </p>
     * 
     * <p>
     * <b>Note:</b><br />
     * Attempts to replace an existing <b><i>key - data</i></b> will result
     * in an exception. 
     * </p>
     * 
     * @param key The unique key to associate to the data.
     * 	Key can not be <code>null</code> or empty string.
     * @param data The data to associate to the key.
     * 	Data can not be <code>null</code>
     * 
     * @throws IllegalArgumentException when key is <code>null</code> or empty string,
     * 		of if data is <code>null</code>, or if an attempt to replace an existing 
     * 		<b><i>key - data</i></b> pair is made.
     */
	@Override
	public void insert(K key, D data)
	{
		// Test for null
		validateParameter(key, KEY_CANNOT_BE_NULL_OR_EMPTY_MESSAGE);
		validateParameter(data, DATA_CANNOT_BE_NULL_OR_EMPTY_MESSAGE);
		
		// Test for duplicate key insert
		if (containsKey(key))
		{
			// Because the duplicate check uses getIfPresent, a key that was evicted counts as
			// absent and can be inserted again.
			throw new IllegalArgumentException(DUPLICATE_KEY_DETECTED_MESSAGE + key.toString());
		}
		
		// Insert value
		dataMapCache.put(key, data);
	}

    /**
     * <p>
     * Get data from the cache by the key.
     * </p>
     * 
     * @param key The unique key to retrieve data with.
     * 
     * @return The data associated with the key or 
     * 	<code>null</code> if the key does not exist.
     * 
     * @throws IllegalArgumentException when key is <code>null</code> 
     * 	or empty string.
     */
	@Override
	public D get(K key)
	{
		validateParameter(key, KEY_CANNOT_BE_NULL_OR_EMPTY_MESSAGE);
		
		// getIfPresent never loads a value. It returns null for keys that were never inserted,
		// removed or evicted.
		return dataMapCache.getIfPresent(key);
	}

    /**
     * <p>
     * Remove a key and its data from the cache.
     * </p>
     * 
     * @param key The unique key to remove data with.
     * 
     * @throws IllegalArgumentException when key is <code>null</code> 
     * 	or empty string.
     */
	@Override
	public void remove(K key)
	{
		validateParameter(key, KEY_CANNOT_BE_NULL_OR_EMPTY_MESSAGE);
		
		// Invalidating a key that is not present does nothing.
		dataMapCache.invalidate(key);
	}

    /**
     * <p>
     * Clears the entire cache of all data.
     * </p>
     */
	@Override
	public void clear()
	{
		// Removes every entry at once. Other threads may still insert during or after the call.
		dataMapCache.invalidateAll();
	}

    /**
     * <p>
     * Returns the number of data items in the cache.
     * </p>
     * 
     * @return The number of data items in the cache.
     */
	@Override
	public long size()
	{
		// Guava's size is approximate while other threads are writing or eviction is pending.
		return dataMapCache.size();
	}

    /**
     * <p>
     * Returns a {@link Set} of keys in the cache.
     * </p>
     * 
     * @return the keys in the cache as a {@link Set}.
     */
	@Override
	public Set<K> keys()
	{
		// This is a live view of the cache's keys. Entries evicted later disappear from it.
		return dataMapCache.asMap().keySet();
	}

	// === PRIVATE METHODS ===
	
	/**
     * <p>
     * Tests the existence of the key in the cache.
     * </p>
     * 
     * @param key The key to validate the existence of in the cache.
     * 
     * @return <code>true</code> if there is a valid data instance by the given key.
     * 
     * @throws IllegalArgumentException if key is <code>null</code>
     * 	or empty string.
     */
	private boolean containsKey(K key)
	{
		validateParameter(key, KEY_CANNOT_BE_NULL_OR_EMPTY_MESSAGE);
		// Null means absent here. That reading is sound only because insert rejects null data.
		return (dataMapCache.getIfPresent(key) != null);
	}
	
	/**
     * <p>
     * General parameter validator to validate null or empty parameters.
     * </p>
     * 
     * @param parameter The parameter to validate.
     * @param message The message used when validation fails.
     * 
     * @throws IllegalArgumentException if the String is empty or contains only
     * 	whitespace, or if the object is null or empty.
     */
	private void validateParameter(Object parameter, String message)
	{
		// Same rule as the map-backed provider: Strings must not be blank, and other types must
		// not be null or empty.
		if(parameter instanceof String)
		{
			ArgumentValidator.validateNotBlank((String) parameter, message);
		}
		else
		{
			ArgumentValidator.validateNotNullOrEmpty(parameter, message);
		}
	}

}

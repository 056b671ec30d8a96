package com.brilabex.thinggroups;

import com.brilabex.common.validation.ArgumentValidator;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * <code>ConcurrentHashMapCacheProvider</code>
 * 
 * Thing group cache provider implementation backed by a {@link ConcurrentHashMap}.
 *
 * @param <K> The key for the id
 * @param <D> The typed data encapsulated by the key. 
 * 		NULL is not allowed
 */
public class ConcurrentHashMapCacheProvider<K, D>
	implements IThingGroupCacheProvider<K, D>
{
	// === PRIVATE STATIC DATA ===
	private static final String DUPLICATE_KEY_DETECTED_MESSAGE = "Duplicate key detected for insert. Key = ";
	private static final String KEY_CANNOT_BE_NULL_OR_EMPTY_MESSAGE = "Argument [key] cannot be null or empty";
	private static final String DATA_CANNOT_BE_NULL_OR_EMPTY_MESSAGE = "Argument [data] cannot be null or empty";
	
	// === PRIVATE DATA ===
	private ConcurrentHashMap<K,D> dataMapCache;
	
	// === STATIC FACTORY ===
	
    /**
     * <p>
     * Get a new instance of this cache provider.
     * </p>
     * 
     * @param <K> The key for the id
     * @param <D> The typed data encapsulated by the key. 
     * @return      A new instance of this cache provider.
     */
	static <K, D> IThingGroupCacheProvider<K, D> newInstance()
	{
		// This is the only way to create an instance, since the constructor is private. It is
		// package-private, so callers outside this package go through the interface.
		return new ConcurrentHashMapCacheProvider<K, D>();
	}
	
	// === PRIVATE CONSTRUCTOR ===
	/**
     * <p>
     * Instantiate a ConcurrentHashMapCacheProvider.
     * </p>
     */
	private ConcurrentHashMapCacheProvider()
	{
		dataMapCache = new ConcurrentHashMap<K, D>();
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
		// Data is checked with the same rule as the key, so a String value of only whitespace is
		// rejected too.
		validateParameter(data, DATA_CANNOT_BE_NULL_OR_EMPTY_MESSAGE);
		
		// Test for duplicate key insert
		if (dataMapCache.containsKey(key))
		{
			// The rejection happens before put, so an existing entry is never overwritten by
			// insert.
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
		
		// Validation runs first, so a null key fails with IllegalArgumentException and never
		// reaches the map. A missing key returns null.
		return dataMapCache.get(key);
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
		
		// Removing a key that is not present does nothing.
		dataMapCache.remove(key);
	}

    /**
     * <p>
     * Clears the entire cache of all data.
     * </p>
     */
	@Override
	public void clear()
	{
		dataMapCache.clear();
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
		// ConcurrentHashMap reports size as an int, which is widened here to fit the interface's
		// long.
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
		// This is a live view of the map, not a copy. Later inserts and removes show through it,
		// and removing from the view removes the entry from the cache.
		return dataMapCache.keySet();
	}

	// === PRIVATE METHODS ===
	private void validateParameter(Object param, String message)
	{
		// A String must not be blank, so "" and "   " are both rejected. Any other type goes
		// through the null-or-empty check.
		if(param instanceof String)
		{
			ArgumentValidator.validateNotBlank((String) param, message);
		}
		else
		{
			ArgumentValidator.validateNotNullOrEmpty(param, message);
		}
	}

}

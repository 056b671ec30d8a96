package com.brilabex.thinggroups;

import java.util.Set;

/**
 * <p>
 * <code>IThingGroupCacheProvider</code>
 * 
 * The contract interface of a cache provider for accessing format neutral
 * key - data pairs.  This allows for providing a cache that is thread safe.
 *
 * @param <K> The datatype of the key.
 * @param <D> The datatype of Data stored by the key.
 */
public interface IThingGroupCacheProvider<K, D>
{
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
	public void insert(K key, D data);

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
	public D get(K key);
	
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
	public void remove(K key);
	
    /**
     * <p>
     * Clears the entire cache of all data.
     * </p>
     */
	public void clear();
	
    /**
     * <p>
     * Returns the number of data items in the cache.
     * </p>
     * 
     * @return The number of data items in the cache.
     */
	public long size();
	
    /**
     * <p>
     * Returns a {@link Set} of keys in the cache.
     * </p>
     * 
     * @return the keys in the cache as a {@link Set}.
     */
	public Set<K> keys();
	

}

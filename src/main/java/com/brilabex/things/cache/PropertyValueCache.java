package com.brilabex.things.cache;

import com.brilabex.cache.values.Tuple2;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Cache of the latest value, time and quality (VTQ) of each thing property. Every entry is
 * addressed by the pair (thing name, property name), and getKey builds that pair. The map-only
 * putAll expects keys built by getKey. Only setAndGetPropertyValue and setPropertyValueIfAbsent
 * are atomic read-modify-write operations. put, putAll and remove overwrite or drop entries
 * without comparing timestamps. Writers that must keep the newest time for a property therefore
 * have to use the atomic methods. query returns a map holding the result list and the total result
 * size.
 */
public interface PropertyValueCache {
	/**
	 * Atomically set the new <b>VTQ</b> value if a newer timestamp exists for
	 * the property/thing.
	 * <p>
	 * This will not set any properties which have a newer timestamp than the
	 * parameter supplied, <b>unless</b> the 'forceOverwrite' flag is set to
	 * <b>true</b>.
	 * 
	 * @param thingName
	 *            The name of the thing to invoke the atomic
	 * 
	 * @param key
	 *            The name of the property to set
	 * 
	 * @param vtq
	 *            The <b>VTQ</b> value to set into the cache
	 * 
	 * @param forceOverwrite
	 *            Value indicating whether or not the value should be set
	 *            without checking the timestamp
	 * 
	 * @return Returns the old <b>VTQ</b> value if one exists, otherwise null
	 * 
	 */
	VTQ setAndGetPropertyValue(String thingName, String key, VTQ vtq,
			boolean forceOverwrite);

	/**
	 * Atomically set the new <b>VTQ</b> value if there is no previous value in
	 * the cache.
	 * 
	 * @param thingName
	 *            The name of the thing to invoke the atomic
	 * 
	 * @param key
	 *            The name of the property
	 * 
	 * @param vtq
	 *            The <b>VTQ</b> value to set into the cache
	 * 
	 * @return Returns a flag indicating whether or not the new value was set
	 */
	boolean setPropertyValueIfAbsent(String thingName, String key, VTQ vtq);

	/**
	 * Set the <b>VTQ</b> value into the cache
	 * 
	 * @param thingName
	 *            The name of the thing to invoke the atomic
	 * 
	 * @param key
	 *            The name of the property
	 * 
	 * @param vtq
	 *            The <b>VTQ</b> value to set into the cache
	 */
	void put(String thingName, String key, VTQ vtq);

	/**
	 * Set multiple <b>VTQ</b> values into the cache for a given thing
	 * 
	 * @param thingName
	 *            The name of the thing to invoke the atomic
	 * 
	 * @param values
	 *            A map of the property names and <b>VTQ</b> values which will
	 *            be set into the cache.
	 */
	void putAll(String thingName, Map<String, VTQ> values);

	/**
	 * Set multiple <b>VTQ</b> values into the cache for a collection of things
	 * 
	 * @param map
	 *            A map of the thing property names and <b>VTQ</b> values which
	 *            will be set into the cache.<br>
	 *            <br>
	 *            <b>Note:</b> Use the <code>getKey(String, String)</code>
	 *            method to create the map of thing properties
	 */
	public void putAll(Map<Tuple2<String, String>, VTQ> map);

	/**
	 * Get the <b>VTQ</b> value for a single thing's property
	 * 
	 * @param thingName
	 *            The name of the thing to invoke the atomic
	 * 
	 * @param key
	 *            The name of the property
	 * 
	 * @return Returns the <b>VTQ</b> value or null if the value does not exist
	 */
	VTQ get(String thingName, String key);

	/**
	 * Get the <b>VTQ</b> values for a list of properties on a thing
	 * 
	 * @param thingName
	 *            The name of the thing to query
	 * 
	 * @param keys
	 *            The list of property names to retrieve
	 * 
	 * @return Returns a map containing all property names and <b>VTQ</b> values
	 */
	Map<String, VTQ> getAll(String thingName, Set<String> keys);

	/**
	 * Get the list of properties and the values for the set of thing names
	 * specified
	 * <p>
	 * The structure of the map returned by this method will contain the thing
	 * name and a map of properties for each thing. Each property map will
	 * contain a property name and its currently cached value.
	 * </p>
	 * <code>
	 * Example structure: Map[thingName, Map[propertyName, VTQ]]
	 * </code>
	 * 
	 * @param thingNames
	 *            The thing names used to retrieve the property values
	 * 
	 * @param propertyNames
	 *            The list of property names.
	 * 
	 * @return Returns a map containing all thing names, property names and
	 *         values
	 */
	Map<String, Map<String, VTQ>> getAll(Set<String> thingNames,
			Set<String> propertyNames);

	/**
	 * Get a list of values from the property value cache that match an expected
	 * list of property definitions
	 * 
	 * @param thingNames
	 *            The list of thing names to include in the returned data
	 * @param properties
	 *            The list of properties to be returned
	 * @param filter
	 *            A simplified filter to use with the query
	 * @param sort
	 *            A simplified sort definition for the query
	 * @param limit
	 *            The maximum amount of items to return
	 * @param offset
	 *            The index to start the result set from
	 * @return A map containing the query result list and the total result query
	 *         size
	 */
	Map<String, Object> query(Set<String> thingNames,
			Collection<PropertyDefinition> properties, IFilter filter,
			ISort sort, int limit, int offset) throws Exception;

	/**
	 * Remove an item from the cache based on the key
	 * 
	 * @param thingName
	 *            The name of the thing to invoke the atomic
	 * 
	 * @param key
	 *            The name of the property to remove
	 */
	void remove(String thingName, String key);

	/**
	 * Remove a set of items from the cache based on a set of keys
	 * 
	 * @param thingName
	 *            The name of the thing to invoke the atomic
	 * 
	 * @param keys
	 *            The list of property names to remove
	 */
	void removeAll(String thingName, Set<String> keys);

	/**
	 * Get the primary or secondary entry key value based on the cache type
	 * 
	 * @param thingName
	 *            The name of the thing
	 * 
	 * @param propertyName
	 *            The name of the property
	 * 
	 * @return The key used to identify the record in the cache
	 */
	public Tuple2<String, String> getKey(String thingName, String propertyName);
}

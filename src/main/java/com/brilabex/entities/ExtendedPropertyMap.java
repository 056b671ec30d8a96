/*
 * Presents a SharedValueMap of strings as a Map of JSON objects, turning each value into text on
 * the way in and parsing it back on the way out. Writes go through translateValueToString and
 * reads through translateValueFromString. Size, key and membership queries, along with values and
 * entrySet, read sharedValueMap.toMap().
 */
package com.brilabex.entities;

import com.brilabex.cache.SharedValueMap;
import com.brilabex.json.SortedJSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implementation of Map interface using a SharedValueMap for storage and JSONObject as the stored value.
 */
public class ExtendedPropertyMap implements Map<String, JSONObject>
{
	private SharedValueMap<String, String> sharedValueMap;
	
	public ExtendedPropertyMap(SharedValueMap<String, String> sharedValueMap)
	{
		this.sharedValueMap = sharedValueMap;
	}
	
	@Override
	public int size()
	{	
		return sharedValueMap.toMap().size();
	}

	@Override
	public boolean isEmpty()
	{
		return sharedValueMap.toMap().isEmpty();
	}

	@Override
	public boolean containsKey(Object key)
	{
		return sharedValueMap.toMap().containsKey(key);
	}

	@Override
	public boolean containsValue(Object value)
	{
		// A JSONObject argument is turned into text the same way stored values are, so a match
		// needs equal text; any other argument is compared as given.
		return sharedValueMap.toMap().containsValue(value instanceof JSONObject ? translateValueToString((JSONObject) value) : value);
	}

	@Override
	public JSONObject get(Object key)
	{
		// A null key throws NullPointerException at key.toString(), here and in remove.
		String value = sharedValueMap.get(key.toString());
		if(value == null) 
		{
			return null;
		}
		return translateValueFromString(value);
	}

	@Override
	public JSONObject put(String key, JSONObject value)
	{
		String previous = sharedValueMap.put(key, translateValueToString(value) );
		// This returns the value it replaced, or null when the key was new.
		return previous == null ? null : translateValueFromString(previous);
	}

	@Override
	public JSONObject remove(Object key)
	{
		String value = sharedValueMap.remove(key.toString());
		if(value == null) 
		{
			return null;
		}
		return translateValueFromString(value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends JSONObject> m)
	{	
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear()
	{
		sharedValueMap.clear();
	}

	@Override
	public Set<String> keySet()
	{
		return sharedValueMap.toMap().keySet();
	}

	@Override
	public Collection<JSONObject> values()
	{
		// Builds a new list from the current toMap() values, so changes to the returned collection
		// do not reach the shared map; entrySet does the same with a new HashMap.
		List<JSONObject> jsonObjects  = new ArrayList<>();
		for(String value : sharedValueMap.toMap().values())
		{
			jsonObjects.add(translateValueFromString(value));
		}
		return jsonObjects;
	}

	@Override
	public Set<java.util.Map.Entry<String, JSONObject>> entrySet()
	{
		Map<String, JSONObject> map = new HashMap<String, JSONObject>();
		
		for(Entry<String,String> entry : sharedValueMap.toMap().entrySet())
		{
			map.put(entry.getKey(), translateValueFromString(entry.getValue()));
		}
		return map.entrySet();
	}

	@Override
	public JSONObject putIfAbsent(String key, JSONObject value)
	{		
		// Returns null when the value was stored, otherwise the parsed value that was already
		// there.
		String previous = sharedValueMap.putIfAbsent(key, translateValueToString(value));
		if(previous == null)
		{
			return null;
		}
		return translateValueFromString(previous);
	}
	
	private String translateValueToString(JSONObject value)
	{
		// A SortedJSONObject is written out directly; any other JSONObject is wrapped first, so
		// all stored text comes from the same class.
		if(value instanceof SortedJSONObject)
		{
			return value.toString();
		}
		else
		{
			return new SortedJSONObject(value).toString();
		}
	}
	
	private JSONObject translateValueFromString(String value)
	{
		// Each read parses a new object, so changing the result leaves the stored string as it was
		// until it is put again.
		return new SortedJSONObject(new JSONObject(value));
	}

}

/*
 * Gives named values under keys that CacheKeyBuilder builds from identity and the name: plain
 * values go in valueCache, and maps go in mapCache through SharedValueMapImpl. get, put and remove
 * call the cache directly. putIfAbsent and compareAndSet go through the nested Value class, whose
 * update callback checks and changes the entry together.
 */
package com.brilabex.cache.ignite.impl;

import com.brilabex.cache.CacheKeyBuilder;
import com.brilabex.cache.SharedValueMap;
import com.brilabex.cache.SharedValues;

import java.util.HashMap;
import java.util.Objects;

import javax.cache.Cache;

/**
 * Named values stored under keys prefixed by an identity: the owner class name alone, or the
 * class name and the name of one owner instance.
 */
public class SharedValuesImpl implements SharedValues {
	private final Cache<String, Object> valueCache;
	private final Cache<String, HashMap<Object, Object>> mapCache;
	private final String identity;

	public SharedValuesImpl(Cache<String, Object> valueCache, Cache<String, HashMap<Object, Object>> mapCache, String identity) {
		this.valueCache = valueCache;
		this.mapCache = mapCache;
		this.identity = identity;
	}

	private String keyOf(String name) {
		return CacheKeyBuilder.getCacheKey(identity, name);
	}

	@Override
	public Object get(String name) {
		return valueCache.get(keyOf(name));
	}

	@Override
	public void put(String name, Object value) {
		valueCache.put(keyOf(name), value);
	}

	@Override
	public Object putIfAbsent(String name, Object value) {
		return new Value(valueCache, keyOf(name)).putIfAbsent(value);
	}

	@Override
	public boolean compareAndSet(String name, Object expect, Object update) {
		return new Value(valueCache, keyOf(name)).compareAndSet(expect, update);
	}

	@Override
	public Object remove(String name) {
		return valueCache.getAndRemove(keyOf(name));
	}

	@Override
	public SharedValues withFixedIdentity(String instanceIdentity) {
		// The instance identity is joined to the current one by the same builder used for names,
		// so calling this on a result nests the identity again.
		return new SharedValuesImpl(valueCache, mapCache, CacheKeyBuilder.getCacheKey(identity, instanceIdentity));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <K, V> SharedValueMap<K, V> getMap(String name) {
		// Each call builds a new map view that is not linked; no state is held here, so two views
		// of one name share the same entry.
		return new SharedValueMapImpl(mapCache, keyOf(name), false);
	}

	/** One value, for the changes that must be atomic. */
	private static final class Value extends AbstractSharedValue<String, Object> {
		Value(Cache<String, Object> cache, String key) {
			super(cache, key);
		}

		Object putIfAbsent(Object value) {
			return update(entry -> {
				if (entry.exists()) {
					// An existing value is returned unchanged; a null return means the given value
					// was stored.
					return entry.getValue();
				}
				entry.setValue(value);
				return null;
			});
		}

		boolean compareAndSet(Object expect, Object update) {
			return update(entry -> {
				// A missing entry counts as null, so an expect of null sets the value only when
				// absent. An update of null deletes the entry, e.g. expect "a" and update null
				// removes a stored "a".
				Object current = entry.exists() ? entry.getValue() : null;
				if (!Objects.equals(current, expect)) {
					return false;
				}
				if (update == null) {
					entry.remove();
				} else {
					entry.setValue(update);
				}
				return true;
			});
		}
	}
}

/*
 * Keeps a two-level map, from an outer key to an inner map of string lists, as one HashMap value
 * under one cache key. copyInner and copyOuter build copies down to the lists. Reads return such
 * copies, so callers never hold a reference into the stored value. Each change runs in an update
 * callback that copies the stored structure, changes the copy and writes it back with setValue.
 */
package com.brilabex.cache.ignite.impl;

import com.brilabex.cache.SharedValueMapOfMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.cache.Cache;

/**
 * A two-level map stored as one HashMap at a key of a cache. Inner maps are HashMaps of
 * ArrayLists. A missing entry is an empty map.
 */
public class SharedValueMapOfMapImpl<M extends Map<String, List<String>>> extends AbstractSharedValue<String, HashMap<String, M>> implements SharedValueMapOfMap<M> {

	public SharedValueMapOfMapImpl(Cache<String, HashMap<String, M>> cache, String key) {
		super(cache, key);
	}

	/** A copy deep enough that changing it leaves the given map unchanged. */
	@SuppressWarnings("unchecked")
	private static <M extends Map<String, List<String>>> M copyInner(Map<String, List<String>> inner) {
		// The copy is always a HashMap cast to M, whatever map class M is. Each list is copied
		// too, so adding to a returned list leaves the stored one unchanged.
		HashMap<String, List<String>> copy = new HashMap<>();
		if (inner != null) {
			inner.forEach((innerKey, values) -> copy.put(innerKey, new ArrayList<>(values)));
		}
		return (M) copy;
	}

	/**
	 * A null outer map (no entry) gives an empty map; each inner map goes through copyInner.
	 */
	private static <M extends Map<String, List<String>>> HashMap<String, M> copyOuter(Map<String, M> outer) {
		HashMap<String, M> copy = new HashMap<>();
		if (outer != null) {
			outer.forEach((outerKey, inner) -> copy.put(outerKey, copyInner(inner)));
		}
		return copy;
	}

	@Override
	public M get(String outerKey) {
		Map<String, M> outer = read();
		M inner = outer == null ? null : outer.get(outerKey);
		return inner == null ? null : copyInner(inner);
	}

	@Override
	public List<String> get(String outerKey, String innerKey) {
		Map<String, M> outer = read();
		M inner = outer == null ? null : outer.get(outerKey);
		List<String> values = inner == null ? null : inner.get(innerKey);
		return values == null ? null : new ArrayList<>(values);
	}

	@Override
	public M computeIfAbsent(String outerKey, Function<String, M> mappingFunction) {
		// The plain read comes first, and mappingFunction runs outside update. The callback checks
		// again, because the entry may have changed after get; an inner map found there is
		// returned and created is dropped. A null from mappingFunction becomes an empty inner map
		// through copyInner.
		M existing = get(outerKey);
		if (existing != null) {
			return existing;
		}
		final M created = copyInner(mappingFunction.apply(outerKey));
		return update(entry -> {
			HashMap<String, M> outer = copyOuter(entry.getValue());
			M inner = outer.get(outerKey);
			if (inner == null) {
				inner = created;
				outer.put(outerKey, inner);
				entry.setValue(outer);
			}
			return copyInner(inner);
		});
	}

	@Override
	public void add(String outerKey, String innerKey, String value) {
		update(entry -> {
			HashMap<String, M> outer = copyOuter(entry.getValue());
			// A missing outer or inner key is created empty, so add always writes. For example,
			// add("a", "x", "v") with no entry gives {a={x=[v]}}, and a repeated value is appended
			// again.
			M inner = outer.computeIfAbsent(outerKey, k -> copyInner(null));
			inner.computeIfAbsent(innerKey, k -> new ArrayList<>()).add(value);
			entry.setValue(outer);
			return null;
		});
	}

	@Override
	public void remove(String outerKey) {
		update(entry -> {
			if (entry.exists() && entry.getValue().containsKey(outerKey)) {
				HashMap<String, M> outer = copyOuter(entry.getValue());
				outer.remove(outerKey);
				entry.setValue(outer);
			}
			return null;
		});
	}

	@Override
	public void remove(String outerKey, String innerKey) {
		update(entry -> {
			if (entry.exists()) {
				HashMap<String, M> outer = copyOuter(entry.getValue());
				M inner = outer.get(outerKey);
				// remove returns null when the inner key is absent, and then nothing is written.
				if (inner != null && inner.remove(innerKey) != null) {
					entry.setValue(outer);
				}
			}
			return null;
		});
	}

	@Override
	public void remove(String outerKey, String innerKey, String value) {
		update(entry -> {
			if (!entry.exists()) {
				return null;
			}
			HashMap<String, M> outer = copyOuter(entry.getValue());
			boolean changed = false;
			// A null outerKey or innerKey matches every key, so remove(null, null, "v") drops
			// every "v" from every list. A list left empty loses its inner key, but an inner map
			// left empty stays; removeIfEmpty drops it.
			for (Map.Entry<String, M> outerEntry : outer.entrySet()) {
				if (outerKey != null && !outerKey.equals(outerEntry.getKey())) {
					continue;
				}
				Iterator<Map.Entry<String, List<String>>> innerEntries = outerEntry.getValue().entrySet().iterator();
				while (innerEntries.hasNext()) {
					Map.Entry<String, List<String>> innerEntry = innerEntries.next();
					if (innerKey != null && !innerKey.equals(innerEntry.getKey())) {
						continue;
					}
					if (innerEntry.getValue().removeIf(element -> element.equals(value))) {
						changed = true;
						if (innerEntry.getValue().isEmpty()) {
							innerEntries.remove();
						}
					}
				}
			}
			if (changed) {
				entry.setValue(outer);
			}
			return null;
		});
	}

	@Override
	public boolean removeIfEmpty(String outerKey) {
		return update(entry -> {
			if (!entry.exists()) {
				return false;
			}
			// The stored map is checked without copying; the outer map is copied only when the key
			// is really removed.
			M inner = entry.getValue().get(outerKey);
			if (inner == null || !inner.isEmpty()) {
				return false;
			}
			HashMap<String, M> outer = copyOuter(entry.getValue());
			outer.remove(outerKey);
			entry.setValue(outer);
			return true;
		});
	}

	@Override
	public Map<String, M> toMap() {
		return copyOuter(read());
	}
}

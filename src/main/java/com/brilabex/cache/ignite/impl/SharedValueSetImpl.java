package com.brilabex.cache.ignite.impl;

import com.brilabex.cache.SharedValueSet;

import java.util.HashSet;

import javax.cache.Cache;

/**
 * A set stored as one HashSet at a key of a cache. A missing entry is an empty set.
 */
public class SharedValueSetImpl<K, E> extends AbstractSharedValue<K, HashSet<E>> implements SharedValueSet<E, HashSet<E>> {

	public SharedValueSetImpl(Cache<K, HashSet<E>> cache, K key) {
		super(cache, key);
	}

	@Override
	public boolean add(E value) {
		return update(entry -> {
			// The stored set is copied and replaced, never changed in place. A missing entry
			// starts from an empty set.
			HashSet<E> set = entry.exists() ? new HashSet<>(entry.getValue()) : new HashSet<>();
			boolean added = set.add(value);
			// A value already present writes nothing and returns false.
			if (added) {
				entry.setValue(set);
			}
			return added;
		});
	}

	@Override
	public boolean remove(E value) {
		return update(entry -> {
			if (!entry.exists()) {
				return false;
			}
			HashSet<E> set = new HashSet<>(entry.getValue());
			boolean removed = set.remove(value);
			if (removed) {
				entry.setValue(set);
			}
			return removed;
		});
	}
}

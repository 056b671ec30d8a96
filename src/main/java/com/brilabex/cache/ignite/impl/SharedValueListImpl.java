/*
 * Keeps a list as one ArrayList value under one cache key. Reads go through read() and treat a
 * missing value as an empty list. Each change runs in an update callback, which copies the stored
 * list, changes the copy and writes it back with setValue, so the list taken from the entry is
 * never changed in place.
 */
package com.brilabex.cache.ignite.impl;

import com.brilabex.cache.SharedValueList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.cache.Cache;

/**
 * A list stored as one ArrayList at a key of a cache. A missing entry is an empty list.
 *
 * @param <K> the cache key type
 * @param <E> the element type
 */
public class SharedValueListImpl<K, E> extends AbstractSharedValue<K, ArrayList<E>> implements SharedValueList<E, ArrayList<E>> {

	public SharedValueListImpl(Cache<K, ArrayList<E>> cache, K key) {
		super(cache, key);
	}

	/**
	 * A null from read (no entry) becomes a new empty list, so contains gives false, size gives 0
	 * and get throws IndexOutOfBoundsException for any index.
	 */
	private List<E> snapshot() {
		List<E> list = read();
		return list == null ? new ArrayList<E>() : list;
	}

	@Override
	public boolean add(E value) {
		return update(entry -> {
			ArrayList<E> list = entry.exists() ? new ArrayList<>(entry.getValue()) : new ArrayList<>();
			boolean added = list.add(value);
			entry.setValue(list);
			return added;
		});
	}

	@Override
	public boolean remove(E value) {
		return update(entry -> {
			if (!entry.exists()) {
				return false;
			}
			ArrayList<E> list = new ArrayList<>(entry.getValue());
			boolean removed = list.remove(value);
			if (removed) {
				entry.setValue(list);
			}
			return removed;
		});
	}

	@Override
	public boolean contains(E value) {
		return snapshot().contains(value);
	}

	@Override
	public E get(int index) {
		return snapshot().get(index);
	}

	@Override
	public int size() {
		return snapshot().size();
	}

	@Override
	public void removeAllBut(E value) {
		update(entry -> {
			if (entry.exists()) {
				ArrayList<E> list = new ArrayList<>(entry.getValue());
				// Objects.equals keeps nulls comparable, e.g. [a, b, a] with value a leaves [a,
				// a]; a missing entry stays missing.
				list.removeIf(element -> !Objects.equals(element, value));
				entry.setValue(list);
			}
			return null;
		});
	}
}

package com.brilabex.cache.ignite.impl;

import java.io.Serializable;

import javax.cache.Cache;
import javax.cache.processor.MutableEntry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Base of the shared values: one entry of a cache, changed only through update, which runs each
 * change under the entry's lock so it is atomic on this node.
 *
 * @param <K> the cache key type
 * @param <T> the type of the value stored at the key
 */
abstract class AbstractSharedValue<K, T> {

	/**
	 * A change run on the entry under its lock.
	 */
	@FunctionalInterface
	interface EntryFunction<T, R> extends Serializable {
		R apply(MutableEntry<?, T> entry);
	}

	/** The entry as the function sees it; what it sets or removes is stored after it returns. */
	private static final class LocalEntry<K, T> implements MutableEntry<K, T> {
		private final K key;
		private T value;

		LocalEntry(K key, T value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public K getKey() {
			return key;
		}

		@Override
		public T getValue() {
			return value;
		}

		@Override
		public boolean exists() {
			// False for a null value, which the write-back turns into a removal.
			return value != null;
		}

		@Override
		public void remove() {
			value = null;
		}

		@Override
		public void setValue(T value) {
			this.value = value;
		}

		@Override
		public <U> U unwrap(Class<U> clazz) {
			throw new IllegalArgumentException("Cannot unwrap to " + clazz);
		}
	}

	/** One lock per cache entry; this node is the only one that holds the shared values. */
	private static final ConcurrentMap<String, Object> LOCKS = new ConcurrentHashMap<>();

	protected final Cache<K, T> cache;
	protected final K key;

	protected AbstractSharedValue(Cache<K, T> cache, K key) {
		this.cache = cache;
		this.key = key;
	}

	/** Runs the function atomically on this value's entry. */
	protected <R> R update(EntryFunction<T, R> function) {
		// The lock key joins cache name and entry key, so equal keys in different caches lock
		// separately.
		synchronized (LOCKS.computeIfAbsent(cache.getName() + "/" + key, name -> new Object())) {
			// The function works on a local entry, not the cache, so an exception thrown by it
			// leaves the stored value unchanged.
			LocalEntry<K, T> entry = new LocalEntry<>(key, cache.get(key));
			R result = function.apply(entry);
			// A value changed in place counts too, so the entry is always written back.
			if (entry.getValue() == null) {
				// Setting null or calling remove deletes the cache entry; a missing entry is how
				// subclasses read their defaults.
				cache.remove(key);
			} else {
				cache.put(key, entry.getValue());
			}
			return result;
		}
	}

	/** The stored value, or null if there is none. */
	protected T read() {
		// Not taken under the lock, so a read followed by an update is not atomic; changes that
		// depend on the current value belong in update.
		return cache.get(key);
	}
}

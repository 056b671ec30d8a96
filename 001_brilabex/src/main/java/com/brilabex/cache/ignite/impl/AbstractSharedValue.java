package com.brilabex.cache.ignite.impl;

import java.io.Serializable;

import javax.cache.Cache;
import javax.cache.processor.MutableEntry;

import org.apache.ignite.cache.CacheEntryProcessor;

/**
 * Base of the shared values: one entry of a cache, changed only through entry processors so
 * each change is atomic across the cluster.
 *
 * @param <K> the cache key type
 * @param <T> the type of the value stored at the key
 */
abstract class AbstractSharedValue<K, T> {

	/**
	 * A change run on the entry under its lock. Serializable, so it can run on the node that owns
	 * the entry.
	 */
	@FunctionalInterface
	interface EntryFunction<T, R> extends Serializable {
		R apply(MutableEntry<?, T> entry);
	}

	private static final class EntryFunctionProcessor<K, T, R> implements CacheEntryProcessor<K, T, R> {
		private static final long serialVersionUID = 1L;

		private final EntryFunction<T, R> function;

		EntryFunctionProcessor(EntryFunction<T, R> function) {
			this.function = function;
		}

		@Override
		public R process(MutableEntry<K, T> entry, Object... arguments) {
			return function.apply(entry);
		}
	}

	protected final Cache<K, T> cache;
	protected final K key;

	protected AbstractSharedValue(Cache<K, T> cache, K key) {
		this.cache = cache;
		this.key = key;
	}

	/** Runs the function atomically on this value's entry. */
	protected <R> R update(EntryFunction<T, R> function) {
		return cache.invoke(key, new EntryFunctionProcessor<K, T, R>(function));
	}

	/** The stored value, or null if there is none. */
	protected T read() {
		return cache.get(key);
	}
}

package com.brilabex.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import javax.cache.Cache;

/**
 * Hands out the caches and shared values that all parts of the server use. There is one
 * provider per JVM, started by {@link CacheProviderBootstrapper#init}. Shared values are kept
 * in caches named by {@link CacheKeyBuilder#getCacheKey}(owner class name, cache name), under
 * the given key.
 */
public abstract class CacheProvider {
	/**
	 * Volatile, so a provider set by one thread is seen by all others without locking.
	 */
	private static volatile CacheProvider instance;

	/**
	 * The active provider.
	 *
	 * @throws IllegalStateException if the provider was not started
	 */
	public static CacheProvider getInstance() {
		// Read once into a local, so the null check and the return see the same provider even if
		// it is replaced in between.
		CacheProvider provider = instance;
		if (provider == null) {
			throw new IllegalStateException("The cache provider has not been initialized");
		}
		return provider;
	}

	/**
	 * Package-private: only classes in this package can install or replace the provider.
	 */
	static void setInstance(CacheProvider provider) {
		instance = provider;
	}

	/**
	 * Unlike getInstance, this returns null instead of throwing when no provider has been started.
	 */
	static CacheProvider peekInstance() {
		return instance;
	}

	/**
	 * Stops the provider; its caches and shared values are gone afterwards.
	 */
	protected abstract void shutdown();

	public abstract CacheType getCacheType();

	/**
	 * The named cache, created on first use.
	 */
	public abstract <K, V> Cache<K, V> getCache(String cacheName);

	/**
	 * The named cache (the same entries as {@link #getCache}) with search by value field.
	 */
	public abstract <K, V> QueryableCache<K, V> getQueryableCache(String cacheName);

	public abstract SharedIntegerCounter getSharedIntegerCounter(Class<?> owner, String name, int initialValue, int minValue, int maxValue);

	public abstract SharedLongCounter getSharedLongCounter(Class<?> owner, String name, long initialValue, long minValue, long maxValue);

	public abstract SharedPermits getSharedPermits(Class<?> owner, String name, int initialPermits);

	public abstract <E, L extends List<E>> SharedValueList<E, L> getSharedValueList(Class<?> owner, String key, String cacheName);

	public abstract <E, S extends Set<E>> SharedValueSet<E, S> getSharedValueSet(Class<?> owner, String key, String cacheName);

	public abstract <K, V> SharedValueMap<K, V> getSharedValueMap(Class<?> owner, String key, String cacheName);

	/**
	 * Like {@link #getSharedValueMap}, but the map keeps insertion order.
	 */
	public abstract <K, V> SharedValueMap<K, V> getSharedValueLinkedMap(Class<?> owner, String key, String cacheName);

	public abstract <M extends Map<String, List<String>>> SharedValueMapOfMap<M> getSharedValueMapOfMap(Class<?> owner, String key, String cacheName);

	public abstract <E, M extends SortedMap<Long, List<E>>> SharedChangeLog<E, M> getSharedChangeLog(Class<?> owner, String key, String cacheName);

	/**
	 * Shared values of an owner class whose instances are not named yet; see
	 * {@link SharedValues#withFixedIdentity}.
	 */
	public abstract SharedValues getPreInitSharedValues(Class<?> owner);
}

/*
 * Runs one Apache Ignite server node inside this JVM and hands out caches and shared values backed
 * by it. Counters and permits live in fixed caches, keyed by the owner's class name and the
 * counter's name. Lists, sets, maps and change logs live in a cache whose name joins the owner's
 * class name and the cache name, at the key given. Each getter returns a new wrapper over the
 * cache entry, so two calls with the same owner and names see the same stored value. The node is
 * started once by start and stopped by shutdown, which drops every cache with it.
 */
package com.brilabex.cache.ignite.impl;

import com.brilabex.cache.CacheKeyBuilder;
import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.CacheType;
import com.brilabex.cache.QueryableCache;
import com.brilabex.cache.SharedChangeLog;
import com.brilabex.cache.SharedIntegerCounter;
import com.brilabex.cache.SharedLongCounter;
import com.brilabex.cache.SharedPermits;
import com.brilabex.cache.SharedValueList;
import com.brilabex.cache.SharedValueMap;
import com.brilabex.cache.SharedValueMapOfMap;
import com.brilabex.cache.SharedValueSet;
import com.brilabex.cache.SharedValues;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import javax.cache.Cache;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;

/**
 * The cache provider on an Apache Ignite server node running inside this JVM. The node binds to
 * the loopback address only, so it forms a cluster of its own. Caches are in memory and are
 * created on first use with Ignite's defaults.
 */
public class IgniteCacheProvider extends CacheProvider {
	/** The node's name; the property value cache looks the node up by it. */
	public static final String IGNITE_INSTANCE_NAME = "twx-core-server";

	/**
	 * The node binds its host, discovery and communication to this address, so it opens no ports
	 * on other interfaces.
	 */
	private static final String LOOPBACK = "127.0.0.1";

	/**
	 * Example: an int counter named "jobs" owned by com.x.Foo is stored in the cache
	 * sharedIntegerCounters under the key "com.x.Foo--jobs".
	 */
	private static final String INTEGER_COUNTERS = "sharedIntegerCounters";
	private static final String LONG_COUNTERS = "sharedLongCounters";
	private static final String PERMITS = "sharedPermits";
	private static final String VALUES = "sharedValues";
	private static final String VALUE_MAPS = "sharedValueMaps";

	/**
	 * The node this provider owns; every cache comes from it.
	 */
	private final Ignite ignite;

	private IgniteCacheProvider(Ignite ignite) {
		this.ignite = ignite;
	}

	/**
	 * Starts the Ignite node and returns the provider on it.
	 */
	public static IgniteCacheProvider start() {
		IgniteConfiguration configuration = new IgniteConfiguration();
		configuration.setIgniteInstanceName(IGNITE_INSTANCE_NAME);
		configuration.setLocalHost(LOOPBACK);
		// A frequency of 0 turns off Ignite's periodic metrics log lines.
		configuration.setMetricsLogFrequency(0);

		// A shared finder with no addresses knows only the nodes it registers itself: the node
		// forms its own single-node cluster and joins no other node on this machine.
		TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder(true);
		TcpDiscoverySpi discoverySpi = new TcpDiscoverySpi();
		discoverySpi.setLocalAddress(LOOPBACK);
		discoverySpi.setIpFinder(ipFinder);
		configuration.setDiscoverySpi(discoverySpi);

		TcpCommunicationSpi communicationSpi = new TcpCommunicationSpi();
		communicationSpi.setLocalAddress(LOOPBACK);
		configuration.setCommunicationSpi(communicationSpi);

		// CacheProviderBootstrapper.init calls this only while no provider is set, so a second
		// node with the same instance name is not started by that path.
		return new IgniteCacheProvider(Ignition.start(configuration));
	}

	@Override
	protected void shutdown() {
		// Stops the node by its name; passing true cancels jobs still running on it. The in-memory
		// caches are lost.
		Ignition.stop(ignite.name(), true);
	}

	@Override
	public CacheType getCacheType() {
		return CacheType.IGNITE;
	}

	@Override
	public <K, V> Cache<K, V> getCache(String cacheName) {
		// getOrCreateCache returns the existing cache for a name already in use, so every caller
		// with the same name shares its entries.
		return ignite.getOrCreateCache(cacheName);
	}

	@Override
	public <K, V> QueryableCache<K, V> getQueryableCache(String cacheName) {
		IgniteCache<K, V> cache = ignite.getOrCreateCache(cacheName);
		return new IgniteQueryableCache<>(cache);
	}

	/**
	 * Example: owner com.x.Foo and name "jobs" give "com.x.Foo--jobs".
	 */
	private static String ownedKey(Class<?> owner, String name) {
		return CacheKeyBuilder.getCacheKey(owner.getName(), name);
	}

	/**
	 * Example: owner com.x.Foo and cache name "c" give the cache "com.x.Foo--c"; the value's own
	 * key then picks the entry inside it.
	 */
	private <K, V> Cache<K, V> getOwnedCache(Class<?> owner, String cacheName) {
		return getCache(ownedKey(owner, cacheName));
	}

	@Override
	public SharedIntegerCounter getSharedIntegerCounter(Class<?> owner, String name, int initialValue, int minValue, int maxValue) {
		// The wrapper's constructor stores the initial value only if the key has none, so a second
		// call with a different initial value does not reset a running counter.
		return new SharedIntegerCounterImpl(getCache(INTEGER_COUNTERS), ownedKey(owner, name), initialValue, minValue, maxValue);
	}

	@Override
	public SharedLongCounter getSharedLongCounter(Class<?> owner, String name, long initialValue, long minValue, long maxValue) {
		return new SharedLongCounterImpl(getCache(LONG_COUNTERS), ownedKey(owner, name), initialValue, minValue, maxValue);
	}

	@Override
	public SharedPermits getSharedPermits(Class<?> owner, String name, int initialPermits) {
		return new SharedPermitsImpl(getCache(PERMITS), ownedKey(owner, name), initialPermits);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <E, L extends List<E>> SharedValueList<E, L> getSharedValueList(Class<?> owner, String key, String cacheName) {
		return (SharedValueList) new SharedValueListImpl<>(getOwnedCache(owner, cacheName), key);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <E, S extends Set<E>> SharedValueSet<E, S> getSharedValueSet(Class<?> owner, String key, String cacheName) {
		return (SharedValueSet) new SharedValueSetImpl<>(getOwnedCache(owner, cacheName), key);
	}

	@Override
	public <K, V> SharedValueMap<K, V> getSharedValueMap(Class<?> owner, String key, String cacheName) {
		// The only difference from getSharedValueLinkedMap is this flag; true selects the
		// insertion-ordered map.
		return new SharedValueMapImpl<>(getOwnedCache(owner, cacheName), key, false);
	}

	@Override
	public <K, V> SharedValueMap<K, V> getSharedValueLinkedMap(Class<?> owner, String key, String cacheName) {
		return new SharedValueMapImpl<>(getOwnedCache(owner, cacheName), key, true);
	}

	@Override
	public <M extends Map<String, List<String>>> SharedValueMapOfMap<M> getSharedValueMapOfMap(Class<?> owner, String key, String cacheName) {
		return new SharedValueMapOfMapImpl<>(getOwnedCache(owner, cacheName), key);
	}

	@Override
	public <E, M extends SortedMap<Long, List<E>>> SharedChangeLog<E, M> getSharedChangeLog(Class<?> owner, String key, String cacheName) {
		return new SharedChangeLogImpl<>(getOwnedCache(owner, cacheName), key);
	}

	@Override
	public SharedValues getPreInitSharedValues(Class<?> owner) {
		// Keyed by the owner's class name alone, in two fixed caches shared by all owners.
		return new SharedValuesImpl(getCache(VALUES), getCache(VALUE_MAPS), owner.getName());
	}
}

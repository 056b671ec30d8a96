package com.brilabex.cache;

import com.brilabex.cache.ignite.impl.IgniteCacheProvider;
import com.typesafe.config.Config;

/**
 * Starts and stops the JVM's {@link CacheProvider}. The server calls {@link #init} early in its
 * start, before persistence, and {@link #clear} when it shuts down.
 */
public final class CacheProviderBootstrapper {

	private CacheProviderBootstrapper() {
	}

	/**
	 * Starts the cache provider: an Apache Ignite node inside this JVM that forms a cluster of its
	 * own. Does nothing if a provider is already running.
	 *
	 * @param config the platform settings; the single-node provider reads no keys from them
	 */
	public static synchronized void init(Config config) {
		// Checked under the class lock, so two concurrent calls never start two Ignite nodes.
		if (CacheProvider.peekInstance() != null) {
			return;
		}
		CacheProvider.setInstance(IgniteCacheProvider.start());
	}

	/**
	 * Stops the running cache provider, if any.
	 */
	public static synchronized void clear() {
		CacheProvider provider = CacheProvider.peekInstance();
		if (provider != null) {
			// The instance is unset before the node stops, so it never names a provider whose node
			// is shutting down.
			CacheProvider.setInstance(null);
			provider.shutdown();
		}
	}
}

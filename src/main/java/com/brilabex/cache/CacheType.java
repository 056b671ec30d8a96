package com.brilabex.cache;

/**
 * The implementation behind the active {@link CacheProvider}.
 */
public enum CacheType {
	/** Apache Ignite, started inside the server's JVM */
	IGNITE
}

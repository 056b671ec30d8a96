package com.brilabex.cache;

/**
 * Builds the names under which shared values are kept in the cache provider.
 */
public final class CacheKeyBuilder {
	private static final String SEPARATOR = "--";

	private CacheKeyBuilder() {
	}

	/**
	 * Joins the owner (usually a class name) and the name into one key.
	 */
	public static String getCacheKey(String owner, String name) {
		// For owner "Foo" and name "bar" the key is "Foo--bar".
		return owner + SEPARATOR + name;
	}
}

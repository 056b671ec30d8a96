package com.brilabex.cache;

/**
 * Named values shared through the cache provider. A set obtained from
 * {@link CacheProvider#getPreInitSharedValues} is keyed by its owner class alone;
 * {@link #withFixedIdentity} gives the set of one named owner instance.
 */
public interface SharedValues {
	/**
	 * Names are scoped to the owner class, or to the fixed identity when one is set, so equal
	 * names of different owners do not collide.
	 */
	Object get(String name);

	void put(String name, Object value);

	/** @return the value held before, or null if the value was set */
	Object putIfAbsent(String name, Object value);

	/** Sets the value to update if it currently equals expect (both may be null). */
	boolean compareAndSet(String name, Object expect, Object update);

	Object remove(String name);

	/** The values of the owner instance with the given identity. */
	SharedValues withFixedIdentity(String identity);

	/** A shared map belonging to these values. */
	<K, V> SharedValueMap<K, V> getMap(String name);
}

package com.brilabex.cache;

import java.util.Set;

/**
 * A set kept as one value in a shared cache. Every change is applied atomically on the cached
 * set.
 *
 * @param <E> element type
 * @param <S> the set type held in the cache
 */
public interface SharedValueSet<E, S extends Set<E>> {
	/**
	 * Returns false when the value was already present, as Set.add does.
	 */
	boolean add(E value);

	boolean remove(E value);
}

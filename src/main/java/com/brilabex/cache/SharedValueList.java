package com.brilabex.cache;

import java.util.List;

/**
 * A list kept as one value in a shared cache. Every change is applied atomically on the cached
 * list.
 *
 * @param <E> element type
 * @param <L> the list type held in the cache
 */
public interface SharedValueList<E, L extends List<E>> {
	boolean add(E value);

	boolean remove(E value);

	boolean contains(E value);

	/**
	 * Reads a snapshot of the stored list; an index out of range throws as for a List.
	 */
	E get(int index);

	int size();

	/** Removes every element that does not equal the given one. */
	void removeAllBut(E value);
}

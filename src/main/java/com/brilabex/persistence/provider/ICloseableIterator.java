package com.brilabex.persistence.provider;

import java.util.Iterator;
import java.util.List;

/**
 * An iterator that must be closed after usage.
 *
 * @param <T>
 *            the types of objects to be iterated.
 */
public interface ICloseableIterator<T> extends Iterator<T>, AutoCloseable {
	
	/** Returns a collation of all elements in the iterator */
	List<T> getAll();
}

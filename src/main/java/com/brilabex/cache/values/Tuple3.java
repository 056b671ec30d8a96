package com.brilabex.cache.values;

import java.io.Serializable;
import java.util.Objects;

/**
 * Immutable value of 3 elements, usable as a cache key or value: equality and hash code are
 * taken from the elements.
 */
public class Tuple3<A, B, C> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Only the references are final. Changing an element that is in use as a cache key changes its
	 * hash, so lookups can miss it.
	 */
	public final A _1;
	public final B _2;
	public final C _3;

	public Tuple3(A _1, B _2, C _3) {
		this._1 = _1;
		this._2 = _2;
		this._3 = _3;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// A subclass instance with the same three elements compares equal. Null elements match
		// only null.
		if (!(obj instanceof Tuple3)) {
			return false;
		}
		Tuple3<?, ?, ?> other = (Tuple3<?, ?, ?>) obj;
		return Objects.equals(_1, other._1) && Objects.equals(_2, other._2) && Objects.equals(_3, other._3);
	}

	@Override
	public int hashCode() {
		// Objects.hash over the same three fields as equals, so equal tuples always hash alike.
		return Objects.hash(_1, _2, _3);
	}

	@Override
	public String toString() {
		return "(" + _1 + ", " + _2 + ", " + _3 + ")";
	}
}

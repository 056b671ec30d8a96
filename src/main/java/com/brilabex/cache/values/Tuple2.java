package com.brilabex.cache.values;

import java.io.Serializable;
import java.util.Objects;

/**
 * Immutable value of 2 elements, usable as a cache key or value: equality and hash code are
 * taken from the elements.
 */
public class Tuple2<A, B> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Only the references are final. An element changed after use as a key changes equals and
	 * hashCode.
	 */
	public final A _1;
	public final B _2;

	public Tuple2(A _1, B _2) {
		this._1 = _1;
		this._2 = _2;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Null elements are allowed and equal each other. A subclass instance with equal elements
		// also compares equal.
		if (!(obj instanceof Tuple2)) {
			return false;
		}
		Tuple2<?, ?> other = (Tuple2<?, ?>) obj;
		return Objects.equals(_1, other._1) && Objects.equals(_2, other._2);
	}

	@Override
	public int hashCode() {
		// Objects.hash keeps the hash equal whenever equals holds, as hash-keyed maps and caches
		// need.
		return Objects.hash(_1, _2);
	}

	@Override
	public String toString() {
		return "(" + _1 + ", " + _2 + ")";
	}
}

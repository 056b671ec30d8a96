package com.brilabex.cache.values;

import java.io.Serializable;
import java.util.Objects;

/**
 * Immutable value of 4 elements, usable as a cache key or value: equality and hash code are
 * taken from the elements.
 */
public class Tuple4<A, B, C, D> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Only the references are final. A mutable element changed while the tuple is a key shifts its
	 * hash, so lookups can miss it.
	 */
	public final A _1;
	public final B _2;
	public final C _3;
	public final D _4;

	public Tuple4(A _1, B _2, C _3, D _4) {
		this._1 = _1;
		this._2 = _2;
		this._3 = _3;
		this._4 = _4;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Any Tuple4, including a subclass, with equal elements compares equal. Null elements
		// match only null.
		if (!(obj instanceof Tuple4)) {
			return false;
		}
		Tuple4<?, ?, ?, ?> other = (Tuple4<?, ?, ?, ?>) obj;
		return Objects.equals(_1, other._1) && Objects.equals(_2, other._2) && Objects.equals(_3, other._3) && Objects.equals(_4, other._4);
	}

	@Override
	public int hashCode() {
		// Built from the same four fields that equals compares, so equal tuples always hash alike.
		return Objects.hash(_1, _2, _3, _4);
	}

	@Override
	public String toString() {
		// Elements print through String.valueOf, so a null element shows as "null".
		return "(" + _1 + ", " + _2 + ", " + _3 + ", " + _4 + ")";
	}
}

package com.brilabex.types.collections;

import java.util.Arrays;

/**
 * Makes a byte array usable as a map key: equality and hash code follow the content, not the
 * array instance. The array is kept by reference and must not change while it is a key.
 */
public final class ByteArrayWrapper {
	private final byte[] _data;

	public ByteArrayWrapper(byte[] data) {
		_data = data;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ByteArrayWrapper)) {
			return false;
		}
		// Arrays.equals treats two null arrays as equal and Arrays.hashCode gives 0 for null, so
		// wrapped nulls stay consistent.
		return Arrays.equals(_data, ((ByteArrayWrapper)other)._data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(_data);
	}
}

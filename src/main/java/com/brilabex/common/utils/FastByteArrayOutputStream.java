package com.brilabex.common.utils;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * An unsynchronized in-memory output stream whose buffer can be read without copying
 * ({@link #getByteArray()} with {@link #getSize()}).
 */
public final class FastByteArrayOutputStream extends OutputStream
{
	private byte[] _buffer;
	private int _size = 0;

	public FastByteArrayOutputStream()
	{
		this(256);
	}

	public FastByteArrayOutputStream(int initialCapacity)
	{
		// At least 1, so doubling in ensureCapacity always grows the array.
		_buffer = new byte[Math.max(initialCapacity, 1)];
	}

	private void ensureCapacity(int capacity)
	{
		if (capacity > _buffer.length)
			_buffer = Arrays.copyOf(_buffer, Math.max(capacity, _buffer.length << 1));
	}

	@Override
	public void write(int b)
	{
		ensureCapacity(_size + 1);
		_buffer[_size++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		if (off < 0 || len < 0 || off + len > b.length)
			throw new IndexOutOfBoundsException();
		ensureCapacity(_size + len);
		System.arraycopy(b, off, _buffer, _size, len);
		_size += len;
	}

	/**
	 * @return the internal buffer (not a copy); only its first {@link #getSize()} bytes are data.
	 */
	public byte[] getByteArray()
	{
		// Growing replaces the array, so a reference taken earlier misses later writes.
		return _buffer;
	}

	/**
	 * @return the number of bytes written.
	 */
	public int getSize()
	{
		return _size;
	}

	/**
	 * @return a copy of the bytes written.
	 */
	public byte[] toByteArray()
	{
		return Arrays.copyOf(_buffer, _size);
	}
}

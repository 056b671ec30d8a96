package com.brilabex.common.utils;

import java.io.InputStream;

/**
 * An unsynchronized input stream over a byte array, which reports how far it has been read.
 */
public final class FastByteArrayInputStream extends InputStream
{
	private final byte[] _buffer;
	private int _position = 0;

	public FastByteArrayInputStream(byte[] buffer)
	{
		// Keeps the caller's array, not a copy; later changes to it are read.
		_buffer = buffer;
	}

	@Override
	public int read()
	{
		return (_position < _buffer.length) ? (_buffer[_position++] & 0xFF) : -1;
	}

	@Override
	public int read(byte[] b, int off, int len)
	{
		if (off < 0 || len < 0 || off + len > b.length)
			throw new IndexOutOfBoundsException();
		// A request for zero bytes gives 0 even at the end, as the end check comes after.
		if (len == 0)
			return 0;
		if (_position >= _buffer.length)
			return -1;
		int count = Math.min(len, _buffer.length - _position);
		System.arraycopy(_buffer, _position, b, off, count);
		_position += count;
		return count;
	}

	@Override
	public long skip(long n)
	{
		// A negative n skips nothing; otherwise at most the remaining bytes, so the int cast
		// cannot overflow.
		long count = Math.max(0, Math.min(n, _buffer.length - _position));
		_position += (int) count;
		return count;
	}

	@Override
	public int available()
	{
		return _buffer.length - _position;
	}

	/**
	 * @return the number of bytes read so far.
	 */
	public int position()
	{
		return _position;
	}
}

package com.brilabex.communications.common.protocol;

/**
 * The data of one part of a multi-part message, without its headers.
 */
public final class Packet {

	private byte[] _data = null;

	public byte[] getData() {
		return _data;
	}

	public void setData(byte[] value) {
		// Stores the given array reference; no copy is made.
		_data = value;
	}
}

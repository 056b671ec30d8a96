/*
 * Reads and writes a six-byte multi-part sub-header of three shorts, in the order packet index,
 * count and size. The static helpers patch or read the index and count in place at absolute
 * offsets 15 and 17. Those offsets are the bytes directly after a 15-byte V1MessageHeader that
 * starts at index 0 of the buffer.
 */
package com.brilabex.sdkbackport;

import java.nio.ByteBuffer;

public class V1MultiPartHeader {
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + packetCount;
		result = prime * result + packetIndex;
		result = prime * result + packetSize;
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		if ( getClass() != obj.getClass() )
			return false;
		V1MultiPartHeader other = (V1MultiPartHeader)obj;
		if ( packetCount != other.packetCount )
			return false;
		if ( packetIndex != other.packetIndex )
			return false;
		if ( packetSize != other.packetSize )
			return false;
		return true;
	}

	/**
	 * Three 2-byte shorts, so 6.
	 */
	private static int SIZE = 6;
	
	public short packetIndex;
	public short packetCount;
	
	public short packetSize;
	
	public void read(ByteBuffer buffer) {
		packetIndex = buffer.getShort();
		packetCount = buffer.getShort();
		packetSize = buffer.getShort();
	}
	
	public void write(ByteBuffer buffer) {
		buffer.putShort(packetIndex);
		buffer.putShort(packetCount);
		buffer.putShort(packetSize);
	}
	
	/**
	 * Offset 17 is 15 header bytes plus the 2-byte index. The absolute put leaves the buffer's
	 * position unchanged, so an already serialized packet can be patched.
	 */
	public static void updateChunkCount(ByteBuffer buffer, short count) {
		buffer.putShort(17, count);
	}
	
	public static void updateChunkIndex(ByteBuffer buffer, short index) {
		buffer.putShort(15, index);
	}
	
	public String toString() {
		return "V1MultiPartHeader [packetIndex=" + packetIndex + ", packetCount=" + packetCount + ", packetSize=" + packetSize + "]";
	}
	
	public static int getSize() {
		return SIZE;
	}
	
	/**
	 * Absolute read at offset 15, so the buffer's position does not move. This assumes the message
	 * header starts at index 0.
	 */
	public static short getChunkIndex(ByteBuffer header) {
		return header.getShort(15);
	}
}

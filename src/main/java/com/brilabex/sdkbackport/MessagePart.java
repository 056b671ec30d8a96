/*
 * A received message chunk exposing its ordered buffers and a completion hook.
 */
package com.brilabex.sdkbackport;

import java.nio.ByteBuffer;

public interface MessagePart {
	void complete();

	public int getBufferCount();

	public ByteBuffer getBuffer(int index);
}

/*
 * Holds a received message part that is a single ByteBuffer, with the callback kept by
 * AbstractMessagePart. Index 0 is the only valid buffer index.
 */
package com.brilabex.sdkbackport;

import java.nio.ByteBuffer;

/**
 * A message part received in a single buffer.
 */
public class ByteBufferMessagePart extends AbstractMessagePart {

    private ByteBuffer buffer;

    public ByteBufferMessagePart(ReceiveCallback callback, ByteBuffer buffer) {
        super(callback);
        this.buffer = buffer;
    }

    @Override
    public int getBufferCount() {
        return 1;
    }

    @Override
    public ByteBuffer getBuffer(int index) {
        // Any other index throws with a message that names it, which matches the count of 1 from
        // getBufferCount.
        if (index != 0) {
            throw new IndexOutOfBoundsException("Buffer index " + index + " out of range, part has 1 buffer");
        }
        return buffer;
    }
}

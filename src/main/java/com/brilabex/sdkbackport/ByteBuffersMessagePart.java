/*
 * Holds a received message part spread over an array of ByteBuffers, which are read by index and
 * counted by the array length.
 */
package com.brilabex.sdkbackport;

import java.nio.ByteBuffer;

/**
 * A message part received as a sequence of buffers.
 */
public class ByteBuffersMessagePart extends AbstractMessagePart {

    private ByteBuffer[] buffers;

    public ByteBuffersMessagePart(ReceiveCallback callback, ByteBuffer[] buffers) {
        super(callback);
        this.buffers = buffers;
    }

    @Override
    public int getBufferCount() {
        return buffers.length;
    }

    @Override
    public ByteBuffer getBuffer(int index) {
        // An index outside 0 to length-1 throws ArrayIndexOutOfBoundsException from the array
        // access.
        return buffers[index];
    }
}

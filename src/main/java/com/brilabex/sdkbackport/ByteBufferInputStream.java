/*
 * Exposes a ByteBuffer as an InputStream by reading from the buffer's position and advancing it.
 * Anyone else holding the buffer sees it consumed as the stream is read.
 */
package com.brilabex.sdkbackport;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a ByteBuffer from its current position as a stream, advancing the buffer's position.
 */
public class ByteBufferInputStream extends InputStream {

    private ByteBuffer buffer;

    public ByteBufferInputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() {
        if (!buffer.hasRemaining()) {
            return -1;
        }
        // Masking with 0xFF maps a negative byte to 0-255, so -1 stays free for end of stream; for
        // example, byte -1 reads as 255.
        return (buffer.get() & 0xFF);
    }

    @Override
    public int read(byte[] bytes, int off, int len) {
        // A zero-length read returns 0 even at the end of the buffer, as InputStream requires.
        if (len == 0) {
            return 0;
        }
        if (!buffer.hasRemaining()) {
            return -1;
        }
        // Copies no more than what remains: with 3 bytes left and len 10, it returns 3.
        int size = Math.min(len, buffer.remaining());
        buffer.get(bytes, off, size);
        return size;
    }

    @Override
    public int available() {
        return buffer.remaining();
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}

package com.brilabex.sdkbackport;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Writes a stream into a ByteBuffer at its current position, advancing the buffer's position. A
 * write past the buffer's limit fails with an IOException.
 */
public class ByteBufferOutputStream extends OutputStream {

    private ByteBuffer buffer;

    public ByteBufferOutputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void write(int b) throws IOException {
        try {
            // put never grows the buffer. A full buffer is reported as an IOException, like any
            // other stream write failure.
            buffer.put((byte) b);
        }
        catch (BufferOverflowException e) {
            throw new IOException("Buffer is full", e);
        }
    }

    @Override
    public void write(byte[] bytes, int off, int len) throws IOException {
        try {
            // A bulk put that does not fit transfers no bytes, so the buffer position is unchanged
            // when this IOException is thrown.
            buffer.put(bytes, off, len);
        }
        catch (BufferOverflowException e) {
            throw new IOException("Buffer is full", e);
        }
    }
}

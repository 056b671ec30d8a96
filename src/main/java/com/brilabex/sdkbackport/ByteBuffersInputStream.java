package com.brilabex.sdkbackport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a sequence of ByteBuffers as one stream, advancing their positions; the array must hold at
 * least one buffer.
 */
public class ByteBuffersInputStream extends InputStream {

    private ByteBuffer[] byteBuffers;
    private ByteBuffer current;
    private int index = 0;

    public ByteBuffersInputStream(ByteBuffer[] byteBuffers) {
        this.byteBuffers = byteBuffers;
        // Get the first buffer ready to read from
        current = byteBuffers[index++];
    }

    @Override
    public int read() throws IOException {
        // If the current buffer is done, go to the next one.
        while (current.remaining() == 0) {

            // If we are at the end, there is nothing left to read.
            if (index == byteBuffers.length) {
                return -1;
            }
            // Obtain the next buffer and try reading again.
            else {
                current = byteBuffers[index++];
            }
        }

        // Return a single byte from the buffer.
        return (current.get() & 0xFF);
    }

    @Override
    public int read(byte[] buffer, int off, int len) {
        if (len == 0) {
            return 0;
        }

        int toRead = len;
        int offset = off;

        while (toRead > 0) {

            // If the current buffer is done, go to the next one.
            if (current.remaining() == 0) {

                if (index == byteBuffers.length) {
                    break;
                }
                else {
                    current = byteBuffers[index++];
                }
            }

            // Determine how much will be read into the buffer
            int size = Math.min(current.remaining(), toRead);
            current.get(buffer, offset, size);
            toRead -= size;
            offset += size;
        }
        // A partial read returns the bytes copied; -1 is returned only when none were available.
        int result = offset - off;
        if (result == 0) {
            return -1;
        }
        else {
            return result;
        }
    }

    @Override
    public int available() {
        int available = 0;
        // Sum the remaining bytes of the current buffer and all following ones
        for (int i = index; i <= byteBuffers.length; i++) {
            available += byteBuffers[i-1].remaining();
        }
        return available;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}

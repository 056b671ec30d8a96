/*
 * Presents the buffers of an ordered array of message parts as one continuous byte stream, so a
 * chunked message can be decoded by a single reader. The constructor positions on the first buffer
 * of the first part. The read methods then drain each buffer and advance to the next buffer, then
 * the next part, while available sums what remains. partIndex and bufferIndex always point one
 * past the current part and buffer.
 */
package com.brilabex.sdkbackport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Input stream used for processing a chunked (split) message, which has its data in multiple
 * buffers or ByteBuffers. This class allows the split message to be decoded by reading through
 * the ByteBuffers as if it was a single input stream.
 * 
 * 
 */
public class MessagePartsInputStream extends InputStream {
    private MessagePart[] messageParts;

    private MessagePart currentPart;
    private ByteBuffer currentBuffer;
    private int partIndex = 0;
    private int bufferIndex = 0;
    /**
     * An empty parts array fails here, since the first part and its first buffer are fetched at
     * once.
     */
    public MessagePartsInputStream(MessagePart[] messageParts) {
        this.messageParts = messageParts;
        nextMessagePart();
    }

    private void nextMessagePart() {
        bufferIndex = 0;
        currentPart = messageParts[partIndex++];
        nextBuffer();
    }

    private void nextBuffer() {
        currentBuffer = currentPart.getBuffer(bufferIndex++);
    }

    @Override
    public int read() throws IOException {
        // Loops rather than checking once so that empty buffers and parts are skipped; -1 is
        // returned only after the last buffer of the last part is drained.
        while (currentBuffer.remaining() == 0) {
            if (bufferIndex == currentPart.getBufferCount()) {
                if (partIndex == messageParts.length) {
                    return -1;
                } else {
                    nextMessagePart();
                }
            } else {
                nextBuffer();
            }
        }

        // Masks to 0..255 so that a byte such as 0xFF is returned as 255, not as -1.
        return (currentBuffer.get() & 0xFF);
    }

    @Override
    public int read(byte[] buffer, int off, int len) {
        if (len == 0) return 0;

        int toRead = len;
        int currentOffset = off;
        while (toRead > 0) {
            if (currentBuffer.remaining() == 0) {
                if (bufferIndex == currentPart.getBufferCount()) {
                    if (partIndex == messageParts.length) {
                        break;
                    } else {
                        nextMessagePart();
                    }
                } else {
                    nextBuffer();
                }
            }
            int size = Math.min(currentBuffer.remaining(), toRead);
            currentBuffer.get(buffer, currentOffset, size);
            toRead -= size;
            currentOffset += size;
        }

        int result = currentOffset - off;
        // A non-zero request that finds no bytes left signals end of stream with -1 rather than 0.
        if (result == 0) {
            return -1;
        }
        return  result;
    }

    @Override
    public int available() {
        int available = 0;
        // bufferIndex points past the current buffer, so start at the current one
        for (int i = bufferIndex - 1; i < currentPart.getBufferCount(); i++) {
            available += currentPart.getBuffer(i).remaining();
        }

        for (int i = partIndex; i < messageParts.length; i++) {
            for (int j = 0; j < messageParts[i].getBufferCount(); j++) {
                available += messageParts[i].getBuffer(j).remaining();
            }
        }

        return available;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}

package com.brilabex.sdk.impl.io;

import com.brilabex.sdk.api.protocol.ChunkingStrategy;
import com.brilabex.sdkbackport.AbstractAPIMessage;
import com.brilabex.sdkbackport.MessageTypes;
import com.brilabex.sdkbackport.StringCodingHelper;
import com.brilabex.sdkbackport.V1MultiPartHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Collects one serialized V1 message and hands it out as the buffers to send, one frame each. A
 * message that fits in one chunk is a single buffer. A larger one is split into parts: each part
 * repeats the 15-byte header with the multi-part flag set, followed by the 6-byte multi-part header
 * (index from 1, count, block size), then for an API request the entity type and name, then its
 * share of the remaining body.
 */
public class MultiPartMessageByteBuffersOutputStream extends ByteArrayOutputStream {

    private final ChunkingStrategy chunkingStrategy;

    public MultiPartMessageByteBuffersOutputStream(ChunkingStrategy chunkingStrategy) {
        super();
        this.chunkingStrategy = chunkingStrategy;
    }

    public ByteBuffer[] getByteBuffers() throws IOException {
        int maxChunkSize = chunkingStrategy.getMaxChunkSize();
        // A small message goes out as one buffer that shares this stream's array, so it must be
        // sent before the stream is written to or reset.
        if (count <= maxChunkSize) {
            return new ByteBuffer[] { ByteBuffer.wrap(buf, 0, count) };
        }

        ByteBuffer message = ByteBuffer.wrap(buf, 0, count);
        int headerSize = AbstractAPIMessage.STANDARD_HEADER_SIZE;
        int prefixSize = 0;
        if (MessageTypes.isApiRequest(buf[AbstractAPIMessage.MESSAGE_TYPE_LOCATION])) {
            prefixSize = AbstractAPIMessage.ENTITY_TYPE_SIZE
                    + StringCodingHelper.getUTF8TotalSize(message, headerSize + AbstractAPIMessage.ENTITY_TYPE_SIZE);
        }

        int dataStart = headerSize + prefixSize;
        int dataSize = count - dataStart;
        // With the 8192 default, the 15-byte header and the 6-byte multi-part header, a non-API
        // message carries 8171 data bytes per part. A 20000-byte message has 19985 data bytes and
        // needs 3 parts.
        int partDataSize = maxChunkSize - headerSize - V1MultiPartHeader.getSize() - prefixSize;
        if (partDataSize <= 0) {
            throw new IOException("Chunk size " + maxChunkSize + " leaves no room for data after the headers");
        }
        int partCount = (dataSize + partDataSize - 1) / partDataSize;
        // Index and count are stored as shorts, so more than Short.MAX_VALUE parts could not be
        // numbered.
        if (partCount > Short.MAX_VALUE) {
            throw new IOException("Message of " + count + " bytes needs " + partCount + " parts, more than allowed");
        }

        ByteBuffer[] parts = new ByteBuffer[partCount];
        int position = dataStart;
        for (int index = 0; index < partCount; index++) {
            int size = Math.min(partDataSize, count - position);
            ByteBuffer part = ByteBuffer.allocate(headerSize + V1MultiPartHeader.getSize() + prefixSize + size);
            part.put(buf, 0, headerSize);
            // An absolute put leaves the position after the copied header, and only the copy gets
            // the flag.
            part.put(AbstractAPIMessage.MULTIPART_MARKER, (byte) 1);

            V1MultiPartHeader multiPartHeader = new V1MultiPartHeader();
            multiPartHeader.packetIndex = (short) (index + 1);
            multiPartHeader.packetCount = (short) partCount;
            multiPartHeader.packetSize = (short) maxChunkSize;
            multiPartHeader.write(part);

            part.put(buf, headerSize, prefixSize);
            part.put(buf, position, size);
            part.flip();
            parts[index] = part;
            position += size;
        }
        return parts;
    }
}

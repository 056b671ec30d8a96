/*
 * Collects the chunks of one chunked message into slots by packet index and decodes the whole
 * message once every slot is filled. Each addMessagePart call checks the incoming headers against
 * the first header stored and then files the part. completeIfDone then streams all parts in index
 * order through a MessagePartsInputStream into a message built by the decoder. Whether decoding is
 * attempted or the message times out, each stored part is told it is complete.
 */
package com.brilabex.sdkbackport;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.relationships.RelationshipTypes;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Represents a partial message. It tracks the messages parts and assembles the full
 * message.
 * 
 * 
 */
public class MultiPartMessage {
    private V1MessageHeader header;
    private final long messageTimeoutMs;
    private MessagePart[] messageParts;
    private int parts = 0;
    private RelationshipTypes.BrilabexEntityTypes firstEntityType = RelationshipTypes.BrilabexEntityTypes.Unknown;
    private String firstEntityName = "";
    /**
     * Volatile because the manager's timer thread reads it while receiving threads update it; it
     * starts at construction time so that a message with no accepted parts can still expire.
     */
    private volatile long lastPartReceived = System.currentTimeMillis();

    /**
     * The slot count is fixed by the first packet's count, and later packets must report the same
     * count.
     */
    public MultiPartMessage(short packetCount, long messageTimeoutMs) {
        this.messageParts = new MessagePart[packetCount];
        this.messageTimeoutMs = messageTimeoutMs;
    }

    /**
     * Packet indices are one-based: with a count of 3, indices 1 to 3 fill slots 0 to 2, and 0 or
     * 4 is rejected. The entity checks run only for non-null values, and the receive time is
     * updated only when every check passes.
     */
    private void validateHeaders(V1MessageHeader header, V1MultiPartHeader multiPartHeader, RelationshipTypes.BrilabexEntityTypes entityType, String entityName) {
        if (multiPartHeader.packetIndex < 1) {
            throw new IllegalStateException("Multi-part message has invalid packet index " + header + ", " + multiPartHeader);
        }

        if (multiPartHeader.packetIndex > messageParts.length) {
            throw new IllegalStateException("Multi-part message has invalid packet index. Max allowed index: " + messageParts.length + ". Headers: " + header + ", " + multiPartHeader);
        }

        if (multiPartHeader.packetCount != messageParts.length) {
            throw new IllegalStateException("Multi-part message has inconsistent packet count. Current packet count: " + messageParts.length + ". Headers: " + header + ", " + multiPartHeader);
        }

        if (messageParts[multiPartHeader.packetIndex  - 1] != null) {
            throw new IllegalStateException("Multi-part message is duplicate. Current packet count: . Headers: " + header + ", " + multiPartHeader);
        }

        if (header.getEndpointId() != this.header.getEndpointId()) {
            throw new IllegalStateException("Multi-part message header is inconsistent. Current header: " + this.header + ". Incoming headers: " + header + ", " + multiPartHeader);
        }

        if (header.getSessionId() != this.header.getSessionId()) {
            throw new IllegalStateException("Multi-part message header is inconsistent. Current header: " + this.header + ". Incoming headers: " + header + ", " + multiPartHeader);
        }

        if (entityType != null) {
            if (!firstEntityType.equals(entityType)) {
                throw new IllegalStateException("Multi-part message header's entityType is inconsistent. Current entityType: " + firstEntityType.name() + ". Incoming entityType: " + entityType.name());
            }
        }

        if (entityName != null) {
            if (!firstEntityName.equals(entityName)) {
                throw new IllegalStateException("Multi-part message header's entityName is inconsistent. Current entityName: " + firstEntityName + ". Incoming entityName: " + entityName);
            }
        }

        lastPartReceived = System.currentTimeMillis();
    }

    public long getMessageTimeout() {
        return messageTimeoutMs;
    }

    public void addMessagePart(V1MessageHeader header, V1MultiPartHeader multiPartHeader, ReceiveCallback callback, ByteBuffer buffer) {
        String entityName = firstEntityName;
        RelationshipTypes.BrilabexEntityTypes entityType = firstEntityType;
        // The first part to arrive, whatever its index, becomes the reference header for later
        // checks and for decoding.
        if (this.header == null) {
            this.header = header;
        }

        // API request parts carry the entity type and name; the first received part's values are kept
        // and packet one's buffer is reset so the full message can be decoded later
        if (header.isApiRequest()) {
            if (multiPartHeader.packetIndex == 1) {
                buffer.mark();
            }
            // Parts other than packet one are left positioned after the entity type and name, so
            // only packet one's copy of them reaches the decoder.
            entityType = RelationshipTypes.BrilabexEntityTypes.fromCode(buffer.get());
            entityName = StringCodingHelper.readUTF8(buffer);

            // parts counts accepted parts only, so the first call sets the reference entity even
            // when it carries packet 2.
            if (parts == 0) {
                firstEntityType = entityType;
                firstEntityName = entityName;
            }
            if (multiPartHeader.packetIndex == 1) {
                buffer.reset();
            }
        }

        // If validation throws, the part is not stored and the count is unchanged.
        validateHeaders(header, multiPartHeader, entityType, entityName);
        messageParts[multiPartHeader.packetIndex  - 1] = new ByteBufferMessagePart(callback, buffer);
        parts += 1;
    }

    public void addMessagePart(V1MessageHeader header, V1MultiPartHeader multiPartHeader, ReceiveCallback callback, ByteBuffer[] buffers) {
        if (this.header == null) {
            this.header = header;
        }

        validateHeaders(header, multiPartHeader, firstEntityType, firstEntityName);

        messageParts[multiPartHeader.packetIndex  - 1] = new ByteBuffersMessagePart(callback, buffers);
        parts += 1;
    }

    void timedOut() {
        cleanup();
    }

    long getLastPartTimeReceived() {
        return lastPartReceived;
    }

    private void cleanup() {
        // Notify the message parts that they are complete to allow them to cleanup if necessary
        if (messageParts != null) {
            for (MessagePart part : messageParts) {
                if (part != null) {
                    part.complete();
                }
            }
        }
    }

    public V1Message completeIfDone(AbstractMessageDecoder<V1Message, V1MessageHeader> decoder) {
        V1Message message = null;
        // Done only when accepted parts equal the slot count; since duplicates are rejected, this
        // means every slot is filled. Otherwise returns null and keeps the parts.
        if (parts == messageParts.length) {
            MessagePartsInputStream mpIn = new MessagePartsInputStream(messageParts);
            try (EnhancedDataInputStream in = new EnhancedDataInputStream(mpIn)) {
                // Clears the multi-part flag on the stored header before the decoder builds the
                // message from it.
                header.setIsMultiPart((byte) 0);
                message = decoder.initializeMessage(header);
                message.read(in);
            } catch (IOException ioe) {
                throw new RuntimeException("Failure while decoding message: " + ioe.getMessage(), ioe);
            } finally {
                // Runs whether decoding succeeds or throws, so every part is told it is complete
                // after a decode attempt.
                cleanup();
            }
        }
        return message;
    }

    public String getLogString() {
        return header.toString();
    }
}

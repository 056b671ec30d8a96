package com.brilabex.sdkbackport;

import com.brilabex.common.utils.EnhancedDataInputStream;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared decode flow: read the header, delegate multi-part bodies to handleChunked, otherwise
 * build the message and read its body.
 */
public abstract class AbstractMessageDecoder<M extends StreamSerializableMessage, H extends MessageHeader> implements MessageDecoder<M> {

    public static final Logger LOG = LoggerFactory.getLogger(AbstractMessageDecoder.class);

    @Override
    public M decode(ByteBuffer byteBuffer, long chunkedMessageTimeoutMs, ReceiveCallback callback) {
        M message = null;
        H header = null;
        // Stays true unless the message is chunked; chunked handling takes over completion
        // notification.
        boolean receiveComplete = true;

        try {
            // Load header information that all messages share.
            header = loadHeader(byteBuffer);

            // Determine if we need to handle this message as multi part
            // or not.
            if (header.isMultiPart()) {

                // Indicate that the receive is not complete yet as there are
                // more chunks to be received.
                receiveComplete = false;

                // Hand the buffer over to the chunked message handler and
                // return its result once it is done.
                return handleChunked(header, byteBuffer, callback, chunkedMessageTimeoutMs);
            }

            // Otherwise, construct a new message implementation instance
            // and decode the body.
            message = initializeMessage(header);
            EnhancedDataInputStream in = new EnhancedDataInputStream(new ByteBufferInputStream(byteBuffer));
            try {
                message.read(in);
            }
            catch (final RuntimeException | Error e) {
                throw e;
            }
            catch (final Exception e) {
                throw new RuntimeException("Failed to decode message: " + e.getMessage(), e);
            }
            finally {
                IOUtil.closeQuietly(in);
            }

        } finally {
            // Runs even when header or body decoding throws, so the callback fires once for every
            // non-chunked attempt.
            if (receiveComplete) {
                if (callback != null) {
                    callback.receiveComplete();
                }
            }
        }
        return message;
    }

    @Override
    public M decode(ByteBuffer[] byteBuffers, long chunkedMessageTimeoutMs, ReceiveCallback callback) {
        M message = null;
        H header = null;
        boolean receiveComplete = true;

        try {
            // Load header information that all messages share.
            header = loadHeader(byteBuffers[0]);

            // Determine if we need to handle this message as multi part
            // or not.
            if (header.isMultiPart()) {

                // Indicate that the receive is not complete yet as there are
                // more chunks to be received.
                receiveComplete = false;

                // Hand the buffers over to the chunked message handler and
                // return its result once it is done.
                return handleChunked(header, byteBuffers, callback, chunkedMessageTimeoutMs);
            }

            // Otherwise, construct a new message implementation instance
            // and decode the body.
            message = initializeMessage(header);
            // The body stream spans all buffers and begins at each buffer's current position.
            EnhancedDataInputStream in = new EnhancedDataInputStream(new ByteBuffersInputStream(byteBuffers));
            try {
                message.read(in);
            }
            catch (final RuntimeException | Error e) {
                throw e;
            }
            catch (final Exception e) {
                throw new RuntimeException("Failed to decode message: " + e.getMessage(), e);
            }
            finally {
                IOUtil.closeQuietly(in);
            }

        } finally {
            if (receiveComplete) {
                if (callback != null) {
                    callback.receiveComplete();
                }
            }
        }
        return message;
    }

    protected abstract H loadHeader(ByteBuffer buffer);

    public abstract M initializeMessage(H header);

    protected abstract M handleChunked(H header, ByteBuffer buffer, ReceiveCallback callback, long timeoutMs);

    protected abstract M handleChunked(H header, ByteBuffer[] buffers, ReceiveCallback callback, long timeoutMs);

}

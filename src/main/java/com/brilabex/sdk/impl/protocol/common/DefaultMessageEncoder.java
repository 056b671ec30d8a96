package com.brilabex.sdk.impl.protocol.common;

import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.sdk.api.transport.SerializationException;
import com.brilabex.sdkbackport.StreamSerializable;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a message, header first, in its binary form to a stream.
 */
public final class DefaultMessageEncoder {

    public static final DefaultMessageEncoder INSTANCE = new DefaultMessageEncoder();

    private DefaultMessageEncoder() {
    }

    /**
     * The stream is flushed but left open for the caller.
     */
    public void encode(StreamSerializable message, OutputStream out) throws SerializationException {
        try {
            // The wrapper is flushed but not closed, so the caller's stream stays open.
            EnhancedDataOutputStream dataOut = new EnhancedDataOutputStream(out);
            message.write(dataOut);
            dataOut.flush();
        }
        catch (IOException e) {
            // Only IOException is wrapped. Runtime exceptions from write() pass through unchanged.
            throw new SerializationException("Failed to serialize message: " + e.getMessage(), e);
        }
    }
}

/*
 * Turns either one received buffer or an array of buffers into a message, given a chunked-message
 * timeout in milliseconds and a receive callback.
 */
package com.brilabex.sdkbackport;

import java.nio.ByteBuffer;

public interface MessageDecoder<M> {

    M decode(ByteBuffer byteBuffer, long chunkedMessageTimeoutMs, ReceiveCallback callback);

    M decode(ByteBuffer[] byteBuffers, long chunkedMessageTimeoutMs, ReceiveCallback callback);

}

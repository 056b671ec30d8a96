/*
 * Decodes version 1 messages: loads the header from a buffer, picks a message class by header
 * type, and hands chunked messages with their multi-part header to a MultiPartMessageManager. The
 * manager returns null until all chunks arrive, then the full message.
 */
package com.brilabex.sdkbackport;

import com.brilabex.sdk.impl.protocol.v1.V1AuthMessage;
import com.brilabex.sdk.impl.protocol.v1.V1BindMessage;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V1MessageDecoder extends AbstractMessageDecoder<V1Message, V1MessageHeader> {

    public static final Logger LOG = LoggerFactory.getLogger(V1MessageDecoder.class);
    public static final V1MessageDecoder INSTANCE = new V1MessageDecoder();

    /**
     * Held per decoder instance, so every chunk of one message must pass through the same decoder,
     * such as INSTANCE.
     */
    private MultiPartMessageManager multiPartMessageManager = new MultiPartMessageManager();

	@Override
	protected V1MessageHeader loadHeader(ByteBuffer buffer) {
        V1MessageHeader header = new V1MessageHeader();
        header.read(buffer);
		return header;
	}

	@Override
	public V1Message initializeMessage(V1MessageHeader header) {
		V1Message message = null;
        // Order matters: auth, bind and API types are matched before the response check, which
        // accepts any type outside the request range.
        if (header.isAuth() || header.isClearAuth()) {
            message = new V1AuthMessage(header);
        } else if (header.isBind() || header.isUnbind()) {
            message = new V1BindMessage(header);
        } else if (header.isApiRequest()) {
            message = new V1ApiMessage(header);
        } else if (header.isResponse()) {
            message = new V1ResponseMessage(header);
        } else {
            throw new IllegalArgumentException("Unknown/unhandled message type: " + header.getMessageType() + " from header: " + header);
        }
		
		return message;
	}

	@Override
	protected V1Message handleChunked(V1MessageHeader header, ByteBuffer buffer, ReceiveCallback callback, long chunkedMessageTimeoutMs) {
        V1MultiPartHeader multiPartHeader = new V1MultiPartHeader();
        // Reading the multi-part header advances the buffer, so the stored part starts at its
        // payload.
        multiPartHeader.read(buffer);

        return multiPartMessageManager.addMessage(header, multiPartHeader, callback, buffer, this, chunkedMessageTimeoutMs);
	}

	@Override
	protected V1Message handleChunked(V1MessageHeader header, ByteBuffer[] buffers, ReceiveCallback callback, long chunkedMessageTimeoutMs) {
        V1MultiPartHeader multiPartHeader = new V1MultiPartHeader();
        // The multi-part header is read from the first buffer alone, advancing that buffer past
        // it.
        multiPartHeader.read(buffers[0]);
        
        return multiPartMessageManager.addMessage(header, multiPartHeader, callback, buffers, this, chunkedMessageTimeoutMs);
	}

}

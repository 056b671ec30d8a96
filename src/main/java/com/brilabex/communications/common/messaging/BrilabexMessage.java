package com.brilabex.communications.common.messaging;

import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.contexts.MessageContext;

/**
 * A message of the binary protocol. A received message keeps the bytes it was read from, which for
 * a part of a multi-part message are the only complete form of its data; a message built to be
 * sent is serialized from its context.
 */
public abstract class BrilabexMessage {

	private byte[] _content = null;
	private boolean _multipart = false;
	private short _packetIndex = 0;
	private short _packetCount = 0;
	private short _blockSize = 0;
	/**
	 * A short holds header sizes up to 32767 bytes; the factory casts the stream position into it.
	 */
	private short _headerSize = 0;

	/**
	 * The header (and for requests the body) of this message.
	 */
	public abstract MessageContext getContext();

	/**
	 * The binary form of this message: the received bytes, or the serialized context.
	 */
	public byte[] getContent() throws Exception {
		// Once set, the received bytes take priority over the context, so later context changes do
		// not show in getContent.
		if (_content != null) {
			return _content;
		}
		return getContext().toBinary();
	}

	void setContent(byte[] value) {
		_content = value;
	}

	public int getMessageSize() throws Exception {
		// Without stored content, this serializes the context again on every call.
		return getContent().length;
	}

	/**
	 * Sends this message as one binary message on the connection.
	 */
	public void writeContent(IConnection connection) throws Exception {
		connection.sendBinaryMessage(getContent());
	}

	public boolean isMultipart() {
		return _multipart;
	}

	/**
	 * Index of this part, from 1; 0 for a single-part message.
	 */
	public short getPacketIndex() {
		return _packetIndex;
	}

	public short getPacketCount() {
		return _packetCount;
	}

	public short getBlockSize() {
		return _blockSize;
	}

	/**
	 * Bytes in front of the data of this message part: the fixed header, the multi-part header,
	 * and for API requests the entity type and name.
	 */
	public short getHeaderSize() {
		return _headerSize;
	}

	/**
	 * Package-private, so only classes in this package, such as the factory, set the packet info
	 * and content.
	 */
	void setPacketInfo(boolean multipart, short packetIndex, short packetCount, short blockSize, short headerSize) {
		_multipart = multipart;
		_packetIndex = packetIndex;
		_packetCount = packetCount;
		_blockSize = blockSize;
		_headerSize = headerSize;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder(getClass().getSimpleName());
		buffer.append(" [");
		buffer.append("requestId = ").append(getContext().getRequestId());
		buffer.append(", endpointId = ").append(getContext().getEndpointId());
		buffer.append(", sessionId = ").append(getContext().getSessionId());
		if (isMultipart()) {
			buffer.append(", packet = ").append(getPacketIndex()).append("/").append(getPacketCount());
		}
		buffer.append(", context = ").append(getContext());
		buffer.append("]");
		return buffer.toString();
	}
}

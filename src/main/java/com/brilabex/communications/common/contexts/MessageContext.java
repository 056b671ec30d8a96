package com.brilabex.communications.common.contexts;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.communications.common.connections.IConnection;

import java.io.IOException;

/**
 * The header of a binary protocol message, shared by requests and responses: version 1, the
 * message type (a request method or a response status code), the request, endpoint and session
 * ids, and the multi-part flag; subclasses add the body.
 */
public abstract class MessageContext {

	private static final int INITIAL_BUFFER_SIZE = 1024;

	private byte _type = 0;
	private int _requestId = 0;
	/**
	 * -1 means no endpoint and no session.
	 */
	private int _endpointId = -1;
	private int _sessionId = -1;

	public byte getType() {
		return _type;
	}

	public void setType(byte value) {
		_type = value;
	}

	public int getRequestId() {
		return _requestId;
	}

	public void setRequestId(int value) {
		_requestId = value;
	}

	public int getEndpointId() {
		return _endpointId;
	}

	public void setEndpointId(int value) {
		_endpointId = value;
	}

	public int getSessionId() {
		return _sessionId;
	}

	public void setSessionId(int value) {
		_sessionId = value;
	}

	/**
	 * Endpoint id in the high 32 bits and request id in the low 32 bits, so request ids of
	 * different endpoints do not collide.
	 */
	public long getCompoundId() {
		// The mask stops a negative request id from sign-extending into the endpoint bits.
		// Endpoint 2 and request 5 give 0x0000000200000005, but request -1 without the mask would
		// set all 64 bits.
		return (((long) _endpointId) << 32) | (_requestId & 0xFFFFFFFFL);
	}

	/**
	 * Initializes this context from a whole single-part message, header included.
	 */
	public abstract void initializeFromBinary(byte[] message) throws Exception;

	/**
	 * Writes this context as a whole single-part message, header included.
	 */
	public abstract void writeBinary(EnhancedDataOutputStream dos) throws Exception;

	/**
	 * Writes the 15-byte single-part header.
	 */
	protected void writeHeader(EnhancedDataOutputStream dos) throws IOException {
		// This is the version byte, and readHeader rejects anything but 1.
		dos.writeByte(1);
		dos.writeByte(getType());
		dos.writeInt(getRequestId());
		dos.writeInt(getEndpointId());
		dos.writeInt(getSessionId());
		// The multi-part flag is 0 because readHeader rejects any other value. The layout is
		// 1+1+4+4+4+1 = 15 bytes.
		dos.writeByte(0);
	}

	/**
	 * Reads the 15-byte header into this context and returns the stream positioned at the body.
	 * Only version 1 and single-part messages are accepted.
	 */
	protected EnhancedDataInputStream readHeader(byte[] message) throws Exception {
		EnhancedDataInputStream dis = new EnhancedDataInputStream(new FastByteArrayInputStream(message));
		byte version = dis.readByte();
		if (version != 1) {
			// The stream is closed before throwing, since the caller never receives it when the
			// header is rejected.
			dis.close();
			throw new InvalidRequestException("Invalid Protocol Version [" + version + "]",
					RESTAPIConstants.StatusCode.STATUS_INVALID_PROTOCOL_VERSION);
		}
		setType(dis.readByte());
		setRequestId(dis.readInt());
		setEndpointId(dis.readInt());
		setSessionId(dis.readInt());
		if (dis.readByte() != 0) {
			dis.close();
			throw new Exception("Context Cannot Accept Multipart Messages");
		}
		// The caller owns the returned stream and must close it.
		return dis;
	}

	/**
	 * The whole message as bytes.
	 */
	public byte[] toBinary() throws Exception {
		FastByteArrayOutputStream bos = new FastByteArrayOutputStream(INITIAL_BUFFER_SIZE);
		EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);
		writeBinary(dos);
		// This flush ensures no bytes held by the data stream are missing from the returned array.
		dos.flush();
		return bos.toByteArray();
	}

	/**
	 * Sends this context as one binary message on the connection.
	 */
	public void write(IConnection connection) throws Exception {
		FastByteArrayOutputStream bos = new FastByteArrayOutputStream(INITIAL_BUFFER_SIZE);
		EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);
		writeBinary(dos);
		dos.flush();
		connection.sendBinaryMessage(bos);
	}
}

/*
 * Holds the 15-byte version-1 message header and moves it to and from a ByteBuffer or an
 * EnhancedDataOutputStream. Both directions use one field order: version, message type, request
 * id, endpoint id, session id, multi-part byte. read checks the version byte before filling any
 * field, so the two write methods and read must keep that order in step. clone, equals and
 * hashCode all cover the same five fields, so a clone equals its source.
 */
package com.brilabex.sdkbackport;

import com.brilabex.common.utils.EnhancedDataOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

public class V1MessageHeader extends AbstractMessageHeader implements Cloneable {
	
	/**
	 * Written first by both write methods; read throws IllegalArgumentException for any other
	 * value.
	 */
	private static final byte VERSION = 1;
	
	/**
	 * 14 is 1 version byte plus 1 type byte plus three 4-byte ints, which is the position where
	 * isMultiPart is written.
	 */
	private static final int FLAGS_OFFSET = 14;
	
	byte messageType;
	
	int requestId;
	int endpointId;
	int sessionId;
	
	/**
	 * Kept as a raw byte: isMultiPart() treats any nonzero value as true, while getIsMultiPart
	 * returns the stored value unchanged.
	 */
	byte isMultiPart;
	
	public byte getVersion() {
		return VERSION;
	}
	
	public byte getMessageType() {
		return messageType;
	}
	
	public int getRequestId() {
		return requestId;
	}
	
	public int getEndpointId() {
		return endpointId;
	}
	
	public int getSessionId() {
		return sessionId;
	}
	
	public boolean isMultiPart() {
		return isMultiPart != 0;
	}
	
	public byte getIsMultiPart() {
		return isMultiPart;
	}
	
	/**
	 * The id that pairs a request with its response; a response keeps the request id of its
	 * request.
	 */
	public int getMessageCorrelationId() {
		return requestId;
	}
	
	/**
	 * Tests a bit of the flags byte (offset 14, the multi-part marker) of a header that starts at
	 * index 0 of the buffer, without moving the buffer's position. Flag 1 marks a multi-part
	 * message.
	 */
	public static boolean isFlagSet(ByteBuffer buffer, byte flag) {
		return (buffer.get(FLAGS_OFFSET) & flag) == flag;
	}
	
	public void setMessageType(byte messageType) {
		this.messageType = messageType;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public void setEndpointId(int endpointId) {
		this.endpointId = endpointId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public void setIsMultiPart(byte isMultiPart) {
		this.isMultiPart = isMultiPart;
	}

	@Override
	public void write(ByteBuffer buffer) {
		// The relative puts advance the buffer's position by 15 bytes (1+1+4+4+4+1). With fewer
		// than 15 bytes remaining, ByteBuffer throws BufferOverflowException partway through.
		buffer.put(VERSION);
		buffer.put(messageType);
		buffer.putInt(requestId);
		buffer.putInt(endpointId);
		buffer.putInt(sessionId);
		buffer.put(isMultiPart);
	}
	
	@Override
	public void write(EnhancedDataOutputStream out) throws IOException {
		out.writeByte(VERSION);
		out.writeByte(messageType);
		out.writeInt(requestId);
		out.writeInt(endpointId);
		out.writeInt(sessionId);
		out.writeByte(isMultiPart);
	}
	
	@Override
	public void read(ByteBuffer buffer) {
		// The version byte is consumed before the check. On a mismatch the position has moved by
		// one byte and every field keeps its previous value.
		byte version = buffer.get();
		if ( version != VERSION ) {
			throw new IllegalArgumentException("Unsupported version: " + version);
		}
		
		messageType = buffer.get();
		requestId = buffer.getInt();
		endpointId = buffer.getInt();
		sessionId = buffer.getInt();
		isMultiPart = buffer.get();
	}

	@Override
    public V1MessageHeader clone() {
	    
		// Copies each field into a new header so that later setter calls on either object leave
		// the other unchanged. V1ResponseMessage relies on this when it overwrites the message
		// type of a request's header.
		V1MessageHeader header = new V1MessageHeader();
		header.messageType = messageType;
		header.requestId = requestId;
		header.endpointId = endpointId;
		header.sessionId = sessionId;
		header.isMultiPart = isMultiPart;
		
		return header;
    }

	@Override
	public int hashCode() {
		// Hashes exactly the five fields that equals compares, so equal headers always hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + endpointId;
		result = prime * result + isMultiPart;
		result = prime * result + messageType;
		result = prime * result + requestId;
		result = prime * result + sessionId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		// The exact class comparison means an instance of a subclass is never equal to a
		// V1MessageHeader.
		if ( getClass() != obj.getClass() )
			return false;
		V1MessageHeader other = (V1MessageHeader)obj;
		if ( endpointId != other.endpointId )
			return false;
		if ( isMultiPart != other.isMultiPart )
			return false;
		if ( messageType != other.messageType )
			return false;
		if ( requestId != other.requestId )
			return false;
		if ( sessionId != other.sessionId )
			return false;
		return true;
	}

	@Override
    public String toString() {
	    return "V1MessageHeader [messageType=" + messageType + ", requestId=" + requestId + ", endpointId=" + endpointId + ", sessionId=" + sessionId + ", isMultiPart="
	            + isMultiPart + "]";
    }
}

/*
 * Wraps a V1MessageHeader alongside the result message and InfoTable kept by
 * AbstractResponseMessage. Constructors that take a request clone that request's header, which
 * keeps its request, endpoint and session ids for the response, then overwrite the message type
 * with the status's binary code. Request-based constructors without a status use STATUS_SUCCESS.
 * setResultCode later writes into the same header field. equals and hashCode look only at the
 * header.
 */
package com.brilabex.sdkbackport;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.types.InfoTable;

public class V1ResponseMessage extends AbstractResponseMessage implements V1Message {
	/**
	 * The header's messageType also carries the result code. Constructors that receive a header
	 * store that object itself rather than a copy.
	 */
	private V1MessageHeader header;
	
	public V1ResponseMessage(V1MessageHeader header) {
	    super();
	    
	    this.header = header;
	}
	
	public V1ResponseMessage(V1MessageHeader header, String resultMessage, InfoTable result) {
	    super(resultMessage, result);
	    
	    this.header = header;
    }
	
	public V1ResponseMessage(V1MessageHeader header, String resultMessage) {
	    super(resultMessage);
	    
	    this.header = header;
    }
	
	public V1ResponseMessage(V1Message request, RESTAPIConstants.StatusCode status, String resultMessage) {
		// The clone is made before setMessageType, so the request's own header keeps its message
		// type.
		this(request.getMessageHeader().clone(), resultMessage);
		
		header.setMessageType(status.binaryCode());
	}
	
	public V1ResponseMessage(V1Message request, RESTAPIConstants.StatusCode status, String resultMessage, InfoTable result) {
		this(request.getMessageHeader().clone(), resultMessage, result);
		
		header.setMessageType(status.binaryCode());
	}
	
	public V1ResponseMessage(V1Message request, String resultMessage) {
		this(request, RESTAPIConstants.StatusCode.STATUS_SUCCESS, resultMessage);
	}
	
	public V1ResponseMessage(V1Message request, String resultMessage, InfoTable result) {
		this(request, RESTAPIConstants.StatusCode.STATUS_SUCCESS, resultMessage, result);
	}
	
	public V1ResponseMessage(V1Message request, InfoTable result) {
		// No result message is given; null is passed through as the message.
		this(request, RESTAPIConstants.StatusCode.STATUS_SUCCESS, null, result);
	}

	public V1MessageHeader getMessageHeader() {
		return header;
	}

	@Override
    public void setResultCode(RESTAPIConstants.StatusCode statusCode) {
	    // Writes the field directly, so a response built with a null header throws
	    // NullPointerException here.
	    this.header.messageType = statusCode.binaryCode();
    }
	
	/////////////////////////////////////////////////////////////////////////////
	//
	// Standard overrides
	//
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the header counts: two responses with equal headers are equal even when their
		// result messages or tables differ.
		result = prime * result + (( header == null ) ? 0 : header.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		if ( getClass() != obj.getClass() )
			return false;
		V1ResponseMessage other = (V1ResponseMessage)obj;
		if ( header == null ) {
			if ( other.header != null )
				return false;
		}
		else if ( !header.equals(other.header) )
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "V1ResponseMessage [header=" + header + ", resultCode=" + getResultCode() + ", resultMessage=" + getResultMessage() + ", result=" + getResult() + "]";
	}
}

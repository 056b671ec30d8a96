package com.brilabex.sdkbackport;

import com.brilabex.common.utils.EnhancedDataOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 
 * The message header interface.
 * 
 *
 */
public interface MessageHeader {
	
	/**
	 * 
	 * Gets the version of the header
	 * 
	 */
	public byte getVersion();
	/**
	 * 
	 * Gets the type of the message
	 * 
	 */
	public byte getMessageType();
	/**
	 * 
	 * Gets the request ID of the message
	 * 
	 */
	public int getRequestId();
	/**
	 * 
	 * Gets the session ID of the message
	 * 
	 */
	public int getSessionId();
	/**
	 * 
	 * Gets whether or not the message is multi-part/chunked.
	 * 
	 */
	public boolean isMultiPart();
	/**
	 * 
	 * Writes the message header to a buffer
	 * 
	 */
	public void write(ByteBuffer buffer);
	/**
	 * 
	 * Writes the message header to a stream
	 * 
	 */
	public void write(EnhancedDataOutputStream out) throws IOException;
	/**
	 * 
	 * Reads the message header from a buffer
	 * 
	 */
	public void read(ByteBuffer buffer);

	
	/**
	 * 
	 * Attempts to read a message header from a buffer, but if it is unable to, it will reset the buffer's
	 * position back to the set position.
	 * 
	 */
	public void readAndReset(ByteBuffer buffer);
	
	/**
	 * Returns if this header corresponds to an authentication request
	 */
	public boolean isAuth();
	
	/**
	 * Returns if this header corresponds to a clear authentication request
	 */
	public boolean isClearAuth();
	
	/**
	 * Returns if this header corresponds to a request to bind a remote object
	 */
	public boolean isBind();
	
	/**
	 * Returns if this header corresponds to a request to unbind a remote object
	 */
	public boolean isUnbind();

	/**
	 * Returns whether this header corresponds to an API request
	 */
	public boolean isRequest();

	/**
	 * Returns whether this header corresponds to an API response
	 */
	public boolean isResponse();

	/**
	 * Returns whether this header corresponds to an API message
	 */
	public boolean isApiRequest();

	/**
	 * Returns whether this header corresponds to an API get message
	 */
	public boolean isGetRequest();
	
	/**
	 * Returns whether this header corresponds to an API put message
	 */
	public boolean isPutRequest();
	
	/**
	 * Returns whether this header corresponds to an API post message
	 */
	public boolean isPostRequest();

	/**
	 * Returns whether this header corresponds to an API delete message
	 */
	public boolean isDeleteRequest();

}

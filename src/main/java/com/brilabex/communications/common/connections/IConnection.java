package com.brilabex.communications.common.connections;

import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;

/**
 * One connection (for example a websocket) over which a communication endpoint sends and
 * receives binary messages.
 */
public interface IConnection {

	String getId();

	void setId(String value);

	/**
	 * Sets the endpoint this connection belongs to; messages received on it are passed to that
	 * endpoint.
	 */
	void setCommunicationEndpoint(CommunicationEndpoint endpoint);

	boolean isConnected();

	void close() throws Exception;

	/**
	 * Ping, close and every send declare Exception, so callers must handle a failure on any of
	 * them.
	 */
	void ping() throws Exception;

	void sendTextMessage(String message) throws Exception;

	void sendBinaryMessage(byte[] message) throws Exception;

	/**
	 * Sends the bytes written to the stream so far.
	 */
	void sendBinaryMessage(FastByteArrayOutputStream stream) throws Exception;
}

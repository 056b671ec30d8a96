package com.brilabex.communications.client.connection;

import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.messaging.BrilabexMessage;

/**
 * A client connection to a server; the transport reports received messages and the closing of
 * the connection through it.
 */
public interface IClientConnection extends IConnection {

	/**
	 * Declares no checked exception, so an implementation handles its own errors when delivering
	 * the message.
	 */
	void messageReceived(BrilabexMessage message);

	/**
	 * The transport closed the connection.
	 */
	void closeReceived();
}

package com.brilabex.communications.client.connection;

import java.net.URI;

/**
 * Opens client connections to a server.
 */
public interface IClientConnectionFactory {

	/**
	 * Opens a connection and waits until it is ready to send.
	 *
	 * @param id the id of the new connection
	 * @param uri the server websocket address (ws:// or wss://)
	 * @param idlePingRate seconds without traffic after which the connection is pinged
	 * @param ignoreSSLErrors accept any server certificate
	 */
	IClientConnection createConnection(String id, URI uri, int idlePingRate, boolean ignoreSSLErrors) throws Exception;

	/**
	 * Releases the resources shared by the connections of this factory.
	 */
	void close();
}

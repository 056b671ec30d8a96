package com.brilabex.communications.server.connection.jsr356;

import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.sdk.server.BinaryEndpoint;

/**
 * Interface for server connection
 */
public interface IServerConnection extends IConnection, BinaryEndpoint {
}

package com.brilabex.communications.server.endpoints;

import com.brilabex.communications.common.endpoints.IEndpointContainer;
import com.brilabex.communications.server.connection.jsr356.IServerConnection;
import com.brilabex.communications.server.security.NotAuthorizedException;
import com.brilabex.sdk.impl.protocol.v1.V1AuthMessage;

/**
 * The layer in which we place methods such that endpoints and connections have access to one another.
 */
public interface IServerEndpointContainer extends IEndpointContainer {
    /**
     * Registers a {@link IServerConnection} with this container.
     *
     * @param connection      ServerConnection
     * @param authMessage     AuthMessage
     * @param claimsValidator ClaimsValidator
     * @throws NotAuthorizedException         if security fails
     */
    void registerServerConnection(IServerConnection connection, V1AuthMessage authMessage, ClaimsValidator claimsValidator) throws NotAuthorizedException;
}

/*
 * Serves WebSocket sessions at path /TWS in the same way as the /WS endpoint, but its validator
 * accepts only the nonce-key claim and it keeps its own static settings, which are configured
 * separately.
 */
package com.brilabex.communications.server.connection.jsr356;

import com.brilabex.communications.server.endpoints.ClaimsValidator;
import com.brilabex.logging.LogUtilities;

import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for server connection over temporary WebSocket
 */
@ServerEndpoint(value = "/TWS")
public final class TempWebSocketConnection extends AbstractServerConnection {
    private static final Logger LOGGER = LoggerFactory.getLogger(TempWebSocketConnection.class);
    private static final Logger COMMUNICATION_LOGGER = LogUtilities.getInstance().getCommunicationLogger(TempWebSocketConnection.class);
    private static final ClaimsValidator CLAIMS_VALIDATOR = new ClaimsValidator().nonceKeySupported();

    /**
     * Separate from the /WS settings; volatile so a value set by initializeServerConnection is
     * visible to constructors on other threads.
     */
    private volatile static ServerConnectionSettings serverConnectionSettings = new ServerConnectionSettings();

    public static final void initializeServerConnection(ServerConnectionSettings serverConnectionSettings) {
        TempWebSocketConnection.serverConnectionSettings = serverConnectionSettings;
    }

    /**
     * Captures whatever settings object is current at construction; later
     * initializeServerConnection calls do not reach existing instances.
     */
    public TempWebSocketConnection() {
        super(LOGGER, COMMUNICATION_LOGGER, serverConnectionSettings, CLAIMS_VALIDATOR);
    }
}

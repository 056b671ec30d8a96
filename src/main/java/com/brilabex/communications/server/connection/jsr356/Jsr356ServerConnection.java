/*
 * Serves WebSocket sessions at path /WS by handing AbstractServerConnection the shared loggers,
 * the settings held in a static field and a validator that accepts every claim kind.
 */
package com.brilabex.communications.server.connection.jsr356;

import com.brilabex.communications.server.endpoints.ClaimsValidator;
import com.brilabex.logging.LogUtilities;

import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for server connection
 */
@ServerEndpoint(value = "/WS")
public final class Jsr356ServerConnection extends AbstractServerConnection {
    private static final Logger LOGGER = LoggerFactory.getLogger(Jsr356ServerConnection.class);
    private static final Logger COMMUNICATION_LOGGER = LogUtilities.getInstance().getCommunicationLogger(Jsr356ServerConnection.class);
    private static final ClaimsValidator CLAIMS_VALIDATOR = new ClaimsValidator().allSupported();

    /**
     * Volatile so that a settings object published by initializeServerConnection is seen by
     * constructors running on other threads; the defaults apply until then.
     */
    private volatile static ServerConnectionSettings serverConnectionSettings = new ServerConnectionSettings();

    public static final void initializeServerConnection(ServerConnectionSettings serverConnectionSettings) {
        Jsr356ServerConnection.serverConnectionSettings = serverConnectionSettings;
    }

    /**
     * Reads the static settings at construction, so connections created before
     * initializeServerConnection keep the default object.
     */
    public Jsr356ServerConnection() {
        super(LOGGER, COMMUNICATION_LOGGER, serverConnectionSettings, CLAIMS_VALIDATOR);
    }
}

package com.brilabex.communications.server.connection.jsr356;

import com.brilabex.communications.server.endpoints.IServerEndpointContainer;

/**
 * Configuration object for server connection
 */
public class ServerConnectionSettings {
    /**
     * Stays null until a setter is called; nothing in this class checks it.
     */
    private IServerEndpointContainer serverEndpointContainer;
    /**
     * These defaults apply to any setting whose setter is never called. No setter validates its
     * argument, so zero or negative values are stored unchanged.
     */
    private int idleSessionTimeout = 600;
    private int authTimeout = 3;
    private int maxBinaryMessageSize = 8192;
    private int maxTextMessageSize = 1024;
    private int requestTimeout = 30;


    /**
     * Sets serverEndpointContainer.
     *
     * @param serverEndpointContainer serverEndpointContainer
     * @return this ServerConnectionSettings
     */
    public ServerConnectionSettings setServerEndpointContainer(IServerEndpointContainer serverEndpointContainer) {
        // Every setter returns this so calls can be chained, e.g. new
        // ServerConnectionSettings().setAuthTimeout(5).setRequestTimeout(60).
        this.serverEndpointContainer = serverEndpointContainer;
        return this;
    }

    /**
     * Sets idleSessionTimeout.
     *
     * @param idleSessionTimeout idleSessionTimeout
     * @return this ServerConnectionSettings
     */
    public ServerConnectionSettings setIdleSessionTimeout(int idleSessionTimeout) {
        this.idleSessionTimeout = idleSessionTimeout;
        return this;
    }

    /**
     * Sets authTimeout.
     *
     * @param authTimeout authTimeout
     * @return this ServerConnectionSettings
     */
    public ServerConnectionSettings setAuthTimeout(int authTimeout) {
        this.authTimeout = authTimeout;
        return this;
    }

    /**
     * Sets maxBinaryMessageSize.
     *
     * @param maxBinaryMessageSize maxBinaryMessageSize
     * @return this ServerConnectionSettings
     */
    public ServerConnectionSettings setMaxBinaryMessageSize(int maxBinaryMessageSize) {
        this.maxBinaryMessageSize = maxBinaryMessageSize;
        return this;
    }

    /**
     * Sets maxTextMessageSize.
     *
     * @param maxTextMessageSize maxTextMessageSize
     * @return this ServerConnectionSettings
     */
    public ServerConnectionSettings setMaxTextMessageSize(int maxTextMessageSize) {
        this.maxTextMessageSize = maxTextMessageSize;
        return this;
    }

    /**
     * Sets requestTimeout.
     *
     * @param requestTimeout requestTimeout
     * @return this ServerConnectionSettings
     */
    public ServerConnectionSettings setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
        return this;
    }

    /**
     * Returns serverEndpointContainer.
     *
     * @return serverEndpointContainer
     */
    public IServerEndpointContainer getServerEndpointContainer() {
        // The instance given to initializeServerConnection is passed by reference, not copied, to
        // each connection constructed later. Fields here are neither volatile nor synchronized, so
        // finish configuring before handing it over.
        return serverEndpointContainer;
    }

    /**
     * Returns idleSessionTimeout.
     *
     * @return idleSessionTimeout
     */
    public int getIdleSessionTimeout() {
        return idleSessionTimeout;
    }

    /**
     * Returns authTimeout.
     *
     * @return authTimeout
     */
    public int getAuthTimeout() {
        return authTimeout;
    }

    /**
     * Returns maxBinaryMessageSize.
     *
     * @return maxBinaryMessageSize
     */
    public int getMaxBinaryMessageSize() {
        return maxBinaryMessageSize;
    }

    /**
     * Returns maxTextMessageSize.
     *
     * @return maxTextMessageSize
     */
    public int getMaxTextMessageSize() {
        return maxTextMessageSize;
    }

    /**
     * Returns requestTimeout.
     *
     * @return requestTimeout
     */
    public int getRequestTimeout() {
        return requestTimeout;
    }
}

/*
 * Maps each command an edge can send about a tunnel to an action on its TunnelSession, and execute
 * logs the command's debug message before running that action. DISCONNECT closes with
 * STATUS_SUCCESS and state COMPLETE, while CANCEL closes with STATUS_COMM_ERROR and state
 * CANCELLED.
 */
package com.brilabex.system.subsystems.tunneling.engine;

import com.brilabex.common.RESTAPIConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum TunnelEdgeCommand {
    /**
     * Connect needs no action on the session, so only the log line is written.
     */
    CONNECT(
            "Request to connect tunnel received from edge",
            (final TunnelSession tunnel) -> {}),
    DISCONNECT(
            "Request to disconnect tunnel received from edge",
            TunnelSession::close),
    CANCEL(
            "Request to cancel tunnel received from edge",
            (TunnelSession tunnel) -> tunnel.cancel(RESTAPIConstants.StatusCode.STATUS_COMM_ERROR, "Cancel requested by edge"));

    private static final Logger LOG = LoggerFactory.getLogger(TunnelEdgeCommand.class);
    private final String logMessage;
    private final TunnelFunction tunnelFunction;

    private interface TunnelFunction {
        void execute(TunnelSession tunnel);
    }

    TunnelEdgeCommand(String logMessage, TunnelFunction tunnelFunction) {
        this.logMessage = logMessage;
        this.tunnelFunction = tunnelFunction;
    }

    public void execute(TunnelSession tunnel) {
        LOG.debug(logMessage);
        tunnelFunction.execute(tunnel);
    }
}

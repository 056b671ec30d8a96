/*
 * Checked exception that pairs a message, and optionally a cause, with a REST API status code,
 * which a catcher reads back through getCode.
 */
package com.brilabex.system.subsystems.tunneling.engine;

/**
 * TunnelException is used for exceptions surrounding a TunnelSession
 *
*/
public final class TunnelException extends Exception {
    /**
     * Set only by the constructors and not changed afterwards; a null code passed in is stored as
     * is.
     */
    private com.brilabex.common.RESTAPIConstants.StatusCode code;

    public TunnelException(com.brilabex.common.RESTAPIConstants.StatusCode code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Passes the cause to Exception, so getCause and stack traces show the underlying failure.
     */
    public TunnelException(com.brilabex.common.RESTAPIConstants.StatusCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public com.brilabex.common.RESTAPIConstants.StatusCode getCode() {
        return this.code;
    }
}

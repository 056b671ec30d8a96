/*
 * Unchecked exception for the file transfer engine that carries an optional message and cause. It
 * adds no fields or behavior to RuntimeException, so handlers can tell it apart only by its type.
 */
package com.brilabex.system.subsystems.filetransfer.engine;

public class TransferReenqueuedException extends RuntimeException {

    private static final long serialVersionUID = 3614884459184273123L;

    public TransferReenqueuedException() {
        super();
    }

    public TransferReenqueuedException(String message) {
        super(message);
    }

    public TransferReenqueuedException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransferReenqueuedException(Throwable cause) {
        super(cause);
    }

    /**
     * Both flags pass straight to RuntimeException; when writableStackTrace is false, no stack
     * trace is captured.
     */
    public TransferReenqueuedException(
            String message,
            Throwable cause,
            boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}

package com.brilabex.sdk.api.exception;

/**
 * Thrown when a serialized message could not be written to its transport.
 */
public class TransportException extends Exception {
    private static final long serialVersionUID = 1L;

    public TransportException(String message, Throwable cause) {
        // The cause is kept so getCause() returns the original write failure.
        super(message, cause);
    }
}

package com.brilabex.sdk.api.transport;

/**
 * Thrown when a message could not be serialized for sending.
 */
public class SerializationException extends Exception {
    private static final long serialVersionUID = 1L;

    public SerializationException(String message, Throwable cause) {
        // The cause is kept so getCause() returns the underlying failure.
        super(message, cause);
    }
}

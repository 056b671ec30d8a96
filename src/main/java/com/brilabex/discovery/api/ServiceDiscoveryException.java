package com.brilabex.discovery.api;

/**
 * Raised when an application cannot be registered with, or looked up in, the service landscape.
 */
public class ServiceDiscoveryException extends Exception {
    /**
     * A fixed serial version, since exceptions are Serializable.
     */
    private static final long serialVersionUID = 1L;

    public ServiceDiscoveryException(String message) {
        super(message);
    }

    public ServiceDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}

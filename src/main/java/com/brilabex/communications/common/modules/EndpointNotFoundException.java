package com.brilabex.communications.common.modules;

/**
 * Thrown when a module holds no endpoint under the requested id.
 */
public class EndpointNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Thrown by lookupEndpointByGlobalId; lookupEndpoint throws a plain Exception instead.
     */
    public EndpointNotFoundException(String message) {
        super(message);
    }
}

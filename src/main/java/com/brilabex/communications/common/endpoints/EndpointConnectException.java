package com.brilabex.communications.common.endpoints;

/**
 * Thrown when an endpoint could not connect to its server.
 */
public class EndpointConnectException extends Exception {
	private static final long serialVersionUID = 1L;

	public EndpointConnectException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause so its stack trace is not lost.
	 */
	public EndpointConnectException(String message, Throwable cause) {
		super(message, cause);
	}
}

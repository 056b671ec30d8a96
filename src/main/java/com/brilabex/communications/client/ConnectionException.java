package com.brilabex.communications.client;

/**
 * Thrown when a client call needs a connected endpoint and there is none.
 */
public class ConnectionException extends Exception {
	/**
	 * Only a message is carried; no cause is chained to it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The message is the only detail this exception keeps.
	 */
	public ConnectionException(String message) {
		super(message);
	}
}

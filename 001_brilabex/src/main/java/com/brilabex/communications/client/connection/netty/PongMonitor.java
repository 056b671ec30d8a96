package com.brilabex.communications.client.connection.netty;

/**
 * Remembers whether anything arrived on a connection since the last ping was sent.
 */
public final class PongMonitor {

	private volatile boolean _pongReceived = false;

	public boolean getPongReceived() {
		return _pongReceived;
	}

	public void setPongReceived(boolean value) {
		_pongReceived = value;
	}
}

package com.brilabex.things.connections;

/**
 * Enumeration defining different connection states
 * 
 */
public enum ConnectionStatus {
	/** Entity is connected to the remote system */
	CONNECTED,
	/** Entity is NOT connected to the remote system */
	NOT_CONNECTED;
}

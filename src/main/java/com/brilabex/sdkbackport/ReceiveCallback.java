package com.brilabex.sdkbackport;

/**
 * Callback invoked when a full request has been received
 * 
 * 
 */
public interface ReceiveCallback {
	/**
	 * Takes no arguments. Any result must be reached through the implementing object.
	 */
	void receiveComplete();
}

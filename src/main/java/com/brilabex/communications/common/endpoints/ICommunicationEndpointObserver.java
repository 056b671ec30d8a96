package com.brilabex.communications.common.endpoints;

/**
 * Notified when a communication endpoint gets its first open connection and when its last one
 * closes.
 */
public interface ICommunicationEndpointObserver {

	/**
	 * The endpoint is passed in, so one observer can track several endpoints.
	 */
	void endpointOpened(CommunicationEndpoint endpoint);

	void endpointClosed(CommunicationEndpoint endpoint);
}

package com.brilabex.communications.common.messaging;

import com.brilabex.communications.common.contexts.AuthRequestContext;

/**
 * A request that authenticates a connection with security claims.
 */
public class AuthRequestMessage extends RequestMessage {

	private AuthRequestContext _requestContext = new AuthRequestContext();

	@Override
	public AuthRequestContext getRequestContext() {
		return _requestContext;
	}

	/**
	 * Asks the server to add the connection to the endpoint (connection group) with this id.
	 */
	public void assignEndpointId(Integer endpointId) {
		// For a received message, getContent still returns the received bytes, so this change is
		// not sent.
		_requestContext.setEndpointId(endpointId);
	}
}

package com.brilabex.communications.common.messaging;

import com.brilabex.communications.common.contexts.AuthRequestContext;
import com.brilabex.sdkbackport.Message;

/**
 * A request that ends the session given in its header.
 */
public class ClearAuthRequestMessage extends RequestMessage {

	private AuthRequestContext _requestContext = new AuthRequestContext();

	public ClearAuthRequestMessage() {
		// Fixes the type for a locally built message; the factory still overwrites it with the
		// received type.
		_requestContext.setType(Message.METHOD_CLEAR_AUTH);
	}

	@Override
	public AuthRequestContext getRequestContext() {
		return _requestContext;
	}
}

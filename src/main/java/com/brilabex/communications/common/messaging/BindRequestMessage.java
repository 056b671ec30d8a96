package com.brilabex.communications.common.messaging;

import com.brilabex.communications.common.contexts.BindRequestContext;

/**
 * A request to bind or unbind thing names to the sending endpoint.
 */
public class BindRequestMessage extends RequestMessage {

	/**
	 * Bind and unbind requests share this class; the type in the context tells them apart.
	 */
	private BindRequestContext _requestContext = new BindRequestContext();

	@Override
	public BindRequestContext getRequestContext() {
		return _requestContext;
	}
}

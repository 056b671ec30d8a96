package com.brilabex.communications.common.messaging;

import com.brilabex.communications.common.contexts.MessageContext;
import com.brilabex.communications.common.contexts.RequestContext;

/**
 * A message that expects a response with the same request id.
 */
public abstract class RequestMessage extends BrilabexMessage {

	public abstract RequestContext getRequestContext();

	@Override
	public MessageContext getContext() {
		// Lets the base class reach the subclass context without knowing its concrete type.
		return getRequestContext();
	}
}

package com.brilabex.communications.common.contexts;

import com.brilabex.common.RESTAPIConstants;

/**
 * Context of a request message; the message type is the request method's code.
 */
public abstract class RequestContext extends MessageContext {

	public RESTAPIConstants.Method getMethod() {
		// The method is not stored separately. It is decoded from the message type on every call,
		// so setMethod and setType change the same value.
		return RESTAPIConstants.Method.fromCode(getType());
	}

	public void setMethod(RESTAPIConstants.Method value) {
		setType(value.code());
	}
}

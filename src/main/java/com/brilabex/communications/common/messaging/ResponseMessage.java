/*
 * Wraps one response context, which is created empty, passed in or filled from the given fields.
 * For a received response, the factory sets only the header fields, and populateFromMessage later
 * decodes the rest from the stored content.
 */
package com.brilabex.communications.common.messaging;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.communications.common.contexts.MessageContext;
import com.brilabex.communications.common.contexts.ResponseContext;
import com.brilabex.types.InfoTable;

/**
 * The response to a request, carrying the request's request id.
 */
public class ResponseMessage extends BrilabexMessage {

	private ResponseContext _responseContext;

	public ResponseMessage() {
		_responseContext = new ResponseContext();
	}

	public ResponseMessage(ResponseContext responseContext) {
		// The caller's context is stored as given, so changes made through either reference are
		// visible to both.
		_responseContext = responseContext;
	}

	public ResponseMessage(int requestId, int endpointId, int sessionId, RESTAPIConstants.StatusCode resultCode, String resultMessage, InfoTable result) {
		// Calling this() first creates the context that the setters below fill.
		this();
		_responseContext.setRequestId(requestId);
		_responseContext.setEndpointId(endpointId);
		_responseContext.setSessionId(sessionId);
		_responseContext.setResultCode(resultCode);
		_responseContext.setResultMessage(resultMessage);
		_responseContext.setResult(result);
	}

	public ResponseContext getResponseContext() {
		return _responseContext;
	}

	@Override
	public MessageContext getContext() {
		return _responseContext;
	}

	/**
	 * Reads the result message and result of a received response into its context.
	 */
	public void populateFromMessage() throws Exception {
		// This relies on setContent having run first, as the factory does for received messages.
		_responseContext.initializeFromBinary(getContent());
	}
}

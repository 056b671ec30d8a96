package com.brilabex.webservices.context;

import com.brilabex.communications.common.contexts.APIRequestContext;
import com.brilabex.communications.common.contexts.ResponseContext;

import java.io.IOException;

/**
 * The base class for web service context. Contains the request and response context. Must be implemented to be a generic container that can be interpreted using a
 * separate servlet type.
 */
public class GenericExecutionContext {

	/** The context for the request */
	private APIRequestContext _requestContext = new APIRequestContext();

	/** The context for the response */
	private ResponseContext _responseContext = new ResponseContext();

	/**
	 * Returns the response context
	 * 
	 * @return the response
	 */
	public ResponseContext getResponseContext() {
		return _responseContext;
	}

	/**
	 * Sets the response context
	 * 
	 * @param responseContext Response context
	 */
	public void setResponseContext(ResponseContext responseContext) {
		// Not checked for null; passing null makes the getter return null from then on.
		this._responseContext = responseContext;
	}

	/**
	 * Returns the request context
	 * 
	 * @return the request
	 */
	public APIRequestContext getRequestContext() {
		return _requestContext;
	}

	/**
	 * Sets the request context
	 * 
	 * @param requestContext Request context
	 */
	public void setRequestContext(APIRequestContext requestContext) {
		// Not checked for null; passing null makes the getter return null from then on.
		this._requestContext = requestContext;
	}

	/**
	 * Commits the response. Does nothing in the base class.
	 *
	 * @throws IOException
	 *
	 */
	public void commitResponse() throws IOException {
	}
}

package com.brilabex.communications.common.messaging;

import com.brilabex.communications.common.contexts.APIRequestContext;

/**
 * A GET, PUT, POST or DELETE request on an entity path.
 */
public class APIRequestMessage extends RequestMessage {

	/**
	 * Created empty; the factory fills in the entity type and name from the received bytes.
	 */
	private APIRequestContext _requestContext = new APIRequestContext();

	@Override
	public APIRequestContext getRequestContext() {
		return _requestContext;
	}
}

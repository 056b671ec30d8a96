package com.brilabex.communications.client;

import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;

/**
 * Handles API requests the server sends to a client. The handler fills the given response, which
 * is sent back once it returns; an exception is sent back as an error response.
 */
public interface IRequestHandler {

	/**
	 * The response object is supplied by the caller; the handler fills it but does not send it.
	 */
	void handleRequest(APIRequestMessage request, ResponseMessage response) throws Exception;
}

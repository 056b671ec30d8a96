package com.brilabex.communications.client;

import com.brilabex.communications.common.messaging.ResponseMessage;

/**
 * Handles responses that arrive for no pending request of the client.
 */
public interface IResponseHandler {

	/**
	 * Runs only for responses that no caller of the client is waiting on.
	 */
	void handleResponse(ResponseMessage message) throws Exception;
}

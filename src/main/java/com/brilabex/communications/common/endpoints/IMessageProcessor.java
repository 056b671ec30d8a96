package com.brilabex.communications.common.endpoints;

import com.brilabex.communications.common.messaging.BrilabexMessage;

/**
 * Processes the messages an endpoint receives.
 */
public interface IMessageProcessor {

	/**
	 * The receiving endpoint comes with the message; any exception propagates to the caller.
	 */
	void process(BrilabexMessage message, CommunicationEndpoint endpoint) throws Exception;
}

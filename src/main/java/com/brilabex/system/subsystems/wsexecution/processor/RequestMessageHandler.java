/*
 * Contract for processing one request message of type T arriving on an always-on endpoint; process
 * may throw any exception.
 */
package com.brilabex.system.subsystems.wsexecution.processor;

import com.brilabex.communications.server.endpoints.PlatformAlwaysOnEndpoint;
import com.brilabex.sdk.api.protocol.message.Request;

public interface RequestMessageHandler<T extends Request> {
	public void process(T msg, PlatformAlwaysOnEndpoint endpoint) throws Exception;
}

/*
 * Routes each message a client receives. A response that matches a pending outbound request goes
 * to that request's synchronization context, and parts of a multi-part API request are fed to
 * their context until the request is complete. The assembled request and any other message go to
 * the configured message processor, or are dropped with a warning when there is none.
 */
package com.brilabex.communications.client.endpoints;

import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.common.coordination.RequestSynchronizationContext;
import com.brilabex.communications.common.coordination.ResponseSynchronizationContext;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client endpoint that hands responses to the requests waiting for them and everything else to
 * its message processor. Multi-part requests are collected before they are processed.
 */
public class DispatchingClientEndpoint extends ClientCommunicationEndpoint
{
	private static final Logger _logger = LoggerFactory.getLogger(DispatchingClientEndpoint.class);

	public DispatchingClientEndpoint(int id, ClientConfigurator config) throws Exception
	{
		super(id, config);
	}

	public DispatchingClientEndpoint(ClientConfigurator config) throws Exception
	{
		super(config);
	}

	@Override
	public void messageReceived(BrilabexMessage message) throws Exception
	{
		// Runs on every incoming message, before any lookup in the pending maps.
		cleanupDeadRequests();

		if (message instanceof ResponseMessage)
		{
			// The request id is widened to long to match the map key; a response with no pending
			// request falls through to the message processor.
			ResponseSynchronizationContext sync = getPendingOutboundRequests().get((long) message.getContext().getRequestId());
			if (sync != null)
			{
				sync.processResponse((ResponseMessage) message);
				return;
			}
		}
		else if (message instanceof APIRequestMessage && message.isMultipart())
		{
			RequestSynchronizationContext sync = checkPendingInboundRequest((APIRequestMessage) message);
			sync.processRequest((APIRequestMessage) message);
			// Until the last part arrives nothing is processed; once complete, the context is
			// removed and the assembled request replaces the part.
			if (!sync.isCompleted())
			{
				return;
			}
			getPendingInboundRequests().remove(sync.getSyncRequestId());
			message = sync.getRequest();
		}

		if (getMessageProcessor() != null)
		{
			getMessageProcessor().process(message, this);
		}
		else
		{
			_logger.warn("No MessageProcessor is configured, message has been dropped: {}", message);
		}
	}
}

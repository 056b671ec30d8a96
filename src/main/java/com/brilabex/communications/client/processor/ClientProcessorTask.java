/*
 * Builds and runs a task for each message a client receives, choosing the path by the message's
 * runtime type. For a request, the reply is created with a success status before any decoding. Any
 * failure while decoding or handling therefore still leaves a response to send back. A failure
 * while sending, or while handling a response, is only logged, so run itself does not throw out of
 * the worker.
 */
package com.brilabex.communications.client.processor;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.communications.client.IRequestHandler;
import com.brilabex.communications.client.IResponseHandler;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes one received message on a worker thread. An API request is decoded, passed to the
 * request handler and answered on the endpoint, with an error response when the handler fails; a
 * response goes to the response handler; anything else is logged and dropped.
 */
public final class ClientProcessorTask implements Runnable
{
	private static final Logger LOG = LoggerFactory.getLogger(ClientProcessorTask.class);

	private final BrilabexMessage _message;
	private final CommunicationEndpoint _endpoint;
	private final IRequestHandler _requestHandler;
	private final IResponseHandler _responseHandler;

	public ClientProcessorTask(BrilabexMessage message, CommunicationEndpoint endpoint, IRequestHandler requestHandler, IResponseHandler responseHandler)
	{
		_message = message;
		_endpoint = endpoint;
		_requestHandler = requestHandler;
		_responseHandler = responseHandler;
	}

	@Override
	public void run()
	{
		if (_message instanceof APIRequestMessage)
		{
			processRequest((APIRequestMessage) _message);
		}
		else if (_message instanceof ResponseMessage)
		{
			// Catching here keeps a failing response handler or a decode error from escaping the
			// worker thread.
			try
			{
				ResponseMessage response = (ResponseMessage) _message;
				// Fills the response's fields from the received message before the handler reads
				// them.
				response.populateFromMessage();
				_responseHandler.handleResponse(response);
			}
			catch (Exception e)
			{
				LOG.error("Error handling response {}: {}", _message, e.getMessage(), e);
			}
		}
		else
		{
			LOG.warn("Unsupported message type received, message has been dropped: {}", _message);
		}
	}

	private void processRequest(APIRequestMessage request)
	{
		// The request, endpoint and session ids are copied from the request so that the reply
		// matches the request it answers. The handler then fills in this object instead of
		// building its own.
		ResponseMessage response = new ResponseMessage(request.getContext().getRequestId(), request.getContext().getEndpointId(),
				request.getContext().getSessionId(), RESTAPIConstants.StatusCode.STATUS_SUCCESS, null, null);
		try
		{
			// A failure while decoding the binary content lands in the same catch as a handler
			// failure, so both become an error response.
			request.getRequestContext().initializeFromBinary(request.getContent());
			_requestHandler.handleRequest(request, response);
		}
		catch (Exception e)
		{
			LOG.error("Error handling request {}: {}", request, e.getMessage(), e);
			response.getResponseContext().applyError(e);
		}

		// This is kept apart from the handling block so that a failed send is logged once and is
		// not turned into an error response.
		try
		{
			_endpoint.sendResponse(response);
		}
		catch (Exception e)
		{
			LOG.error("Unable to send response for request {}: {}", request, e.getMessage(), e);
		}
	}
}

package com.brilabex.webservices.context;

import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;

import java.io.IOException;

/**
 * Execution context bound to a communication endpoint. The response is sent as a message on that
 * endpoint rather than written to a stream.
 */
public final class WSExecutionContext extends GenericExecutionContext {

	/**
	 * The remote end point object that represents the connection that
	 * this context operates on top of
	 */ 
	private CommunicationEndpoint _remoteEndpoint = null;
	public CommunicationEndpoint getRemoteEndpoint(){
		return _remoteEndpoint;
	}

	/**
	 * Constructor for inbound requests (initializes the context using the
	 * prepopulated message)
	 * 
	 * @param request
	 * @param remoteEndpoint
	 */
	public WSExecutionContext(APIRequestMessage request, CommunicationEndpoint remoteEndpoint) {

		this.setRequestContext(request.getRequestContext());
		_remoteEndpoint = remoteEndpoint;
	}

	/**
	 * Constructor for outbound request initialization - initializes the remote
	 * end point that will be contacted
	 * 
	 * @param remoteEndpoint
	 */
	public WSExecutionContext(CommunicationEndpoint remoteEndpoint) {

		// The request context is not set here. initializeFromBinaryRequest can fill it from a
		// binary message.
		_remoteEndpoint = remoteEndpoint;
	}

	/**
	 * Initializes the request context from a binary message
	 * 
	 * @param message
	 * @throws Exception
	 */
	public void initializeFromBinaryRequest(byte[] message) throws Exception {

		this.getRequestContext().initializeFromBinary(message);
	}

	@Override
	public void commitResponse() throws IOException {

		try {
			
			this.getRemoteEndpoint().sendResponse(new ResponseMessage(this.getResponseContext()));
		} catch (Exception e) {
			// Send failures are wrapped so they fit the IOException signature of commitResponse.
			throw new IOException(e);
		}
	}
}

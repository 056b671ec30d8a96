package com.brilabex.communications.common.endpoints;

/**
 * Holds communication endpoints; an endpoint asks its container to remove it once its last
 * connection has closed.
 */
public interface IEndpointContainer {

	/**
	 * Both forms throw Exception, so callers must handle or propagate a failed removal.
	 */
	void removeEndpoint(Integer endpointId) throws Exception;

	void removeEndpoint(CommunicationEndpoint endpoint) throws Exception;
}

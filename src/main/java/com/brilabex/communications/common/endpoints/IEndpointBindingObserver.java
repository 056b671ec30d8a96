package com.brilabex.communications.common.endpoints;

/**
 * 
 * This interface is used to notify a receiving listener
 * of binding events for an endpoint.
 *
 */
public interface IEndpointBindingObserver {

	/**
	 * Notifies the observer that the given endpoint is being bound.
	 * 
	 * @param endpoint
	 */
	public void bindEndpoint(CommunicationEndpoint endpoint);
	
	/**
	 * Notifies the observer that the endpoint is being unbound. 
	 */
	public void unbindEndpoint();
}

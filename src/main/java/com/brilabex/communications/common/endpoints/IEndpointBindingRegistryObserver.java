package com.brilabex.communications.common.endpoints;

/**
 * Notified when a binding (a bound thing name) is added to or removed from an endpoint binding
 * registry.
 */
public interface IEndpointBindingRegistryObserver {

	void endpointBindingAdded(String bindingId, CommunicationEndpoint endpoint);

	/**
	 * Only the binding id is passed; the endpoint it was bound to is not.
	 */
	void endpointBindingRemoved(String bindingId);
}

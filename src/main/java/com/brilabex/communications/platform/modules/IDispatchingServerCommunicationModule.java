/*
 * Declares the contract for a module that holds communication endpoints: register one, or drop
 * every endpoint binding tied to a platform instance id.
 */
package com.brilabex.communications.platform.modules;

import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.IEndpointContainer;

import java.util.UUID;

public interface IDispatchingServerCommunicationModule extends IEndpointContainer {

	public abstract void addCommunicationEndpoint(CommunicationEndpoint mechanism);

	public abstract void removeAllEndpointBindings(java.util.UUID platformInstanceId) throws Exception;

}

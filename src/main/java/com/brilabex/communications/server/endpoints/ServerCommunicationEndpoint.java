/*
 * Base for endpoints that live only on the server: isClientEndpoint always reports false, and the
 * message processor is cast to the dispatching server module. It records a start time and a
 * last-used time, both set to the same instant at construction. sendMessage refreshes the
 * last-used time before delegating, so the time moves even if the send then throws.
 */
package com.brilabex.communications.server.endpoints;

import com.brilabex.communications.common.SecurityClaims;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.platform.modules.DispatchingServerCommunicationModule;
import com.brilabex.communications.platform.modules.PlatformAlwaysOnRequestHandler;

import java.util.UUID;

import org.joda.time.DateTime;

/**
 * A Brilabex communication endpoint that is only available on the server and will never try to make a
 * connection back to a client.
 */
public abstract class ServerCommunicationEndpoint extends CommunicationEndpoint implements PlatformAlwaysOnRequestHandler {

	private SecurityClaims _securityClaims = null;
	private final DateTime startTime;
	private DateTime lastUsedTime;

	/**
	 * Subclasses that have an identifying ID may use this constructor
	 */
	protected ServerCommunicationEndpoint(int id, UUID globalId) {
		super(id,globalId);
		DateTime now = DateTime.now();
		startTime = now;
		lastUsedTime = now;
	}

	public boolean isClientEndpoint() {
		return false;
	}

	public SecurityClaims getEndpointSecurityClaims() {
		return _securityClaims;
	}

	public void setEndpointSecurityClaims(SecurityClaims endpointSecurityClaims) {
		_securityClaims = endpointSecurityClaims;
	}

	@Override
	public DispatchingServerCommunicationModule getMessageProcessor() {
		// Throws ClassCastException if this endpoint's processor is not a
		// DispatchingServerCommunicationModule.
		return (DispatchingServerCommunicationModule)super.getMessageProcessor();
	}

	@Override
	public void sendMessage(BrilabexMessage message) throws Exception
	{
		updateLastUsedTime();
		super.sendMessage(message);
	}

	/**
	 * Package-private, so classes in this package can mark the endpoint as used without sending a
	 * message.
	 */
	void updateLastUsedTime() {
		lastUsedTime = DateTime.now();
	}

	public DateTime getStartTime() {
		return startTime;
	}

	public DateTime getLastUsedTime() {
		return lastUsedTime;
	}
}

/*
 * Pairs an Integer session number with an endpoint UUID, both set once in the constructor,
 * possibly null, and only read afterwards.
 */
package com.brilabex.utils;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

import java.util.UUID;

@BrilabexExtensionApiClass(since = { 9, 0 }, canInstantiate = true)
public class WSSessionId {
	private Integer sessionId;
	private UUID endpointId;

	public WSSessionId(Integer sessionId, UUID endpointId) {
		this.sessionId = sessionId;
		this.endpointId = endpointId;
	}

	public Integer getSessionId() {
		return sessionId;
	}

	public UUID getEntrypointId() {
		return endpointId;
	}

}

package com.brilabex.communications.common.coordination;

import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.BrilabexMessageFactory;
import com.brilabex.communications.common.protocol.PacketCollection;

/**
 * Collects the parts of one inbound multi-part API request until it is complete.
 */
public final class RequestSynchronizationContext {

	private final long _syncRequestId;
	private final PacketCollection _packets = new PacketCollection();
	private APIRequestMessage _request = null;

	/**
	 * @param message the first part received; its ids and entity fields identify the request
	 */
	public RequestSynchronizationContext(APIRequestMessage message) {
		// This is the same compound id that checkPendingInboundRequest uses as the map key, so
		// cleanupDeadRequests can remove the entry through getSyncRequestId.
		_syncRequestId = message.getContext().getCompoundId();
		_packets.setRequestId(message.getContext().getRequestId());
		_packets.setEndpointId(message.getContext().getEndpointId());
		_packets.setAPIRequest(true);
		_packets.setEntityType(message.getRequestContext().getEntityType());
		_packets.setEntityName(message.getRequestContext().getEntityName());
	}

	/**
	 * Adds one part; the last part rebuilds the whole request.
	 */
	public synchronized void processRequest(APIRequestMessage message) throws Exception {
		_packets.addMessage(message);
		if (_packets.isCompleted() && _request == null) {
			// Only the first completion rebuilds the request. Parts that arrive after it are still
			// added, but the stored request is never replaced.
			_request = (APIRequestMessage) BrilabexMessageFactory.fromBinary(_packets.getCombinedPackets());
		}
	}

	public synchronized boolean isCompleted() {
		return _request != null;
	}

	/**
	 * The whole request, or null while parts are missing.
	 */
	public synchronized APIRequestMessage getRequest() {
		return _request;
	}

	public long getLastPacketTime() {
		return _packets.getLastPacketTime();
	}

	/**
	 * The key of this context among the pending inbound requests: the compound id of the request.
	 */
	public long getSyncRequestId() {
		return _syncRequestId;
	}
}

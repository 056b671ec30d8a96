package com.brilabex.communications.common.coordination;

import com.brilabex.communications.common.messaging.BrilabexMessageFactory;
import com.brilabex.communications.common.messaging.RequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.protocol.PacketCollection;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Lets the sender of a request wait for its response. A multi-part response is collected until it
 * is complete.
 */
public final class ResponseSynchronizationContext {

	private final long _syncRequestId;
	private final long _startTime = System.currentTimeMillis();
	private final CountDownLatch _latch = new CountDownLatch(1);
	private PacketCollection _packets = null;
	private volatile ResponseMessage _response = null;
	private volatile long _endTime = 0L;

	public ResponseSynchronizationContext(RequestMessage request) {
		// Always the request id, even when sendRequest stores this context under a caller-supplied
		// key.
		_syncRequestId = request.getContext().getRequestId();
	}

	/**
	 * Takes a response or one part of it; the waiting sender is released once the response is
	 * complete.
	 */
	public void processResponse(ResponseMessage message) throws Exception {
		ResponseMessage response = message;
		if (message.isMultipart()) {
			// The lock covers the lazy creation of the collection, so parts arriving on different
			// threads go into one collection.
			synchronized (this) {
				if (_packets == null) {
					_packets = new PacketCollection();
					_packets.setRequestId(message.getContext().getRequestId());
					_packets.setEndpointId(message.getContext().getEndpointId());
				}
				_packets.addMessage(message);
				if (!_packets.isCompleted()) {
					return;
				}
				// The rebuilt message replaces the last part as the response.
				response = (ResponseMessage) BrilabexMessageFactory.fromBinary(_packets.getCombinedPackets());
			}
		}
		// The response is set before the latch is released, so a caller returning from await sees
		// it.
		_response = response;
		_endTime = System.currentTimeMillis();
		_latch.countDown();
	}

	/**
	 * Waits for the response; false when the time ran out first.
	 */
	public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
		return _latch.await(timeout, unit);
	}

	public ResponseMessage getResponse() {
		return _response;
	}

	/**
	 * Milliseconds from the request until its response, or until now while none has arrived.
	 */
	public long getDuration() {
		// An end time of 0 means no response yet.
		long end = (_endTime == 0L) ? System.currentTimeMillis() : _endTime;
		return end - _startTime;
	}

	/**
	 * The request id of the request waiting here.
	 */
	public long getSyncRequestId() {
		return _syncRequestId;
	}
}

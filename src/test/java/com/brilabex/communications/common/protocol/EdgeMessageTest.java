/*
 * Checks that a service call built as an API request message survives the binary wire format, read
 * in two ways: rejoined from parts by the platform's request synchronization, and decoded by the
 * SDK-side V1MessageDecoder. Wire is a connection that records each binary message instead of
 * sending it, so a test can replay the parts in any order. serviceCall builds the same request for
 * every test, and only the payload parameter changes between them. The last test changes the
 * leading byte of an encoded message and expects both readers to throw.
 */
package com.brilabex.communications.common.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brilabex.common.RESTAPIConstants.Characteristic;
import com.brilabex.common.RESTAPIConstants.FunctionType;
import com.brilabex.common.RESTAPIConstants.Method;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.contexts.APIRequestContext;
import com.brilabex.communications.common.coordination.RequestSynchronizationContext;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.BrilabexMessageFactory;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.sdkbackport.V1ApiMessage;
import com.brilabex.sdkbackport.V1Message;
import com.brilabex.sdkbackport.V1MessageDecoder;
import com.brilabex.types.collections.ValueCollection;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Job 23: what an edge client writes on /WS, the platform reads back the same, whole or split into
 * parts.
 */
public class EdgeMessageTest {

	/** Keeps each binary message sent on it. */
	private static final class Wire implements IConnection {
		/**
		 * The parts in send order. Both sendBinaryMessage overloads append here, and the stream
		 * overload appends a byte array copied with toByteArray.
		 */
		final List<byte[]> sent = new ArrayList<>();
		public String getId() { return "wire"; }
		public void setId(String value) { }
		public void setCommunicationEndpoint(CommunicationEndpoint endpoint) { }
		public boolean isConnected() { return true; }
		public void close() { }
		public void ping() { }
		public void sendTextMessage(String message) { }
		public void sendBinaryMessage(byte[] message) { sent.add(message); }
		public void sendBinaryMessage(FastByteArrayOutputStream stream) { sent.add(stream.toByteArray()); }
	}

	/** A service call as the client builds it (BaseClient.invokeService). */
	private static APIRequestMessage serviceCall(String payload) throws Exception {
		APIRequestMessage message = new APIRequestMessage();
		APIRequestContext context = message.getRequestContext();
		context.setRequestId(77);
		context.setEndpointId(5);
		context.setSessionId(9);
		context.setMethod(Method.POST);
		context.setEntityType(BrilabexEntityTypes.Things);
		context.setEntityName("Pump1");
		context.setCharacteristic(Characteristic.Services);
		context.setTarget("Run");
		ValueCollection parameters = new ValueCollection();
		parameters.SetStringValue("payload", payload);
		context.setParameters(parameters);
		return message;
	}

	@Test
	public void largeRequestIsSplitAndJoined() throws Exception {
		// 2500 copies of a 10-character string make a 25,000-character payload. That is enough
		// that the packet collection must split it into at least three parts of at most 8192 bytes
		// each.
		String payload = String.join("", Collections.nCopies(2500, "0123456789"));
		Wire wire = new Wire();
		new PacketCollection(serviceCall(payload)).sendMessages(wire);
		assertTrue(wire.sent.size() >= 3);
		wire.sent.forEach(part -> assertTrue(part.length <= 8192));

		// platform side: parts may arrive in any order
		List<byte[]> reversed = new ArrayList<>(wire.sent);
		// Reversing the list makes the last part arrive first, so the join is tested with parts
		// out of order.
		Collections.reverse(reversed);
		RequestSynchronizationContext sync = null;
		for (byte[] part : reversed) {
			APIRequestMessage message = (APIRequestMessage) BrilabexMessageFactory.fromBinary(part);
			if (sync == null) {
				// The synchronization context is created from whichever part comes first. That
				// same part is then also passed to processRequest, like every part after it.
				sync = new RequestSynchronizationContext(message);
			}
			sync.processRequest(message);
		}
		APIRequestContext joined = sync.getRequest().getRequestContext();
		// The joined request holds only raw content until initializeFromBinary parses it into the
		// context whose fields are read below.
		joined.initializeFromBinary(sync.getRequest().getContent());
		assertEquals("Pump1", joined.getEntityName());
		assertEquals("Run", joined.getTarget());
		assertEquals(FunctionType.INVOKE, joined.getFunctionType());
		assertEquals(payload, joined.getStringParameter("payload"));

		// SDK decoder: a part gives nothing until the last one, in order or not
		for (List<byte[]> parts : List.of(wire.sent, reversed)) {
			// A new decoder for each ordering, so parts buffered during the first pass cannot leak
			// into the second.
			V1MessageDecoder decoder = new V1MessageDecoder();
			V1Message decoded = null;
			for (int i = 0; i < parts.size(); i++) {
				decoded = decoder.decode(ByteBuffer.wrap(parts.get(i)), 30000, null);
				// Every decode call before the last one must return null; only the final call
				// hands back the whole message.
				if (i < parts.size() - 1) {
					assertNull(decoded);
				}
			}
			V1ApiMessage api = (V1ApiMessage) decoded;
			assertEquals(BrilabexEntityTypes.Things, api.getEntityType());
			assertEquals("Run", api.getTarget());
			assertEquals(Characteristic.Services, api.getCharacteristic());
			assertEquals(FunctionType.INVOKE, api.getFunctionType());
			assertEquals(payload, api.getStringParameter("payload"));
		}
	}

	@Test
	public void smallRequestIsReadBack() throws Exception {
		// A small request fits in one message, so its content decodes in a single call with no
		// splitting or joining.
		V1ApiMessage api = (V1ApiMessage) new V1MessageDecoder().decode(
				ByteBuffer.wrap(serviceCall("on").getContent()), 30000, null);
		assertEquals("Run", api.getTarget());
		assertEquals("on", api.getStringParameter("payload"));
	}

	@Test
	public void otherProtocolVersionIsRefused() throws Exception {
		byte[] bytes = serviceCall("on").getContent();
		// The leading byte carries the protocol version. Setting it to 2 must make both the
		// platform factory and the SDK decoder refuse the message.
		bytes[0] = 2;
		// Any exception counts as a refusal; only a normal return fails the test.
		try {
			BrilabexMessageFactory.fromBinary(bytes);
			fail("version 2 must be refused");
		} catch (Exception expected) {
		}
		try {
			new V1MessageDecoder().decode(ByteBuffer.wrap(bytes), 30000, null);
			fail("version 2 must be refused");
		} catch (Exception expected) {
		}
	}
}

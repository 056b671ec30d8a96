/*
 * Encodes an authentication request and a bind request with the platform's request contexts. Each
 * one is decoded with a fresh V1MessageDecoder, and the test checks that the decoded message is of
 * the right kind and carries the same claims, gateway name, thing names and routing group. Each
 * decode gets the whole encoded buffer at once, so that single call has to return the finished
 * message.
 */
package com.brilabex.communications.common.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilabex.common.RESTAPIConstants.Method;
import com.brilabex.communications.common.SecurityClaims;
import com.brilabex.communications.common.contexts.AuthRequestContext;
import com.brilabex.communications.common.contexts.BindRequestContext;
import com.brilabex.sdk.impl.protocol.v1.V1AuthMessage;
import com.brilabex.sdk.impl.protocol.v1.V1BindMessage;
import com.brilabex.sdkbackport.V1MessageDecoder;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;

/**
 * Job 23: the authentication and bind requests an edge client writes are read back by the
 * platform's decoder.
 */
public class EdgeHandshakeTest {

	@Test
	public void authAndBindAreReadBack() throws Exception {
		AuthRequestContext auth = new AuthRequestContext();
		auth.setMethod(Method.AUTHREQUEST);
		auth.setRequestId(1);
		auth.setSecurityClaims(SecurityClaims.fromAppKey("app-key-123"));
		// The result is cast straight to the auth message type, so a decode that yields another
		// kind of message fails the test with a ClassCastException rather than an assertion.
		V1AuthMessage read = (V1AuthMessage) new V1MessageDecoder().decode(ByteBuffer.wrap(auth.toBinary()), 30000, null);
		assertTrue(read.isAuth());
		assertEquals(auth.getSecurityClaims().getClaims(), read.getSecurityClaims().getClaims());

		BindRequestContext bind = new BindRequestContext();
		bind.setMethod(Method.BINDREQUEST);
		bind.setGatewayName("Gateway1");
		bind.setGatewayType("SDKGateway");
		bind.setNames(List.of("Pump1", "Pump2"));
		bind.setRoutingGroup("plant-a");
		// The bind check covers the gateway name, the list of names in their original order, and
		// the routing group.
		V1BindMessage bound = (V1BindMessage) new V1MessageDecoder().decode(ByteBuffer.wrap(bind.toBinary()), 30000, null);
		assertTrue(bound.isBind());
		assertEquals("Gateway1", bound.getGatewayName());
		assertEquals(List.of("Pump1", "Pump2"), bound.getNames());
		assertEquals("plant-a", bound.getRoutingGroup());
	}
}

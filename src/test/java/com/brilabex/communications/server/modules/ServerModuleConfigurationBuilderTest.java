/*
 * Builds a server module configuration with one named endpoint, then reads the endpoints table
 * from the result by its table name and checks that the table has exactly one row and that the
 * row's uri column is the address that was added.
 */
package com.brilabex.communications.server.modules;

import static org.junit.Assert.assertEquals;

import com.brilabex.types.ConfigurationTable;

import org.junit.Test;

/**
 * A server module's configuration holds the server endpoints added to its builder.
 */
public class ServerModuleConfigurationBuilderTest {

	@Test
	public void addedServerEndpointIsBuilt() throws Exception {
		ServerModuleConfigurationBuilder builder = new ServerModuleConfigurationBuilder();
		builder.addServerEndpointConfiguration("edge", "ws://localhost:8080/Brilabex/WS");
		ConfigurationTable endpoints = builder.build().get("ServerEndpointsConfigTable");
		assertEquals(1, (int) endpoints.getRowCount());
		assertEquals("ws://localhost:8080/Brilabex/WS", endpoints.getFirstRow().getStringValue("uri"));
	}
}

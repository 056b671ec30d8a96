package com.brilabex.communications.client;

import com.brilabex.communications.client.connection.IClientConnectionFactory;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

public class APIClient extends BaseClient {

	public APIClient(ClientConfigurator config) throws Exception {
		super(config);
	}
	
	/**
	 * A null connectionFactory makes start build the default Netty factory from the configurator.
	 */
	public APIClient(ClientConfigurator config, IClientConnectionFactory connectionFactory) throws Exception {
		super(config, connectionFactory);
	}
	
	/**
	 * The timeout 1000 * 60 is 60000 ms, the same as the default request timeout. Shutdown stops
	 * the endpoint monitor, closes the endpoint, stops the message processor and closes the
	 * connection factory.
	 */
	public static void main(String[] args) throws Exception {
		//create the basic client configurator
		ClientConfigurator config = new ClientConfigurator();
		
		// set the host for the Server Connection
        config.setUri("ws://localhost:8080/Brilabex/WS");
		
		// add the credentials to use
		config.getSecurityClaims().addClaim("userid", "myname");
		config.getSecurityClaims().addClaim("password", "mypassword");
		
		APIClient client = new APIClient(config);
		
		// start the client
		client.start();
		
		// the connection is made on the client's monitor thread; wait up to 60 seconds for it
		for (int i = 0; i < 600 && !client.isConnected(); i++) {
			Thread.sleep(100);
		}
		
		// example of making a REST API Call to a Brilabex server
		InfoTable result = client.invokeService(BrilabexEntityTypes.Things, "MyThing", "MyService", new ValueCollection(), 1000 * 60);
		System.out.println(result.toJSON());
		
		client.shutdown();
	}

}

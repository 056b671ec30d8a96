package com.brilabex.communications.client.things;

import com.brilabex.communications.client.ConnectedThingClient;

/**
 * The thing that represents a gateway client itself; it is bound along with the things the
 * gateway serves.
 */
public class SDKGatewayThing extends VirtualThing
{
	public SDKGatewayThing(String name, ConnectedThingClient client)
	{
		// No identifier is set, so the binding name is the given name.
		super(name, "SDK gateway", client);
	}
}

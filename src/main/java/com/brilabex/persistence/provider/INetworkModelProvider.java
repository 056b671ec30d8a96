/*
 * Extends the network root-entity provider with one setter for a named network's connections.
 */
package com.brilabex.persistence.provider;

import com.brilabex.connections.ConnectionCollection;
import com.brilabex.networks.Network;

public interface INetworkModelProvider extends IRootEntityModelProvider<Network> {
	
	public void setConnections(String networkName, ConnectionCollection value) throws Exception;
}

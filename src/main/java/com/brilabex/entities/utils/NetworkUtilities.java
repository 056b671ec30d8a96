/*
 * Static helpers that answer network membership questions using the network manager's registry.
 * One scans every registered network and collects those that contain a given name. The other
 * checks membership in one named network and rejects an unknown network name with a not-found
 * error.
 */
package com.brilabex.entities.utils;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.networks.Network;
import com.brilabex.system.managers.NetworkManager;

import java.util.Collection;

public final class NetworkUtilities {

	private NetworkUtilities() {
	}

	public static EntityReferenceCollection getNetworks(String name) throws Exception {

		EntityReferenceCollection networks = new EntityReferenceCollection();
		Collection<RootEntity> allNetworks = NetworkManager.getInstance().getEntityCollection().values();
		for (RootEntity entity : allNetworks) {

			// The cast assumes that the manager's collection holds only Network instances; any
			// other entity here would throw ClassCastException.
			Network network = (Network) entity;
			if (network.IsInNetwork(name)) {
				networks.addMember(network);
			}
		}
		return networks;
	}
	
	public static boolean isInNetwork(String thingName, String networkName) throws Exception {
		Network network = NetworkManager.getInstance().getEntity(networkName);

		if (network == null) {
			throw new InvalidRequestException("Network [" + networkName + "] does not exist",
					StatusCode.STATUS_NOT_FOUND);
		}
		return network.IsInNetwork(thingName);
	}
}

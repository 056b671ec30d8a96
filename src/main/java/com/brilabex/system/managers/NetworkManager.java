/*
 * Keeps the cached collection of networks in step with storage through a lazily built single
 * instance. Creation refuses names already in the collection, and update requires the name to
 * exist and carries over the stored ID. Both write to storage before putting the network into the
 * shared collection by name, so a failed write leaves the cache unchanged.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.networks.Network;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class NetworkManager extends BaseManager {

	/**
	 * Volatile so the unlocked check in getInstance sees either null or a fully constructed
	 * manager.
	 */
	private static volatile NetworkManager singleton = null;

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(NetworkManager.class);

	private NetworkManager()  {
		super();
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.Networks;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.Network;
		initializeAvatar();
	}

	@Override
	public Network getSkeletonInstance() throws Exception {
		return new Network();
	}

	/**
	 * The second null check inside the lock stops two threads that both saw null from creating
	 * separate managers.
	 */
	public static NetworkManager getInstance() {
		if (singleton == null) {
			synchronized (NetworkManager.class) {
				if (singleton == null) {
					singleton = new NetworkManager();
				}
			}
		}
		return singleton;
	}

	@Override
	public CompletableFuture<Network> fromJSON(JSONObject jsonObject, SerializationOptions options) {
		return Network.fromJSON(jsonObject, options);
	}

	@Override
	public CompletableFuture<Network> fromXML(Element element, SerializationOptions options) {
		return Network.fromXML(element, options);
	}

	@Override
	public Network getEntity(String name) {
		return (Network) super.getEntity(name);
	}

	@Override
	public Network getEntityDirect(String name) {
		return (Network) super.getEntityDirect(name);
	}

	@Override
	public IRootEntityModelProvider<Network> getModelProvider() throws Exception {
		return PlatformSubsystem.getModelProvider().getNetworkModelProvider();
	}

	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception {
		Network network = (Network) entity;
		// Network names key the collection, so a duplicate name is refused instead of overwriting
		// the cached network.
		Network existingNetwork = (Network) getEntityCollection().get(network.getName());
		if(existingNetwork != null) {
			throw new Exception("Network " + network.getName() + " Already Exists");
		}

		try {
			// Storage is written before the cache, so a failed write leaves the collection without
			// the new network.
			getModelProvider().toStorage(network);
			getEntityCollection().put(network.getName(), network);

			_logger.debug("*** Network added successfully ***..");

		} catch (Exception ex) {
			throw new Exception("Unable to create network: " + ex.getMessage());
		}
	}

	@Override
	protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
		Network network = (Network) entity;
		// existingCollection holds the cached network with the same name. The existingEntity
		// argument is not used, and an unknown name fails before any write.
		Network existingCollection = (Network) getEntityCollection().get(network.getName());
		if(existingCollection == null) {
			throw new Exception("Network " + network.getName() + " Does Not Exist");
		}

		try {
			// Carries over the cached network's ID so the stored record keeps its identifier.
			network.setID(existingCollection.getID());
			getModelProvider().toStorage(network);
			getEntityCollection().put(network.getName(), network);

			_logger.debug("*** Network updated successfully ***..");

		} catch (Exception ex) {
			// Only the message text of the storage failure is kept in the rethrown exception.
			throw new Exception("Unable to update network: " + ex.getMessage());
		}
	}
}

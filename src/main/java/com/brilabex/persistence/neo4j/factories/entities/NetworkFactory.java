package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.connections.ConnectionCollection;
import com.brilabex.networks.Network;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.provider.INetworkModelProvider;
import com.brilabex.relationships.RelationshipTypes;

import org.neo4j.graphdb.Node;

/**
 * @see com.brilabex.persistence.neo4j.factories.entities.NeoModelProviderFactory
 *
 * Factory class that provides serialization and deserialization of configuration data used by the
 * {@link com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes#Network} entity.
 * 
 *
 */
class NetworkFactory extends RootEntityFactory<Network> implements INetworkModelProvider {

    @Override
    public Network fromStorage(String id) throws Exception {
        // Create our entity instance
        Network network = new Network();
        Node node = NodeUtilities.getNodeFromID(id);
        network.setID(id);

        // Read in the base root entity properties
        readRootEntityFromNeo(node, network);

        // Retrieve the static network connections
        try {
            // A missing or unreadable "connections" property is reported on standard output and
            // leaves the network without stored connections, instead of failing the load.
            ConnectionCollection connections = ConnectionCollection.fromJSON(JSONUtilities.readJSONArray((String) node
                    .getProperty("connections")));
            network.setConnections(connections);
        } catch (Exception eLoad) {
            System.out.println("Unable To Load Network Connections For " + network.getName() + " : "
                    + eLoad.getMessage());
        }

        // Retrieve the effective permission java script objects if they have not yet
        // been loaded
        readPermissionsFromNeo(node, network);
        return network;
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toStorage(Network entity) throws Exception {
        // Fetch node if it exists
        Node node = NodeUtilities.getNodeFromID(entity.getID());

        // Create if needed
        if (node == null) {
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Network);
        }

        // Store Network
        writeRootEntityToNeo(node, entity);
        // Connections are dereferenced without a null check, so they must be set before saving.
        node.setProperty("connections", JSONUtilities.writeJSONArray(entity.getConnections().toJSON()));

        return entity.getID();
    }

}

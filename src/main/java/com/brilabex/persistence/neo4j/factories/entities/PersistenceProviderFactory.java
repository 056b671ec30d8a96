/*
 * Maps a PersistenceProvider to and from one graph node: fromStorage rebuilds it from the node
 * found by id, and toStorage writes it back, creating the node first when the id finds none. Both
 * directions use RootEntityFactory helpers for the shared fields. Both also handle configuration
 * tables explicitly, because those helpers do not cover them.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.provider.IPersistenceProviderModelProvider;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.relationships.RelationshipTypes;

import org.neo4j.graphdb.Node;

/**
 * Model Provider factory for any configuration entities that derive from PersistenceProvider.
 *
 */
class PersistenceProviderFactory extends RootEntityFactory<PersistenceProvider> implements IPersistenceProviderModelProvider {

    @Override
    public PersistenceProvider fromStorage(String id) throws Exception {
        Node node = NodeUtilities.getNodeFromID(id);
        
        PersistenceProvider pp = new PersistenceProvider();
        
        // No default is given here, so a node that never stored the package name makes Neo4j
        // throw.
        String persistenceProviderPackageName = (String)node.getProperty(PersistenceProvider.PERSISTENCEPROVIDERPACKAGE_NAME);
        pp.setPersistenceProviderPackageName(persistenceProviderPackageName);

        // Defaults to false for nodes saved without the flag.
        Boolean enabled = (Boolean) node.getProperty("enabled", false);
        pp.setEnabled(enabled);
        pp.getAspects().setBooleanAspect("enabled", enabled);
        pp.setID(id);
        
        readRootEntityFromNeo(node, pp);
        readConfigurationDataFromNeo(node, pp);
        // Permissions are read separately because readRootEntityFromNeo does not load them, even
        // though writeRootEntityToNeo does write them.
        readPermissionsFromNeo(node, pp);
        
        return pp;
    }

    @Override
    public String toStorage(PersistenceProvider entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(entity.getID());
        if (node == null){
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.PersistenceProvider);
        }
        writeRootEntityToNeo(node, entity);
        
        node.setProperty(PersistenceProvider.PERSISTENCEPROVIDERPACKAGE_NAME, entity.getPersistenceProviderPackageName());
        node.setProperty("enabled", entity.getEnabled());
        
        writeConfigurationDataToNeo(node, entity);

        return entity.getID();
    }
}

/*
 * Loads and saves PersistenceProviderPackage entities whose concrete type is known only from the
 * "className" node property. fromStorage reads that name and builds an instance of the class by
 * reflection. It then fills the shared root-entity fields, configuration tables and permissions.
 * toStorage writes the same properties, so className must be saved for the entity to be readable
 * again.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.provider.IPersistenceProviderPackageModelProvider;
import com.brilabex.persistence.provider.PersistenceProviderPackage;
import com.brilabex.relationships.RelationshipTypes;

import org.neo4j.graphdb.Node;

/**
 * Model Provider factory for any configuration entities that derive from PersistenceProviderPackage.
 *
 */
class PersistenceProviderPackageFactory extends RootEntityFactory<PersistenceProviderPackage> implements IPersistenceProviderPackageModelProvider {

    @Override
    public PersistenceProviderPackage fromStorage(String id) throws Exception {
        Node node = NodeUtilities.getNodeFromID(id);
        
        String className = (String)node.getProperty("className");
        // The stored class must be on the classpath, be a PersistenceProviderPackage and have an
        // accessible no-argument constructor, or createInstance throws.
        PersistenceProviderPackage ppp = createInstance(className);
        ppp.setClassName(className);
        ppp.setID(id);

        readRootEntityFromNeo(node, ppp);
        readConfigurationDataFromNeo(node, ppp);
        readPermissionsFromNeo(node, ppp);
        
        return ppp;
    }

    @Override
    public String toStorage(PersistenceProviderPackage entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(entity.getID());
        if (node == null){
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.PersistenceProviderPackage);
        }
        writeRootEntityToNeo(node, entity);
        
        node.setProperty("className", entity.getClassName());
        
        writeConfigurationDataToNeo(node, entity);

        return entity.getID();
    }

    /**
     * Any reflection failure, including a failed cast, is rethrown as a plain Exception whose
     * message names the class.
     */
    private PersistenceProviderPackage createInstance(String className) throws Exception {
        PersistenceProviderPackage ppp = null;
        try {
            Class c = Class.forName(className);
            ppp = (PersistenceProviderPackage)c.newInstance();
            
        } catch (Exception eCreate) {
            throw new Exception("Unable to create Persistence Provider Package instance from class: " + className);
        }
        
        return ppp;
    }
}

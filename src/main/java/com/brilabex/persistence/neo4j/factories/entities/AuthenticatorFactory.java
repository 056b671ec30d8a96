/*
 * Persists authenticator entities whose concrete class is chosen at runtime. The node stores a
 * class name, and fromStorage instantiates that class reflectively before filling in enabled,
 * priority, ID, root-entity data, configuration data and permissions. toStorage writes the same
 * class name, flags and configuration back, creating an Authenticator-typed node when none exists
 * for the entity ID.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.authentication.Authenticator;

import org.neo4j.graphdb.Node;

public class AuthenticatorFactory extends RootEntityFactory<Authenticator> {

    @Override
    public Authenticator fromStorage(String id) throws Exception {
        Authenticator authenticator = null;
        Node node = NodeUtilities.getNodeFromID(id);
        String className = (String) node.getProperty("className");
        // A node without an enabled property loads as disabled.
        boolean enabled = (boolean) node.getProperty("enabled", Boolean.valueOf(false));
        int priority = (int) node.getProperty("priority", Boolean.valueOf(false));
        // The class name comes from stored data, so the node decides which Authenticator subclass
        // is built.
        authenticator = createInstance(className);
        authenticator.setClassName(className);
        authenticator.setEnabled(enabled);
        authenticator.setPriority(priority);
        authenticator.setID(id);
        readRootEntityFromNeo(node, authenticator);
        readConfigurationDataFromNeo(node, authenticator);
        readPermissionsFromNeo(node, authenticator);
        return authenticator;
    }

    @Override
    public String toStorage(Authenticator entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(entity.getID());
        if (node == null) {
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Authenticator);
        }
        writeRootEntityToNeo(node, entity);
        node.setProperty("className", entity.getClassName());
        node.setProperty("enabled", entity.getEnabled());
        node.setProperty("priority", entity.getPriority());
        writeConfigurationDataToNeo(node, entity);
        return entity.getID();
    }

    /**
     * Any failure from Class.forName, the no-argument constructor or the cast becomes one
     * Exception naming the class. For example, a stored name of a class that is not an
     * Authenticator fails here with that message, and the original cause is not attached.
     */
    @SuppressWarnings("rawtypes")
	private Authenticator createInstance(String className) throws Exception {
        Authenticator auth = null;
        try {
            Class c = Class.forName(className);
            auth = (Authenticator) c.newInstance();
        } catch (Exception eCreate) {
            throw new Exception("Unable to create Authenticator instance from class: " + className);
        }
        return auth;
    }
}

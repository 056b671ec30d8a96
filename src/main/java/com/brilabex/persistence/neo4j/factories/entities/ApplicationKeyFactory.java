/*
 * Loads and saves application-key entities as graph nodes. fromStorage builds a fresh
 * ApplicationKey from the node for an ID, and toStorage finds or creates the node, writes the
 * key's fields back and returns the entity ID.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.provider.IApplicationKeyModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.applicationkeys.ApplicationKey;

import org.neo4j.graphdb.Node;

class ApplicationKeyFactory extends RootEntityFactory<ApplicationKey>
        implements IApplicationKeyModelProvider {
    @Override
    public ApplicationKey fromStorage(String id) throws Exception {
        ApplicationKey applicationKey = new ApplicationKey();
        Node node = NodeUtilities.getNodeFromID(id);
        applicationKey.setID(id);
        // Shared root-entity data is read first, then the key-specific properties. keyId,
        // clientName and userNameReference are read without defaults, so Neo4j requires them to be
        // present on the node, while a node lacking ipWhitelist yields an empty string.
        this.readRootEntityFromNeo(node, applicationKey);
        applicationKey.setKeyID((String)node.getProperty("keyId"));
        applicationKey.setClientName((String)node.getProperty("clientName"));
        applicationKey.setIPWhitelist((String)node.getProperty("ipWhitelist", ""));
        applicationKey.setUserNameReference((String)node.getProperty("userNameReference"));
        this.readPermissionsFromNeo(node, applicationKey);
        return applicationKey;
    }

    @Override
    public String toStorage(ApplicationKey entity) throws Exception {
        String id = entity.getID();
        Node node = NodeUtilities.getNodeFromID(id);
        // A missing node means a new key. createEntityNode tags the node and gives the entity the
        // node's numeric ID, which is why the method returns entity.getID() rather than the id it
        // looked up.
        if (node == null) {
            node = this.createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.ApplicationKey);
        }

        this.writeRootEntityToNeo(node, entity);
        node.setProperty("clientName", entity.getClientName());
        node.setProperty("userNameReference", entity.getUserNameReference());
        node.setProperty("keyId", entity.getKeyID());
        node.setProperty("ipWhitelist", entity.getIPWhitelist());
        return entity.getID();
    }
}

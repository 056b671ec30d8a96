package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.groups.Group;

import org.neo4j.graphdb.Node;

/**
 * Persists a Group and its member list, stored as one JSON array string in the "members" property.
 */
public class GroupFactory extends RootEntityFactory<Group> {

    @SuppressWarnings({ "unchecked" })
    @Override
    public Group fromStorage(String id) throws Exception {
        // Create our entity instance
        Group group = new Group();
        Node node = NodeUtilities.getNodeFromID(id);
        group.setID(id);

        // Read in the base root entity properties
        readRootEntityFromNeo(node, group);

        // Retrieve the effective permission java script objects if they have not yet
        // been loaded
        readPermissionsFromNeo(node, group);

        // Retrieve the group members
        EntityReferenceTypeMap members = new EntityReferenceTypeMap();
        // Any failure reading members, such as a missing property or bad JSON, is swallowed and
        // the group keeps no members set from storage.
        try {
            EntityReferenceCollection mc = EntityReferenceCollection.fromJSON(JSONUtilities.readJSONArray((String) node.getProperty("members")));
            members.addMembers(mc);
            group.setMembers(members);
        } catch (Exception eLoadMembers) {
            // nothing we can really do
        }

        return group;
    }

    @Override
    public String toStorage(Group entity) throws Exception {
        // Check whether the entity has been persisted?
        Node node = NodeUtilities.getNodeFromID(entity.getID());

        // Create if needed
        if (node == null) {
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Group);
        }

        // Write the base class members
        writeRootEntityToNeo(node, entity);

        // Import group members if any
        if (entity.getImportedMembers() != null) {
            // Imported members are merged into the live member map and then cleared, so a second
            // save does not merge them again.
            entity.getMembers().addMembers(entity.getImportedMembers().getEntityCollection());
            entity.clearImportedMembers();
        }

        // Store Members
        node.setProperty("members", JSONUtilities.writeJSONArray(entity.getMembers().getEntityCollection().toJSON()));

        return entity.getID();
    }
}

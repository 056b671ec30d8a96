/*
 * Stores a User on one Neo4j node: root fields, enabled flag, mobile mashup, password and
 * configuration data, plus each persistent property as its own JSON-string property named with a
 * "PersistentValue." prefix.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.users.User;

import org.json.JSONObject;
import org.neo4j.graphdb.Node;

public class UserFactory extends RootEntityFactory<User> {

    @Override
    public User fromStorage(String id) throws Exception {
        User user = new User();
        Node node = NodeUtilities.getNodeFromID(id);
        user.setID(id);
        readRootEntityFromNeo(node, user);
        // An absent "enabled" key loads as enabled.
        user.setEnabled((Boolean) node.getProperty("enabled", Boolean.TRUE));
        user.setMobileMashup((String) node.getProperty("mobileMashup", ""));
        user.setPassword((String) node.getProperty("password", ""));
        readConfigurationDataFromNeo(node, user);

        String propertyName;
        for (String propName : node.getPropertyKeys()) {
            if (propName.startsWith("PersistentValue")) {
                // Strips the prefix and the one separator character after it;
                // "PersistentValue.theme" gives the name "theme".
                propertyName = propName.substring("PersistentValue".length() + 1);
                // Keys with the prefix are found by scanning every property key on the node.
                user.getPersistentProperties().put(propertyName, JSONUtilities.readJSON((String) node.getProperty(propName)));
            }
        }

        readPermissionsFromNeo(node, user);
        return user;
    }

    @Override
    public String toStorage(User entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(entity.getID());
        if (node == null) {
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.User);
        }
        writeRootEntityToNeo(node, entity);

        node.setProperty("enabled", entity.isEnabled());
        node.setProperty("mobileMashup", entity.getMobileMashup());
        node.setProperty("password", entity.getPassword());

        writeConfigurationDataToNeo(node, entity);

        for (String propName : entity.getPersistentProperties().keySet()) {
            // Each value must be a JSONObject, or the cast throws ClassCastException; the key
            // takes the dotted prefix that fromStorage strips.
            node.setProperty("PersistentValue." + propName, ((JSONObject) entity.getPersistentProperties().get(propName)).toString());
        }
        return entity.getID();
    }

}

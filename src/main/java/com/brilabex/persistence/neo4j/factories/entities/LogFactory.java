package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.logging.Log;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;

import org.neo4j.graphdb.Node;

/**
 * Persists a Log entity with its log level stored as a string property.
 */
public class LogFactory extends RootEntityFactory<Log> {

    @Override
    public Log fromStorage(String id) throws Exception {
        // Create our entity instance
        Log log = new Log();
        Node node = NodeUtilities.getNodeFromID(id);
        log.setID(id);

        // Read in the base root entity properties
        readRootEntityFromNeo(node, log);

        // Process the category log level
        log.setLogLevel((String) node.getProperty("logLevel"));

        // Retrieve the effective permission java script objects if they have not yet
        // been loaded
        readPermissionsFromNeo(node, log);

        return log;
    }

    @Override
    public String toStorage(Log entity) throws Exception {

        // Fetch node if it exists
        Node node = NodeUtilities.getNodeFromID(entity.getID());

        // Create if needed
        if (node == null) {
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Log);
        }

        // Write base members
        writeRootEntityToNeo(node, entity);

        // Store log level
        node.setProperty("logLevel", entity.getLogLevel());

        return entity.getID();
    }
}

package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.localization.LocalizationTable;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;

import org.neo4j.graphdb.Node;

/**
 * Persists a LocalizationTable using only the shared root entity fields plus its configuration
 * data.
 */
public class LocalizationTableFactory extends RootEntityFactory<LocalizationTable> {

    @Override
    public LocalizationTable fromStorage(String id) throws Exception {
        // Create our entity instance
        LocalizationTable localizationTable = new LocalizationTable();
        Node node = NodeUtilities.getNodeFromID(id);
        localizationTable.setID(id);

        // Read base properties
        readRootEntityFromNeo(node, localizationTable);

        // Read configuration data
        readConfigurationDataFromNeo(node, localizationTable);

        // Retrieve the effective permission java script objects if they have not yet
        // been loaded
        readPermissionsFromNeo(node, localizationTable);

        return localizationTable;
    }

    @Override
    public String toStorage(LocalizationTable entity) throws Exception {

        // Fetch node if it exists
        Node node = NodeUtilities.getNodeFromID(entity.getID());

        // Create if needed
        if (node == null) {
            // The node is created only on first save; later saves overwrite properties on the
            // existing node.
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.LocalizationTable);
        }

        // Write base members
        writeRootEntityToNeo(node, entity);

        // Write configuration data
        writeConfigurationDataToNeo(node, entity);

        return entity.getID();
    }
}

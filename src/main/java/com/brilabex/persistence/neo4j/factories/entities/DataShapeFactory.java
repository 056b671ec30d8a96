/*
 * Maps data-shape entities to nodes. Alongside the root-entity data and permissions, the
 * shape-specific properties are the base shape name and the field definitions, the latter
 * serialised to JSON.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.datashape.DataShape;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.provider.IDataShapeModelProvider;
import com.brilabex.relationships.RelationshipTypes;

import org.neo4j.graphdb.Node;

class DataShapeFactory extends RootEntityFactory<DataShape>
        implements IDataShapeModelProvider {

    @Override
    public DataShape fromStorage(String id) throws Exception {
        DataShape dataShape = new DataShape();
        Node node = NodeUtilities.getNodeFromID(id);
        dataShape.setID(id);
        readRootEntityFromNeo(node, dataShape);
        // A node without a base shape loads with an empty string, so shapes with no parent need no
        // stored property.
        dataShape.setBaseDataShape((String) node.getProperty("baseDataShape", ""));
        // Field definitions are read without a default and must be present as parsable JSON, or
        // loading fails.
        FieldDefinitionCollection fields = FieldDefinitionCollection.fromJSON(JSONUtilities.readJSON((String) node.getProperty("fieldDefinitions")));
        dataShape.setFields(fields);
        readPermissionsFromNeo(node, dataShape);
        return dataShape;
    }

    @Override
    public String toStorage(DataShape entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(entity.getID());
        if (node == null) {
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.DataShape);
        }
        writeRootEntityToNeo(node, entity);
        node.setProperty("baseDataShape", entity.getBaseDataShape());
        // Writes the toJSONExport form, which FieldDefinitionCollection.fromJSON must parse back
        // on load, so the two formats have to stay compatible.
        node.setProperty("fieldDefinitions", JSONUtilities.writeJSON(entity.getFields().toJSONExport()));
        return entity.getID();
    }
}

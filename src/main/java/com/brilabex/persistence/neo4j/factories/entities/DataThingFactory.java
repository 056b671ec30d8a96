/*
 * Extends the thing factory for data-table and stream things by storing an accumulated data shape
 * as one JSON string property on the thing's node.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.provider.IDataTableModelProvider;
import com.brilabex.persistence.provider.IStreamModelProvider;

import org.json.JSONObject;
import org.neo4j.graphdb.Node;

class DataThingFactory extends ThingFactory implements IDataTableModelProvider, IStreamModelProvider {

    private static final String ACCUMULATED_DATA_SHAPE_PROPERTY = "accumulatedDataShape";

    @Override
    public DataShapeDefinition getAccumulatedDataShape(String id) throws Exception {
        Node node = NodeUtilities.getNodeFromID(id);
        if (node == null) {
            return null;
        }
        String rawShape = (String)node.getProperty(ACCUMULATED_DATA_SHAPE_PROPERTY, null);
        if (rawShape == null) {
            return null;
        }
        return DataShapeDefinition.fromJSON(JSONUtilities.readJSON(rawShape));
    }

    @Override
    public void setAccumulatedDataShape(String id, DataShapeDefinition accumulatedDataShape) throws Exception {
        // A null shape leaves the node untouched rather than clearing it, so any previously stored
        // shape stays.
        if (accumulatedDataShape == null) {
            return;
        }
        JSONObject jsonDataShape = accumulatedDataShape.toJSON();
        NodeUtilities.setPropertyFromID(
                id,
                ACCUMULATED_DATA_SHAPE_PROPERTY,
                JSONUtilities.writeJSON(jsonDataShape)
        );
    }

}

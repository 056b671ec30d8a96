/*
 * Persists a Widget as a Neo4j node holding only the inherited root-entity fields. fromStorage
 * rebuilds it under the requested ID; toStorage reuses the node for the entity's ID or creates one
 * typed Widget.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.ux.widgets.Widget;

import org.neo4j.graphdb.Node;

public class WidgetFactory extends RootEntityFactory<Widget> {

    @Override
    public Widget fromStorage(String id) throws Exception {
        Widget widget = new Widget();
        Node node = NodeUtilities.getNodeFromID(id);
        widget.setID(id);
        readRootEntityFromNeo(node, widget);
        return widget;
    }

    @Override
    public String toStorage(Widget entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(entity.getID());
        if (node == null) {
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Widget);
        }
        writeRootEntityToNeo(node, entity);
        // Returns the ID the entity already carries.
        return entity.getID();
    }
}

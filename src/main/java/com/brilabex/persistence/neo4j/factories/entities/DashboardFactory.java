/*
 * Stores dashboard entities as nodes whose content is kept in a single "dashboard" property
 * holding the InfoTable as a JSON string. fromStorage rebuilds the table from that JSON, and
 * toStorage finds or creates the node and writes it back.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.provider.IDashboardModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.ux.dashboards.Dashboard;

import org.neo4j.graphdb.Node;

class DashboardFactory extends RootEntityFactory<Dashboard>
        implements IDashboardModelProvider {
    @Override
    public Dashboard fromStorage(String id) throws Exception {
        Dashboard dashboard = new Dashboard();
        Node node = NodeUtilities.getNodeFromID(id);
        dashboard.setID(id);
        this.readRootEntityFromNeo(node, dashboard);
        // The property is read without a default, so a node lacking "dashboard" cannot be loaded.
        dashboard.setDashboardContent(InfoTable.fromJSON(JSONUtilities.readJSON((String)node.getProperty("dashboard"))));
        this.readPermissionsFromNeo(node, dashboard);
        return dashboard;
    }

    @Override
    public String toStorage(Dashboard entity) throws Exception {
        // When no node matches the entity's ID, a Dashboard-typed node is created and the entity
        // takes its ID, which is what gets returned.
        Node node = NodeUtilities.getNodeFromID(entity.getID());
        if (node == null) {
            node = this.createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Dashboard);
        }

        this.writeRootEntityToNeo(node, entity);
        node.setProperty("dashboard", JSONUtilities.writeJSON(entity.getDashboardContent().toJSON()));
        return entity.getID();
    }
}

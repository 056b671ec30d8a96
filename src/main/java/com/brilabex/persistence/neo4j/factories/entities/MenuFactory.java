package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.navigation.Menu;
import com.brilabex.navigation.MenuItemCollection;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.provider.IMenuModelProvider;
import com.brilabex.relationships.RelationshipTypes;

import org.neo4j.graphdb.Node;

/**
 * Persists a Menu with its items and group references held as JSON array strings.
 */
class MenuFactory extends RootEntityFactory<Menu>  implements IMenuModelProvider {

    @Override
    public Menu fromStorage(String id) throws Exception {
        // Create our entity instance
        Menu menu = new Menu();
        Node node = NodeUtilities.getNodeFromID(id);
        menu.setID(id);

        // Read in the base root entity properties
        readRootEntityFromNeo(node, menu);

        // Read in menu specific content
        menu.setMenuLabel((String) node.getProperty("menuLabel", "???"));
        menu.setImageURL((String) node.getProperty("imageURL", ""));

        // Process Menu Items
        MenuItemCollection menuItems = MenuItemCollection.fromJSON(JSONUtilities.readJSONArray((String) node
                .getProperty("menuItems")));
        menu.setMenuItems(menuItems);

        // Process Group References
        EntityReferenceCollection groups = EntityReferenceCollection.fromJSON(JSONUtilities.readJSONArray((String) node
                .getProperty("groupReferences")));
        menu.setGroups(groups);

        // Retrieve the effective permission java script objects if they have not yet
        //been loaded
        readPermissionsFromNeo(node, menu);

        return menu;
    }

    @Override
    public String toStorage(Menu entity) throws Exception {
    	// Fetch node if it exists
        Node node = NodeUtilities.getNodeFromID(entity.getID());

        // Create if needed
        if (node == null) {
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Menu);
        }

        // Write base members
        writeRootEntityToNeo(node, entity);

        // Store Menu content
        node.setProperty("menuLabel", entity.getMenuLabel());
        node.setProperty("imageURL", entity.getImageURL());
        // Items and groups are dereferenced without a null check, so both must be set before
        // saving.
        node.setProperty("menuItems",
                JSONUtilities.writeJSONArray(entity.getMenuItems().toJSON()));
        node.setProperty("groupReferences",
                JSONUtilities.writeJSONArray(entity.getGroups().toJSON()));

        return entity.getID();
    }

}

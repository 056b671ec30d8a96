/*
 * Converts a Menu navigation entity to and from a stored document. Besides the shared root-entity
 * properties it stores the label and image URL as plain strings, and the menu items and group
 * references as JSON array text. buildModel reads the same four keys that writeEntity adds, so
 * renaming a key on one side needs the matching change on the other.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.navigation.Menu;
import com.brilabex.navigation.MenuItemCollection;

public class MenuDocumentModel extends DocumentModel {
    public MenuDocumentModel(String id, Class<? extends RootEntity> pWrapEntity) throws Exception {
        super(id, pWrapEntity);
    }

    public MenuDocumentModel(String id, RootEntity pWrappedEntity) {
        super(id, pWrappedEntity);
    }

    @Override
    public DocumentModel buildModel(EntityValueCollection pProps, boolean checkSafeFields) throws Exception {
        super.buildModel(pProps, checkSafeFields);
        setBuildModelInitialized(checkSafeFields);
        Menu entity = (Menu) getEntity();
        entity.setID(_id);
        readRootEntityProperties(pProps, entity);
        entity.setMenuLabel(pProps.getStringValue("menuLabel"));
        entity.setImageURL(pProps.getStringValue("imageURL"));
        // writeEntity stores the items as JSON array text, so the text is parsed back into an
        // array before the collection is rebuilt from it.
        MenuItemCollection menuItems = MenuItemCollection.fromJSON(
                JSONUtilities.readJSONArray(pProps.getStringValue("menuItems")));
        entity.setMenuItems(menuItems);
        EntityReferenceCollection groups = EntityReferenceCollection.fromJSON(
                JSONUtilities.readJSONArray(pProps.getStringValue("groupReferences")));
        entity.setGroups(groups);
        return this;
    }

    @Override
    public DocumentModel readEntity() throws Exception {
        // Rebuilds the entity from the values the model currently holds, with checkSafeFields off.
        return buildModel(getValueCollection(), false);
    }

    @Override
    public DocumentModel writeEntity() throws Exception {
        writeRootEntity();
        _propMap.add("menuLabel", ((Menu) _entity).getMenuLabel());
        _propMap.add("imageURL", ((Menu) _entity).getImageURL());
        // Collections go through toJSON and are written as array text, the form buildModel parses
        // back.
        _propMap.add("menuItems", JSONUtilities.writeJSONArray(((Menu) _entity).getMenuItems().toJSON()));
        _propMap.add("groupReferences", JSONUtilities.writeJSONArray(((Menu) _entity).getGroups().toJSON()));
        return this;
    }

    @Override
    public Menu getEntityObject() {
        _entity.setID(this.getId());
        return (Menu) _entity;
    }
}

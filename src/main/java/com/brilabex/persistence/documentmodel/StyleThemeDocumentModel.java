/*
 * Converts a StyleTheme entity to and from a keyed property collection, like the style definition
 * model but with binary preview bytes alongside the JSON content. buildModel stamps the model id
 * and reads the root-entity properties. It then sets the JSON content and the preview, each only
 * when its key is present. writeEntity writes the root properties, the serialized JSON content and
 * the preview bytes. readEntity rebuilds from the model's own value collection without resetting
 * the entity.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.ux.styles.StyleTheme;

public class StyleThemeDocumentModel extends DocumentModel
{
	public StyleThemeDocumentModel(String id, Class<? extends RootEntity> entityType) throws Exception
	{
		super(id, entityType);
	}
	
	public StyleThemeDocumentModel(String id, RootEntity entity)
	{
		super(id, entity);
	}

    @Override
    public DocumentModel buildModel(EntityValueCollection propertyMap, boolean resetEntity) throws Exception
    {
    	super.buildModel(propertyMap, resetEntity);
        this.setBuildModelInitialized(resetEntity);
        StyleTheme theme = (StyleTheme) this.getEntity();
        // The id is taken from the model, not the map, so it matches the id the model was built
        // for.
        theme.setID(_id);        
        this.readRootEntityProperties(propertyMap, theme);

        if(propertyMap.containsKey("content"))
        {
        	theme.setJSONContent(JSONUtilities.getJSONObjectValue((propertyMap.get("content")), true));
        }
        
        if(propertyMap.containsKey("preview"))
        {
        	// The stored value must be a byte array; any other type fails the cast with
        	// ClassCastException.
        	theme.setImportedPreview((byte[])propertyMap.getValue("preview"));        	
        }
        
        return this;
    }   
    
    @Override
    public DocumentModel readEntity() throws Exception
    {
        return this.buildModel(this.getValueCollection(), false);
    }

    @Override
    public DocumentModel writeEntity() throws Exception
    {
        this.writeRootEntity();
        _propMap.add("content", JSONUtilities.writeJSON(((StyleTheme)_entity).getJSONContent()));
        // Going through getEntityObject also copies the model id onto the entity as a side effect.
        _propMap.add("preview", getEntityObject().getImportedPreview());
        return this;
    }

	@Override
	public StyleTheme getEntityObject()
	{
		// Every call overwrites the entity id with the model id.
		_entity.setID(getId());
        return (StyleTheme) _entity;
	}
}

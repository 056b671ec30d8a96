/*
 * Converts a StyleDefinition entity to and from a keyed property collection. buildModel runs the
 * inherited setup, stamps the model id on the entity, reads the shared root-entity properties and
 * then an optional JSON "content" entry. writeEntity reverses this: it writes the root properties
 * and then serializes the JSON content back under "content". readEntity rebuilds from the model's
 * own value collection without resetting the entity.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.ux.styles.StyleDefinition;

public class StyleDefinitionDocumentModel extends DocumentModel
{
	public StyleDefinitionDocumentModel(String id, Class<? extends RootEntity> entityType) throws Exception
	{
		super(id, entityType);
	}
	
	public StyleDefinitionDocumentModel(String id, RootEntity entity)
	{
		super(id, entity);
	}

    @Override
    public DocumentModel buildModel(EntityValueCollection propertyMap, boolean resetEntity) throws Exception
    {
    	super.buildModel(propertyMap, resetEntity);
        this.setBuildModelInitialized(resetEntity);
        StyleDefinition definition = (StyleDefinition) this.getEntity();
        // The id comes from the model rather than the property map, so the entity matches the key
        // it was loaded under.
        definition.setID(_id);        
        this.readRootEntityProperties(propertyMap, definition);

        // When "content" is absent, the entity keeps whatever JSON content it already had.
        if(propertyMap.containsKey("content"))
        {
        	definition.setJSONContent(JSONUtilities.getJSONObjectValue((propertyMap.get("content")), true));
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
        _propMap.add("content", JSONUtilities.writeJSON(((StyleDefinition)_entity).getJSONContent()));
        return this;
    }

	@Override
	public StyleDefinition getEntityObject()
	{
		// Each call copies the model id onto the entity, so an id changed on the entity itself is
		// overwritten here.
		_entity.setID(getId());
        return (StyleDefinition) _entity;
	}
}

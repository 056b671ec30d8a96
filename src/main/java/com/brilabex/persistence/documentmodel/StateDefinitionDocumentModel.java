/*
 * Maps a StateDefinition entity to and from stored properties. Besides the common root-entity
 * properties, there is a single "content" value: buildModel reads it as a JSON object, and
 * writeEntity stores it as JSON text.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.ux.states.StateDefinition;

import org.json.JSONObject;

public class StateDefinitionDocumentModel extends DocumentModel
{
    public StateDefinitionDocumentModel(String id, Class<? extends RootEntity> entityClass) throws Exception
    {
        super(id, entityClass);
    }

    public StateDefinitionDocumentModel(String id, RootEntity entity)
    {
        super(id, entity);
    }

    @Override
    public DocumentModel buildModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception
    {
        super.buildModel(propertyMap, buildModel);
        
        // The flag is recorded only after the superclass build has run.
        this.setBuildModelInitialized(buildModel);
        
        StateDefinition entity = (StateDefinition)this.getEntity();
        // The entity takes its ID from the model, not from the stored properties.
        entity.setID(this._id);
        
        readRootEntityProperties(propertyMap, entity);
        
        // When "content" is absent, the entity's existing JSON content is left unchanged.
        if(propertyMap.containsKey("content"))
        {
            JSONObject content = JSONUtilities.getJSONObjectValue(propertyMap.get("content"), true);
            entity.setJSONContent(content);
        }
         
        
        return this;
    }

    @Override
    public DocumentModel readEntity() throws Exception
    {
        // readEntity rebuilds the model from its own value collection, passing false for
        // buildModel.
        return buildModel(this.getValueCollection(), false);
    }

    @Override
    public DocumentModel writeEntity() throws Exception
    {
        this.writeRootEntity();
        
        StateDefinition entity = (StateDefinition)this.getEntity();
        // The content is written as JSON text, and buildModel parses it back into a JSONObject.
        _propMap.add("content", JSONUtilities.writeJSON(entity.getJSONContent()));

        return this;
    }

    @Override
    public StateDefinition getEntityObject()
    {
        // The entity's ID is synchronized with the model ID before the entity is returned.
        this._entity.setID(this.getId());
        return (StateDefinition)this._entity;
    }

  
}

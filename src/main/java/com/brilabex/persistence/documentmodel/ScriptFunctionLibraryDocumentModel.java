/*
 * Maps a ScriptFunctionLibrary entity to and from stored properties. buildModel fills the entity
 * from an EntityValueCollection, adding the class name and function definitions to the common
 * root-entity properties. writeEntity adds both of them to _propMap, with the definitions as JSON
 * text.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.scriptfunctionlibraries.FunctionDefinitionCollection;
import com.brilabex.scriptfunctionlibraries.ScriptFunctionLibrary;
import com.brilabex.types.primitives.IPrimitiveType;

import org.json.JSONObject;

public class ScriptFunctionLibraryDocumentModel extends DocumentModel
{
    public ScriptFunctionLibraryDocumentModel(String id, Class<? extends RootEntity> entityClass) throws Exception
    {
        super(id, entityClass);
    }

    public ScriptFunctionLibraryDocumentModel(String id, RootEntity entity)
    {
        super(id, entity);
    }

    @Override
    public DocumentModel buildModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception
    {
        super.buildModel(propertyMap, buildModel);
        // The flag is recorded after the superclass build has run.
        this.setBuildModelInitialized(buildModel);
        ScriptFunctionLibrary entity = (ScriptFunctionLibrary)this.getEntity();
        // The entity takes its ID from the model, not from the stored properties.
        entity.setID(this._id);
        readRootEntityProperties(propertyMap, entity);
        // When "className" is absent, the entity keeps whatever class name it already had.
        if(propertyMap.containsKey("className"))
        {
            entity.setClassName(propertyMap.getStringValue("className"));
        }
        try
        {
            if(propertyMap.containsKey("functionDefinitions"))
            {
                JSONObject functionDefinitions = JSONUtilities.getJSONObjectValue(propertyMap.get("functionDefinitions"), true);
                // Definitions are read with SERIALIZATION_DEFAULT, while writeEntity serializes
                // them with empty options.
                FunctionDefinitionCollection functionDefinitionCollection = FunctionDefinitionCollection.fromJSON(functionDefinitions, SERIALIZATION_DEFAULT);
                entity.setFunctionDefinitions(functionDefinitionCollection);
            }
    
        }
        catch(Exception e)
        {
            // ignore function definitions that cannot be read
        }
        return this;
    }

    @Override
    public DocumentModel readEntity() throws Exception
    {
        // Reading a single entity passes false, unlike the bulk load, which passes true.
        return buildModel(this.getValueCollection(), false);
    }

    @Override
    public DocumentModel writeEntity() throws Exception
    {
        this.writeRootEntity();
        ScriptFunctionLibrary entity = (ScriptFunctionLibrary)this.getEntity();
        
        _propMap.add("className", entity.getClassName());
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        // This line requires getFunctionDefinitions to be non-null.
        _propMap.add("functionDefinitions", JSONUtilities.writeJSON(entity.getFunctionDefinitions().toJSON(options)));
        return this;
    }

    @Override
    public ScriptFunctionLibrary getEntityObject()
    {
        // The entity's ID is synchronized with the model ID before the entity is handed out.
        this._entity.setID(this.getId());
        return (ScriptFunctionLibrary)this._entity;
    }

  
}

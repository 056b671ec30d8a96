/*
 * Maps a DataAnalysisDefinition entity to and from a document's property map. Reading goes through
 * buildModel or its pre-migration variant: each fills the shared root entity properties, then
 * rebuilds the field mapping collection from the JSON held under the "dataAnalysisDefinition" key.
 * Writing does the reverse through writeEntity. Both directions work on the _entity and _propMap
 * state kept by DocumentModel, and the document id is copied onto the entity on read and again in
 * getEntityObject.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.dataanalysis.DataAnalysisDefinition;
import com.brilabex.dataanalysis.FieldMappingCollection;
import com.brilabex.entities.RootEntity;
import com.brilabex.types.primitives.IPrimitiveType;

import org.json.JSONObject;

public class DataAnalysisDefinitionDocumentModel extends DocumentModel {
    public DataAnalysisDefinitionDocumentModel(String id, Class<? extends RootEntity> entityClass) throws Exception {
        super(id, entityClass);
    }

    public DataAnalysisDefinitionDocumentModel(String id, RootEntity entity) {
        super(id, entity);
    }

    @Override
    public DocumentModel buildModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception {
        super.buildModel(propertyMap, buildModel);
        setBuildModelInitialized(buildModel);
        DataAnalysisDefinition entity = (DataAnalysisDefinition) getEntity();
        entity.setID(_id);

        readRootEntityProperties(propertyMap, entity);

        JSONObject dataObject = JSONUtilities.getJSONObjectValue(propertyMap.get("dataAnalysisDefinition"), true);
        entity.setFieldMappingCollection(FieldMappingCollection.fromJSON(dataObject));

        return this;
    }

    @Override
    public DocumentModel buildPrePPBMigratedModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception {
        super.buildPrePPBMigratedModel(propertyMap, buildModel);
        setBuildModelInitialized(buildModel);
        DataAnalysisDefinition entity = (DataAnalysisDefinition) getEntity();
        entity.setID(_id);

        readPrePPBMigratedRootEntityProperties(propertyMap, entity);

        JSONObject dataObject = JSONUtilities.getJSONObjectValue(propertyMap.get("dataAnalysisDefinition"), true);
        entity.setFieldMappingCollection(FieldMappingCollection.fromJSON(dataObject));

        return this;
    }

    @Override
    public DocumentModel readEntity() throws Exception {
        // Rebuilds the entity from the document's own stored values, passing false as the
        // buildModel flag.
        return buildModel(getValueCollection(), false);
    }

    @Override
    public DocumentModel writeEntity() throws Exception {
        writeRootEntity();

        // Field mappings are stored as a JSON string under the same key that both build methods
        // read, so renaming it on one side breaks loading.
        _propMap.add("dataAnalysisDefinition", JSONUtilities.writeJSON(((DataAnalysisDefinition)_entity).getFieldMappingCollection().toJSON()));
        return this;
    }

    @Override
    public DataAnalysisDefinition getEntityObject() {
        // Re-applies the document id so the returned entity carries it even if the entity's id was
        // changed after the build.
        _entity.setID(getId());
        return (DataAnalysisDefinition) _entity;
    }
}

/*
 * Maps a Mashup entity to and from the document model's flat property collection. The two build
 * methods copy stored values onto the entity. They differ only in the root-property reader they
 * call and the serialization option used to parse parameter definitions. writeEntity copies the
 * entity's content, preview, grid size, parameters and related entities back into _propMap for
 * storage.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.interfaces.IPreview;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.ux.mashups.Mashup;

public class MashupDocumentModel extends DocumentModel
{
    public MashupDocumentModel(String id, Class<? extends RootEntity> entityClass) throws Exception
    {
        super(id, entityClass);
    }

    public MashupDocumentModel(String id, RootEntity entity)
    {
        super(id, entity);
    }

    /**
     * Optional keys that are absent leave the entity's current values in place. The rows and
     * columns values are cast to Double, so they must be stored as Double, or the cast throws
     * ClassCastException.
     */
    public DocumentModel buildModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception
    {
        super.buildModel(propertyMap, buildModel);
        setBuildModelInitialized(buildModel);
        Mashup entity = (Mashup)getEntity();
        entity.setID(this._id);
        readRootEntityProperties(propertyMap, entity);
        if (propertyMap.containsKey("mashupContent")) {
            entity.setMashupContent(propertyMap.getStringValue("mashupContent"));
        }
        if (propertyMap.containsKey("rows")) {
            entity.setRows(((Double)propertyMap.getValue("rows")).doubleValue());
        }
        if (propertyMap.containsKey("columns")) {
            entity.setColumns(((Double)propertyMap.getValue("columns")).doubleValue());
        }
        // Starts empty so a missing or unparsable relatedEntities value still yields an empty,
        // non-null map on the entity.
        EntityReferenceCollection relatedEntityCollection = new EntityReferenceCollection();
        try
        {
            relatedEntityCollection = EntityReferenceCollection.fromJSON(JSONUtilities.readJSONArray(propertyMap.getStringValue("relatedEntities")));
        }
        // missing or unreadable related entities leave the collection empty
        catch (Exception e) {}
        EntityReferenceTypeMap relatedEntities = new EntityReferenceTypeMap();
        relatedEntities.addMembers(relatedEntityCollection);
        entity.setRelatedEntities(relatedEntities);
        // Parameter definitions are parsed with SERIALIZATION_DEFAULT here. The pre-migration path
        // uses SERIALIZATION_PSWD_MIGRATE instead.
        FieldDefinitionCollection fields = FieldDefinitionCollection.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("parameterDefinitions"), true), SERIALIZATION_DEFAULT);
        entity.setParameters(fields);

        return this;
    }

    @Override
    public DocumentModel buildPrePPBMigratedModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception {
        // Same sequence as buildModel, but root properties come from
        // readPrePPBMigratedRootEntityProperties and parameters are parsed with the migration
        // option.
        super.buildPrePPBMigratedModel(propertyMap, buildModel);
        setBuildModelInitialized(buildModel);
        Mashup entity = (Mashup)getEntity();
        entity.setID(this._id);
        readPrePPBMigratedRootEntityProperties(propertyMap, entity);
        if (propertyMap.containsKey("mashupContent")) {
            entity.setMashupContent(propertyMap.getStringValue("mashupContent"));
        }
        if (propertyMap.containsKey("rows")) {
            entity.setRows(((Double)propertyMap.getValue("rows")).doubleValue());
        }
        if (propertyMap.containsKey("columns")) {
            entity.setColumns(((Double)propertyMap.getValue("columns")).doubleValue());
        }
        EntityReferenceCollection relatedEntityCollection = new EntityReferenceCollection();
        try
        {
            relatedEntityCollection = EntityReferenceCollection.fromJSON(JSONUtilities.readJSONArray(propertyMap.getStringValue("relatedEntities")));
        }
        // missing or unreadable related entities leave the collection empty
        catch (Exception e) {}
        EntityReferenceTypeMap relatedEntities = new EntityReferenceTypeMap();
        relatedEntities.addMembers(relatedEntityCollection);
        entity.setRelatedEntities(relatedEntities);
        FieldDefinitionCollection fields = FieldDefinitionCollection.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("parameterDefinitions"), true), SERIALIZATION_PSWD_MIGRATE);
        entity.setParameters(fields);

        return this;
    }

    /**
     * Builds from the model's current value collection, passing false as the buildModel flag.
     */
    public DocumentModel readEntity() throws Exception
    {
        return buildModel(getValueCollection(), false);
    }

    /**
     * Root entity properties are written first, then the mashup-specific keys. Parameters are
     * serialized with an empty option set, and related entities are serialized as a JSON array,
     * the form both build methods read back.
     */
    public DocumentModel writeEntity() throws Exception
    {
        writeRootEntity();
        Mashup entity = (Mashup)getEntity();
        this._propMap.add("mashupContent", entity.getMashupContent());
        writePreview(entity);
        this._propMap.add("rows", entity.getRows());
        this._propMap.add("columns", entity.getColumns());
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        this._propMap.add("parameterDefinitions", JSONUtilities.writeJSON(entity.getParameters().toJSON(options)));
        this._propMap.add("relatedEntities", JSONUtilities.writeJSONArray(entity.getRelatedEntities().getEntityCollection().toJSON()));
        return this;
    }

    /**
     * Stores the imported preview, then clears it on the entity. A later write in the same session
     * therefore stores whatever getImportedPreview returns after clearing.
     */
    public DocumentModel writePreview(IPreview entity) throws Exception
    {
        this._propMap.add("preview", entity.getImportedPreview());
        entity.clearImportedPreview();
        return this;
    }

    /**
     * Copies the model's id onto the entity before returning it, so the entity's id matches the
     * model's id.
     */
    public Mashup getEntityObject()
    {
        this._entity.setID(getId());
        return (Mashup)this._entity;
    }
}

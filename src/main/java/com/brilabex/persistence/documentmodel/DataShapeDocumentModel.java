/*
 * Maps a DataShape to and from a stored property collection made of a base data shape name and
 * field definitions held as JSON. Both build methods run the base build, read the shared
 * root-entity properties and then set both values. The migrated variant swaps in the pre-PPB root
 * reader and the migration serialization constant. writeEntity writes the root properties and then
 * the same two keys, so readEntity, which rebuilds from getValueCollection, reads back the keys
 * that writeEntity stores.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.RootEntity;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.types.primitives.IPrimitiveType;

public class DataShapeDocumentModel extends DocumentModel {
	
	public DataShapeDocumentModel(String id, Class<? extends RootEntity> entityClass) throws Exception {
		super(id, entityClass);
	}

	public DataShapeDocumentModel(String id, RootEntity entity) {
		super(id, entity);
	}

	@Override
	public DocumentModel buildModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception {
		super.buildModel(propertyMap, buildModel);
		
		setBuildModelInitialized(buildModel);

		DataShape dataShape = (DataShape) getEntity();
		// Unlike the other models here, this method never sets the entity ID; getEntityObject sets
		// it instead.
		readRootEntityProperties(propertyMap, dataShape);

		// Set without a containsKey check, so an absent key still overwrites the current base data
		// shape with whatever getStringValue returns.
		dataShape.setBaseDataShape(propertyMap.getStringValue("baseDataShape"));
		// "fieldDefinitions" is also read with no presence check.
		FieldDefinitionCollection fields = FieldDefinitionCollection.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("fieldDefinitions"), true), SERIALIZATION_DEFAULT);
		dataShape.setFields(fields);
		
		return this;
	}

	@Override
	public DocumentModel buildPrePPBMigratedModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception {
		
		super.buildPrePPBMigratedModel(propertyMap, buildModel);
		
		setBuildModelInitialized(buildModel);
		
		DataShape dataShape = (DataShape) getEntity();
		this.readPrePPBMigratedRootEntityProperties(propertyMap, dataShape);
		
		dataShape.setBaseDataShape(propertyMap.getStringValue("baseDataShape"));
		
		FieldDefinitionCollection fields = FieldDefinitionCollection.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("fieldDefinitions"), true), SERIALIZATION_PSWD_MIGRATE);
		
		dataShape.setFields(fields);
		return this;
	}

	@Override
	public DocumentModel readEntity() throws Exception {
		return buildModel(getValueCollection(), false);
	}

	@Override
	public DocumentModel writeEntity() throws Exception {
		writeRootEntity();

		_propMap.add("baseDataShape", ((DataShape) _entity).getBaseDataShape());
		
		SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        // getFields must not be null, or the toJSON call throws a NullPointerException.
        _propMap.add("fieldDefinitions", JSONUtilities.writeJSON(((DataShape) _entity).getFields().toJSON(options)));

		return this;
	}

	@Override
	public DataShape getEntityObject() {
		((DataShape) _entity).setID(getId());
		return (DataShape) _entity;
	}
}

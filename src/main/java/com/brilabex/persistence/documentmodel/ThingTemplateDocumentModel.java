/*
 * Maps a ThingTemplate entity to and from the flat property map kept by DocumentModel, where
 * nested collections are stored as JSON text under fixed keys. On the read side, buildModel, or
 * buildPrePPBMigratedModel on the migration path, does the work: it casts the held entity, stamps
 * it with the document id, reads the root-entity properties and then decodes each key that is
 * present into the matching setter. writeEntity does the reverse by adding every key back into
 * _propMap. The read and write sides must agree on key names and JSON shapes for a round trip to
 * hold.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.alerts.data.AlertConfigurationCollection;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import org.json.JSONObject;

public class ThingTemplateDocumentModel extends DocumentModel {

    /**
     * Hands both arguments to DocumentModel; any checked exception from the superclass constructor
     * passes straight through.
     */
    public ThingTemplateDocumentModel(String id, Class<? extends RootEntity> entityClass) throws Exception {
        super(id, entityClass);
    }

    /**
     * Wraps an existing entity instance, as used when saving a template.
     */
    public ThingTemplateDocumentModel(String id, RootEntity entity) {
        super(id, entity);
    }

    /**
     * Fills the entity from propertyMap and returns this model. A key that is absent leaves the
     * entity's current value alone. A collection key that is present but whose value yields no
     * JSON object resets that collection to empty rather than leaving it unchanged.
     */
    @SuppressWarnings("unchecked")
    @Override
    public DocumentModel buildModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception {
        super.buildModel(propertyMap, buildModel);

        // This fresh options object is used only for remotePropertyBindings and
        // sharedConfigurationTables; the other decoded collections get SERIALIZATION_DEFAULT or no
        // options.
        SerializationOptions options = new SerializationOptions();

        setBuildModelInitialized(buildModel);

        ThingTemplate entity = (ThingTemplate) getEntity();
        // The id is set before any property is read, so the entity carries the document id even if
        // a later step throws.
        entity.setID(_id);

        readRootEntityProperties(propertyMap, entity);

        // Stored as JSON array text, matching what writeEntity writes. Any parse failure is
        // swallowed, so bad text leaves the template with an empty shape list instead of failing
        // the load. ThingShape is passed as the default relationship type.
        if (propertyMap.containsKey("implementedShapes")) {
            EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
            try {
                implementedShapes = EntityReferenceCollection.fromJSONWithDefault(
                        JSONUtilities.readJSONArray(propertyMap.getStringValue("implementedShapes")),
                        RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
            }
            catch (Exception e) {
            }
            entity.setImplementedThingShapes(implementedShapes);
        }

        if (propertyMap.containsKey("thingShape")) {
            // fromJSON yields a pending result that is waited on with a bound of 30
            // SerializationUtilities.DEFAULT_UNIT. Unlike implementedShapes, a failure or a
            // timeout here propagates out of buildModel.
            ThingShapeImplementation thingShape = ThingShapeImplementation.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("thingShape"),
                    true), SERIALIZATION_DEFAULT).get(30, SerializationUtilities.DEFAULT_UNIT);
            entity.setInstanceShape(new ThingShapeInstance(thingShape));
        }

        // The same pattern is used for each collection key below. Start from an empty collection,
        // and replace it only when the stored value is a JSON object. For example, a stored null
        // yields an empty binding set.
        if (propertyMap.containsKey("propertyBindings")) {
            LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();
            JSONObject localPropertyBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("propertyBindings"),
                    false);
            if (localPropertyBindingJSONObject != null) {
                localPropertyBindings = LocalPropertyBindingCollection.fromJSON(localPropertyBindingJSONObject,
                        SERIALIZATION_DEFAULT);
            }
            entity.setLocalPropertyBindings(localPropertyBindings);
        }

        // Decoded with the local options object, not SERIALIZATION_DEFAULT.
        if (propertyMap.containsKey("remotePropertyBindings")) {
            RemotePropertyBindingCollection remotePropertyBindings = new RemotePropertyBindingCollection();
            JSONObject remotePropertyBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("remotePropertyBindings"),
                    false);
            if (remotePropertyBindingJSONObject != null) {
                remotePropertyBindings = RemotePropertyBindingCollection.fromJSON(remotePropertyBindingJSONObject,
                        options);
            }
            entity.setRemotePropertyBindings(remotePropertyBindings);
        }

        // Service and event bindings are decoded without any serialization options, both here and
        // in the migration path.
        if (propertyMap.containsKey("remoteServiceBindings")) {
            RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();
            JSONObject remoteServiceBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("remoteServiceBindings"),
                    false);
            if (remoteServiceBindingJSONObject != null) {
                remoteServiceBindings = RemoteServiceBindingCollection.fromJSON(remoteServiceBindingJSONObject);
            }
            entity.setRemoteServiceBindings(remoteServiceBindings);
        }

        if (propertyMap.containsKey("remoteEventBindings")) {
            RemoteEventBindingCollection remoteEventBindings = new RemoteEventBindingCollection();
            JSONObject remoteEventBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("remoteEventBindings"),
                    false);
            if (remoteEventBindingJSONObject != null) {
                remoteEventBindings = RemoteEventBindingCollection.fromJSON(remoteEventBindingJSONObject);
            }
            entity.setRemoteEventBindings(remoteEventBindings);
        }

        if (propertyMap.containsKey("alertConfigurations")) {
            AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
            JSONObject alertConfigurationSettingsJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("alertConfigurations"),
                    false);
            if (alertConfigurationSettingsJSONObject != null) {
                alertConfigurationSettings = AlertConfigurationCollection.fromJSON(
                        alertConfigurationSettingsJSONObject, SERIALIZATION_DEFAULT);
            }

            entity.setAlertConfigurations(alertConfigurationSettings);
        }

        // Plain string properties are copied as stored, with no parsing.
        if (propertyMap.containsKey("thingPackage")) {
            entity.setThingPackageName(propertyMap.getStringValue("thingPackage"));
        }

        if (propertyMap.containsKey("baseThingTemplate")) {
            entity.setBaseThingTemplateName(propertyMap.getStringValue("baseThingTemplate"));
        }

        if (propertyMap.containsKey("valueStream")) {
            entity.setValueStreamName(propertyMap.getStringValue("valueStream"));
        }

        // Decoded with the same fresh options that the provider's setSharedConfigurationTables
        // uses when writing this key directly.
        if (propertyMap.containsKey("sharedConfigurationTables")) {
            ConfigurationTableCollection sharedConfigurationData = new ConfigurationTableCollection();
            JSONObject jsonContentObject = JSONUtilities.getJSONObjectValue(propertyMap.get("sharedConfigurationTables"),
                    false);
            if (jsonContentObject != null) {
                sharedConfigurationData = ConfigurationTableCollection.fromJSON(jsonContentObject, options);
            }
            entity.setSharedConfigurationData(sharedConfigurationData);
        }

        return this;
    }

    /**
     * Same keys, order and empty-collection rules as buildModel, but for documents that still need
     * migration. Root properties come through readPrePPBMigratedRootEntityProperties, and
     * thingShape, local and remote property bindings, alerts and shared tables are decoded with
     * SERIALIZATION_PSWD_MIGRATE. A change to one build method usually has to be mirrored in the
     * other.
     */
    @SuppressWarnings("unchecked")
    @Override
    public DocumentModel buildPrePPBMigratedModel(EntityValueCollection propertyMap, boolean buildModel)
            throws Exception {
        super.buildPrePPBMigratedModel(propertyMap, buildModel);

        setBuildModelInitialized(buildModel);

        ThingTemplate entity = (ThingTemplate) getEntity();
        entity.setID(_id);

        readPrePPBMigratedRootEntityProperties(propertyMap, entity);

        if (propertyMap.containsKey("implementedShapes")) {
            EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
            try {
                implementedShapes = EntityReferenceCollection.fromJSONWithDefault(
                        JSONUtilities.readJSONArray(propertyMap.getStringValue("implementedShapes")),
                        RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
            }
            catch (Exception e) {
            }
            entity.setImplementedThingShapes(implementedShapes);
        }

        if (propertyMap.containsKey("thingShape")) {
            // Same bounded wait as in buildModel, with only the serialization options changed.
            ThingShapeImplementation thingShape = ThingShapeImplementation.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("thingShape"),
                    true), SERIALIZATION_PSWD_MIGRATE).get(30, SerializationUtilities.DEFAULT_UNIT);
            entity.setInstanceShape(new ThingShapeInstance(thingShape));
        }

        if (propertyMap.containsKey("propertyBindings")) {
            LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();
            JSONObject localPropertyBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("propertyBindings"),
                    false);
            if (localPropertyBindingJSONObject != null) {
                localPropertyBindings = LocalPropertyBindingCollection.fromJSON(localPropertyBindingJSONObject,
                        SERIALIZATION_PSWD_MIGRATE);
            }
            entity.setLocalPropertyBindings(localPropertyBindings);
        }

        if (propertyMap.containsKey("remotePropertyBindings")) {
            RemotePropertyBindingCollection remotePropertyBindings = new RemotePropertyBindingCollection();
            JSONObject remotePropertyBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("remotePropertyBindings"),
                    false);
            if (remotePropertyBindingJSONObject != null) {
                // Here remote property bindings use SERIALIZATION_PSWD_MIGRATE, whereas buildModel
                // uses a fresh SerializationOptions.
                remotePropertyBindings = RemotePropertyBindingCollection.fromJSON(remotePropertyBindingJSONObject,
                        SERIALIZATION_PSWD_MIGRATE);
            }
            entity.setRemotePropertyBindings(remotePropertyBindings);
        }

        if (propertyMap.containsKey("remoteServiceBindings")) {
            RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();
            JSONObject remoteServiceBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("remoteServiceBindings"),
                    false);
            if (remoteServiceBindingJSONObject != null) {
                remoteServiceBindings = RemoteServiceBindingCollection.fromJSON(remoteServiceBindingJSONObject);
            }
            entity.setRemoteServiceBindings(remoteServiceBindings);
        }

        if (propertyMap.containsKey("remoteEventBindings")) {
            RemoteEventBindingCollection remoteEventBindings = new RemoteEventBindingCollection();
            JSONObject remoteEventBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("remoteEventBindings"),
                    false);
            if (remoteEventBindingJSONObject != null) {
                remoteEventBindings = RemoteEventBindingCollection.fromJSON(remoteEventBindingJSONObject);
            }
            entity.setRemoteEventBindings(remoteEventBindings);
        }

        if (propertyMap.containsKey("alertConfigurations")) {
            AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
            JSONObject alertConfigurationSettingsJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("alertConfigurations"),
                    false);
            if (alertConfigurationSettingsJSONObject != null) {
                alertConfigurationSettings = AlertConfigurationCollection.fromJSON(
                        alertConfigurationSettingsJSONObject, SERIALIZATION_PSWD_MIGRATE);
            }

            entity.setAlertConfigurations(alertConfigurationSettings);
        }

        if (propertyMap.containsKey("thingPackage")) {
            entity.setThingPackageName(propertyMap.getStringValue("thingPackage"));
        }

        if (propertyMap.containsKey("baseThingTemplate")) {
            entity.setBaseThingTemplateName(propertyMap.getStringValue("baseThingTemplate"));
        }

        if (propertyMap.containsKey("valueStream")) {
            entity.setValueStreamName(propertyMap.getStringValue("valueStream"));
        }

        if (propertyMap.containsKey("sharedConfigurationTables")) {
            ConfigurationTableCollection sharedConfigurationData = new ConfigurationTableCollection();
            JSONObject jsonContentObject = JSONUtilities.getJSONObjectValue(propertyMap.get("sharedConfigurationTables"),
                    false);
            if (jsonContentObject != null) {
                // Also switches from fresh options to SERIALIZATION_PSWD_MIGRATE.
                sharedConfigurationData = ConfigurationTableCollection.fromJSON(jsonContentObject,
                        SERIALIZATION_PSWD_MIGRATE);
            }
            entity.setSharedConfigurationData(sharedConfigurationData);
        }

        return this;
    }

    @Override
    public DocumentModel readEntity() throws Exception {
        // Rebuilds the entity from the model's current value collection, passing false as the
        // buildModel flag.
        return buildModel(getValueCollection(), false);
    }

    @Override
    public DocumentModel writeEntity() throws Exception {
        // Root properties go in first; the template-specific keys below are then added to the same
        // _propMap.
        writeRootEntity();
        ThingTemplate entity = (ThingTemplate) getEntity();
        // Every key is written unconditionally, and each getter's result is dereferenced, so the
        // instance shape and every collection must be non-null before saving. The shape's toJSON
        // result is waited on with get() and no time bound, unlike the 30-unit wait on read.
        _propMap.add("thingShape",
                JSONUtilities.writeJSON(entity.getInstanceShape().toJSON(SERIALIZATION_DEFAULT).get()));
        _propMap.add("thingPackage", entity.getThingPackageName());
        _propMap.add("baseThingTemplate", entity.getBaseThingTemplateName());
        _propMap.add("valueStream", entity.getValueStreamName());

        _propMap.add("propertyBindings",
                JSONUtilities.writeJSON(entity.getLocalPropertyBindings().toJSON(SERIALIZATION_DEFAULT)));

        _propMap.add("remotePropertyBindings",
                JSONUtilities.writeJSON(entity.getRemotePropertyBindings().toJSON(SERIALIZATION_DEFAULT)));

        // Written without options, matching the option-less fromJSON calls on read.
        _propMap.add("remoteServiceBindings", JSONUtilities.writeJSON(entity.getRemoteServiceBindings().toJSON()));

        _propMap.add("remoteEventBindings", JSONUtilities.writeJSON(entity.getRemoteEventBindings().toJSON()));

        _propMap.add("alertConfigurations",
                JSONUtilities.writeJSON(entity.getAlertConfigurations().toJSON(SERIALIZATION_DEFAULT)));

        // The only value written as a JSON array, which is why the read side parses it with
        // readJSONArray rather than getJSONObjectValue.
        _propMap.add("implementedShapes", JSONUtilities.writeJSONArray(entity.getImplementedThingShapes().toJSON()));
        _propMap.add("sharedConfigurationTables",
                JSONUtilities.writeJSON(entity.getSharedConfigurationData().toJSON(SERIALIZATION_DEFAULT)));
        return this;
    }

    @Override
    public ThingTemplate getEntityObject() {
        // The id is re-applied from getId on every call, so the returned template always carries
        // the model's id.
        _entity.setID(getId());
        return (ThingTemplate) _entity;
    }
}

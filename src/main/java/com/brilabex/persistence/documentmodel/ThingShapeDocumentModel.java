/*
 * Maps a ThingShape entity to and from a flat key/value document for persistence. buildModel and
 * buildPrePPBMigratedModel read an EntityValueCollection into the entity held by the DocumentModel
 * base. Each first calls the base class and a root-entity reader, then reads the class name, the
 * shape itself, alert configurations and four binding collections. The two differ only in the
 * root-entity reader and in passing SERIALIZATION_PSWD_MIGRATE instead of SERIALIZATION_DEFAULT.
 * writeEntity goes the other way, adding each part to _propMap as a JSON string, while readEntity
 * feeds getValueCollection() into buildModel and getEntityObject hands back the entity stamped
 * with the document id.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.metadata.collections.ServiceMappingCollection;
import com.brilabex.subscriptions.collections.SubscriptionCollection;
import com.brilabex.system.subsystems.alerts.data.AlertConfigurationCollection;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.primitives.IPrimitiveType;

import org.json.JSONObject;

/**
 * A document model representation of a {@link ThingShape}.
 *
 */
public class ThingShapeDocumentModel extends DocumentModel {

	/**
	 * Passes the id and entity class straight to the base constructor, whose declared Exception is
	 * passed on to the caller.
	 */
	public ThingShapeDocumentModel(String id, Class<? extends RootEntity> entityClass) throws Exception {
		super(id, entityClass);
	}
	
	/**
	 * Wraps an existing entity under the given id; readEntity fills this same entity in place, and
	 * writeEntity serialises it.
	 */
	public ThingShapeDocumentModel(String id, RootEntity entity) {
		super(id, entity);
	}
	
	/**
	 * Fills the entity from propertyMap and returns this model. Each section runs only when its
	 * key is present, so a missing key leaves the entity's current value untouched. The buildModel
	 * flag goes to the base class first and is then recorded with setBuildModelInitialized.
	 */
	@Override
	public DocumentModel buildModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception {
		super.buildModel(propertyMap, buildModel);
		setBuildModelInitialized(buildModel);
		
		// The cast assumes the model wraps a ThingShape, which the provider arranges by always
		// passing one; the document id then overwrites whatever ID the entity carried.
		ThingShape entity = (ThingShape)getEntity();
		entity.setID(_id);
		
		// Read all root entity properties.
		readRootEntityProperties(propertyMap, entity);
		
		// Read class name of this ThingShape.
        if(propertyMap.containsKey("className")) {
        	entity.setClassName(propertyMap.getStringValue("className"));
        }

        // If this is using an instance implementation of ThingShape then we need to
        // parse out the collections and set the instance values.
        if(propertyMap.containsKey("thingShape")) {
            // A stored "thingShape" object replaces the whole instance shape at once, and the
            // separate definition keys in the else branch are ignored even if present. The parse
            // result is waited on for up to 30 units of SerializationUtilities.DEFAULT_UNIT before
            // the implementation is used.
            ThingShapeImplementation thingShapeImplementation = ThingShapeImplementation.fromJSON(
                    JSONUtilities.getJSONObjectValue(propertyMap.get("thingShape"), true), SERIALIZATION_DEFAULT)
                    .get(30, SerializationUtilities.DEFAULT_UNIT);
            // Seed the instance shape with the thing shape.
            entity.setInstanceShape(new ThingShapeInstance(thingShapeImplementation));
        } else {
			// Reached only for documents without a "thingShape" key; writeEntity always writes
			// that key, so documents it produced never take this branch. Each collection is set on
			// the entity's current instance shape, which must already exist here.
			if(propertyMap.containsKey("propertyDefinitions")) {
				PropertyDefinitionCollection thingPropertyDefinitions = PropertyDefinitionCollection.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("propertyDefinitions"), true),
						SERIALIZATION_DEFAULT);
				entity.getInstanceShape().setPropertyDefinitions(thingPropertyDefinitions);
			}

			if(propertyMap.containsKey("serviceDefinitions")) {
				ServiceDefinitionCollection thingServiceDefinitions = ServiceDefinitionCollection.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("serviceDefinitions"), true),
						SERIALIZATION_DEFAULT);
				entity.getInstanceShape().setServiceDefinitions(thingServiceDefinitions);
			}

			if(propertyMap.containsKey("eventDefinitions")) {
				EventDefinitionCollection thingEventDefinitions = EventDefinitionCollection.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("eventDefinitions"), true),
						SERIALIZATION_DEFAULT);
				entity.getInstanceShape().setEventDefinitions(thingEventDefinitions);
			}

			if(propertyMap.containsKey("serviceImplementations")) {
				ServiceImplementationCollection thingServiceImplementations = ServiceImplementationCollection.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("serviceImplementations"), true),
						SERIALIZATION_DEFAULT);
				entity.getInstanceShape().setServiceImplementations(thingServiceImplementations);
			}

			if (propertyMap.containsKey("serviceMappings")) {
				// Unlike its neighbours, the service mappings parser is called without a
				// serialization mode.
				ServiceMappingCollection thingServiceMappings = ServiceMappingCollection.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("serviceMappings"), true));
				entity.getInstanceShape().setServiceMappings(thingServiceMappings);
			}

			if(propertyMap.containsKey("subscriptions")) {
				SubscriptionCollection subscriptions = SubscriptionCollection.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("subscriptions"), true),
						SERIALIZATION_DEFAULT);
				entity.getInstanceShape().setSubscriptions(subscriptions);
			}

			// End of instance shape deserialization.
		}

		// In this section and the four binding sections below, getJSONObjectValue is called with
		// false and its result is checked for null. When it is null, an empty collection is still
		// set, so a key that is present but yields no object clears whatever the entity held
		// instead of leaving it as it was.
		if (propertyMap.containsKey("alertConfigurations")) {
			AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();

			JSONObject alertConfigurationSettingsJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("alertConfigurations"), false);
			if (alertConfigurationSettingsJSONObject != null) {
				alertConfigurationSettings = AlertConfigurationCollection.fromJSON(
						alertConfigurationSettingsJSONObject, SERIALIZATION_DEFAULT);
			}

			entity.setAlertConfigurations(alertConfigurationSettings);
		}
		
		if (propertyMap.containsKey("propertyBindings")) {
			LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();

			JSONObject localPropertyBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("propertyBindings"), false);
			if (localPropertyBindingJSONObject != null) {
				localPropertyBindings = LocalPropertyBindingCollection.fromJSON(
						localPropertyBindingJSONObject, SERIALIZATION_DEFAULT);
			}

			entity.setLocalPropertyBindings(localPropertyBindings);
		}
		
		if (propertyMap.containsKey("remotePropertyBindings")) {
			RemotePropertyBindingCollection remotePropertyBindings = new RemotePropertyBindingCollection();

			JSONObject remotePropertyBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("remotePropertyBindings"), false);
			if (remotePropertyBindingJSONObject != null) {
				remotePropertyBindings = RemotePropertyBindingCollection.fromJSON(
						remotePropertyBindingJSONObject, SERIALIZATION_DEFAULT);
			}

			entity.setRemotePropertyBindings(remotePropertyBindings);
		}
		
		if (propertyMap.containsKey("remoteServiceBindings")) {
			RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();

			// Remote service and event bindings are parsed without a serialization mode, matching
			// writeEntity, which writes them with a plain toJSON().
			JSONObject remoteServiceBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("remoteServiceBindings"), false);
			if (remoteServiceBindingJSONObject != null) {
				remoteServiceBindings = RemoteServiceBindingCollection.fromJSON(
						remoteServiceBindingJSONObject);
			}

			entity.setRemoteServiceBindings(remoteServiceBindings);
		}
		
		if (propertyMap.containsKey("remoteEventBindings")) {
			RemoteEventBindingCollection remoteEventBindings = new RemoteEventBindingCollection();

			JSONObject remoteEventBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("remoteEventBindings"), false);
			if (remoteEventBindingJSONObject != null) {
				remoteEventBindings = RemoteEventBindingCollection.fromJSON(
						remoteEventBindingJSONObject);
			}

			entity.setRemoteEventBindings(remoteEventBindings);
		}
		
		return this;
	}

	/**
	 * Same steps as buildModel for documents stored before the PPB migration: the base call and
	 * readPrePPBMigratedRootEntityProperties replace their buildModel counterparts, and every
	 * parser that accepts a mode gets SERIALIZATION_PSWD_MIGRATE. No section code is shared
	 * between the two methods, so any added or renamed key has to be changed in both.
	 */
	@Override
	public DocumentModel buildPrePPBMigratedModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception {
		super.buildPrePPBMigratedModel(propertyMap, buildModel);
		setBuildModelInitialized(buildModel);

		ThingShape entity = (ThingShape) getEntity();
		entity.setID(_id);

		// Read all pre-PPB migrated root entity properties.
		readPrePPBMigratedRootEntityProperties(propertyMap, entity);

		// Read class name of this ThingShape.
		if (propertyMap.containsKey("className")) {
			entity.setClassName(propertyMap.getStringValue("className"));
		}

		// If this is using an instance implementation of ThingShape then we need to
		// parse out the collections and set the instance values.
		if (propertyMap.containsKey("thingShape")) {
			ThingShapeImplementation thingShapeImplementation = ThingShapeImplementation.fromJSON(
					JSONUtilities.getJSONObjectValue(propertyMap.get("thingShape"), true), SERIALIZATION_PSWD_MIGRATE)
					.get(30, SerializationUtilities.DEFAULT_UNIT);
			// Seed the instance shape with the thing shape.
			entity.setInstanceShape(new ThingShapeInstance(thingShapeImplementation));
		} else {
			if (propertyMap.containsKey("propertyDefinitions")) {
				PropertyDefinitionCollection thingPropertyDefinitions = PropertyDefinitionCollection.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("propertyDefinitions"), true),
						SERIALIZATION_PSWD_MIGRATE);
				entity.getInstanceShape().setPropertyDefinitions(thingPropertyDefinitions);
			}

			if (propertyMap.containsKey("serviceDefinitions")) {
				ServiceDefinitionCollection thingServiceDefinitions = ServiceDefinitionCollection.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("serviceDefinitions"), true),
						SERIALIZATION_PSWD_MIGRATE);
				entity.getInstanceShape().setServiceDefinitions(thingServiceDefinitions);
			}

			if (propertyMap.containsKey("eventDefinitions")) {
				EventDefinitionCollection thingEventDefinitions = EventDefinitionCollection.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("eventDefinitions"), true),
						SERIALIZATION_PSWD_MIGRATE);
				entity.getInstanceShape().setEventDefinitions(thingEventDefinitions);
			}

			if (propertyMap.containsKey("serviceImplementations")) {
				ServiceImplementationCollection thingServiceImplementations = ServiceImplementationCollection.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("serviceImplementations"), true),
						SERIALIZATION_PSWD_MIGRATE);
				entity.getInstanceShape().setServiceImplementations(thingServiceImplementations);
			}

			// Service mappings, remote service bindings and remote event bindings take no mode
			// here either, so they are read exactly as in buildModel.
			if (propertyMap.containsKey("serviceMappings")) {
				ServiceMappingCollection thingServiceMappings = ServiceMappingCollection.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("serviceMappings"), true));
				entity.getInstanceShape().setServiceMappings(thingServiceMappings);
			}

			if(propertyMap.containsKey("subscriptions")) {
				SubscriptionCollection subscriptions = SubscriptionCollection.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("subscriptions"), true),
						SERIALIZATION_PSWD_MIGRATE);
				entity.getInstanceShape().setSubscriptions(subscriptions);
			}

			// End of instance shape deserialization.
		}

		if (propertyMap.containsKey("alertConfigurations")) {
			AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();

			JSONObject alertConfigurationSettingsJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("alertConfigurations"), false);
			if (alertConfigurationSettingsJSONObject != null) {
				alertConfigurationSettings = AlertConfigurationCollection.fromJSON(
						alertConfigurationSettingsJSONObject, SERIALIZATION_PSWD_MIGRATE);
			}

			entity.setAlertConfigurations(alertConfigurationSettings);
		}

		if (propertyMap.containsKey("propertyBindings")) {
			LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();

			JSONObject localPropertyBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("propertyBindings"), false);
			if (localPropertyBindingJSONObject != null) {
				localPropertyBindings = LocalPropertyBindingCollection.fromJSON(
						localPropertyBindingJSONObject, SERIALIZATION_PSWD_MIGRATE);
			}

			entity.setLocalPropertyBindings(localPropertyBindings);
		}

		if (propertyMap.containsKey("remotePropertyBindings")) {
			RemotePropertyBindingCollection remotePropertyBindings = new RemotePropertyBindingCollection();

			JSONObject remotePropertyBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("remotePropertyBindings"), false);
			if (remotePropertyBindingJSONObject != null) {
				remotePropertyBindings = RemotePropertyBindingCollection.fromJSON(
						remotePropertyBindingJSONObject, SERIALIZATION_PSWD_MIGRATE);
			}

			entity.setRemotePropertyBindings(remotePropertyBindings);
		}

		if (propertyMap.containsKey("remoteServiceBindings")) {
			RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();

			JSONObject remoteServiceBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("remoteServiceBindings"), false);
			if (remoteServiceBindingJSONObject != null) {
				remoteServiceBindings = RemoteServiceBindingCollection.fromJSON(
						remoteServiceBindingJSONObject);
			}

			entity.setRemoteServiceBindings(remoteServiceBindings);
		}

		if (propertyMap.containsKey("remoteEventBindings")) {
			RemoteEventBindingCollection remoteEventBindings = new RemoteEventBindingCollection();

			JSONObject remoteEventBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("remoteEventBindings"), false);
			if (remoteEventBindingJSONObject != null) {
				remoteEventBindings = RemoteEventBindingCollection.fromJSON(
						remoteEventBindingJSONObject);
			}

			entity.setRemoteEventBindings(remoteEventBindings);
		}

		return this;
	}
	
	/**
	 * Reads the stored values from getValueCollection() and fills the entity through buildModel
	 * with the flag set to false; only the current-format path is used here, never
	 * buildPrePPBMigratedModel.
	 */
	@Override
    public DocumentModel readEntity() throws Exception {
        return buildModel(getValueCollection(), false);
    }

	/**
	 * Writes the root entity properties first, then adds one entry per ThingShape part to
	 * _propMap, each collection turned into JSON and then into a string by
	 * JSONUtilities.writeJSON. Every getter here is dereferenced directly, so the instance shape
	 * and each collection must be non-null. The provider calls this before model.toStorage().
	 */
	@Override
	public DocumentModel writeEntity() throws Exception {
		// Write all root entity properties.
		writeRootEntity();
		ThingShape entity = (ThingShape)getEntity();
		_propMap.add("className", entity.getClassName());
		// The instance shape is always written whole under "thingShape", so reading it back always
		// takes the single-object path in buildModel; its toJSON result is taken with get() and no
		// timeout, unlike the timed wait on read.
		_propMap.add("thingShape", JSONUtilities.writeJSON(entity.getInstanceShape().toJSON(SERIALIZATION_DEFAULT).get()));
		_propMap.add("alertConfigurations", JSONUtilities.writeJSON(entity.getAlertConfigurations().toJSON(SERIALIZATION_DEFAULT)));
		_propMap.add("propertyBindings", JSONUtilities.writeJSON(entity.getLocalPropertyBindings().toJSON(SERIALIZATION_DEFAULT)));
		_propMap.add("remotePropertyBindings", JSONUtilities.writeJSON(entity.getRemotePropertyBindings().toJSON(SERIALIZATION_DEFAULT)));
		// These two bindings are written without a serialization mode, matching the mode-free
		// parsers used on read.
		_propMap.add("remoteServiceBindings", JSONUtilities.writeJSON(entity.getRemoteServiceBindings().toJSON()));
		_propMap.add("remoteEventBindings", JSONUtilities.writeJSON(entity.getRemoteEventBindings().toJSON()));
		
		return this;

	}

	/**
	 * Sets the entity's ID from getId() before returning it, so the caller gets the document id
	 * even if the entity was wrapped under another; the cast again assumes a ThingShape.
	 */
	@Override
	public ThingShape getEntityObject() {
		_entity.setID(getId());
		return (ThingShape) _entity;
	}
}

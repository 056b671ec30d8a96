/*
 * Maps a Thing to and from a flat collection of stored values keyed by name, many of which hold
 * JSON text. buildModel and buildPrePPBMigratedModel read that collection into the Thing held by
 * this model. They parse the implemented shapes, the four binding collections, the alert
 * configurations and the instance shape, then copy these and the plain fields onto the Thing.
 * writeEntity does the reverse under the same keys. readEntity runs buildModel over the model's
 * stored value collection, and getEntityObject then turns the built Thing into a live instance.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.alerts.data.AlertConfigurationCollection;
import com.brilabex.things.Thing;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.primitives.IPrimitiveType;

import org.json.JSONObject;

public class ThingDocumentModel extends DocumentModel{
	public ThingDocumentModel(String id, Class<? extends RootEntity> entityClass) throws Exception {
		super(id,entityClass);
	}

	public ThingDocumentModel(String id, RootEntity entity) {
		super(id,entity);
	}
	
	@Override
	public DocumentModel buildModel(final EntityValueCollection propertyMap, boolean buildModel) throws Exception {
		// The base class does its part of the build first; the flag passed in is then recorded on
		// this model before any Thing fields are read.
		super.buildModel(propertyMap, buildModel);
		this.setBuildModelInitialized(buildModel);
		// The entity takes the model's id so that it matches the document it is being read from.
		this._entity.setID(this._id);
		
		// Starts as an empty collection, so a missing or unreadable implementedShapes value leaves
		// the Thing with no implemented shapes instead of failing the build.
		EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
		try{
			// Entries that carry no relationship type of their own get the ThingShape type. Any
			// exception thrown here is swallowed by the catch below.
			implementedShapes =  EntityReferenceCollection.fromJSONWithDefault(JSONUtilities.readJSONArray(propertyMap.getStringValue("implementedShapes")), RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
		} catch (Exception ex) {
			//Do nothing
		}
		
		LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();
		String localPropertyBindingJSON = propertyMap.getStringValue("propertyBindings");
		// A missing propertyBindings value keeps the empty collection. Text that is present but
		// not valid JSON is not caught, so it fails the whole build.
		if (localPropertyBindingJSON != null) {
			localPropertyBindings = LocalPropertyBindingCollection.fromJSON(JSONUtilities.readJSON(localPropertyBindingJSON), SERIALIZATION_DEFAULT);
		}
		
		RemotePropertyBindingCollection remotePropertyBindings = new RemotePropertyBindingCollection();
		// Each of the next three blocks follows one rule: when no JSON object comes back, the
		// empty collection created just above is kept.
		JSONObject remotePropertyBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("remotePropertyBindings"), false);
		if(remotePropertyBindingJSONObject != null) {
			remotePropertyBindings = RemotePropertyBindingCollection.fromJSON(remotePropertyBindingJSONObject, SERIALIZATION_DEFAULT);
		}
		
		RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();
		JSONObject remoteServiceBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("remoteServiceBindings"), false);
		if(remoteServiceBindingJSONObject != null) {
			// Service and event bindings are parsed with no serialization mode. This matches
			// writeEntity, which writes them with a plain toJSON().
			remoteServiceBindings = RemoteServiceBindingCollection.fromJSON(remoteServiceBindingJSONObject);
		}
		
		RemoteEventBindingCollection remoteEventBindings = new RemoteEventBindingCollection();
		JSONObject remoteEventBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("remoteEventBindings"), false);
		if(remoteEventBindingJSONObject != null) {
			remoteEventBindings = RemoteEventBindingCollection.fromJSON(remoteEventBindingJSONObject);
		}
		
		AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
		JSONObject alertConfigurationSettingsJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("alertConfigurations"), false);
		if(alertConfigurationSettingsJSONObject != null) {
			alertConfigurationSettings = AlertConfigurationCollection.fromJSON(alertConfigurationSettingsJSONObject, SERIALIZATION_DEFAULT);
		}

		// The held entity must be a Thing; any other type fails here with a ClassCastException.
		final Thing thing = (Thing)this.getEntity();
		// The shared root entity fields are filled in before the Thing-specific setters below.
		this.readRootEntityProperties(propertyMap, thing);

		thing.setLocalPropertyBindings(localPropertyBindings);
		thing.setRemotePropertyBindings(remotePropertyBindings);
		thing.setRemoteServiceBindings(remoteServiceBindings);
		thing.setRemoteEventBindings(remoteEventBindings);
		thing.setAlertConfigurations(alertConfigurationSettings);
		// Unlike the bindings, thingShape has no null guard, so a missing value fails the build.
		// The parse result is waited on for at most 30 of SerializationUtilities.DEFAULT_UNIT, and
		// a slower result makes get throw.
		ThingShapeImplementation thingShape = ThingShapeImplementation.fromJSON(JSONUtilities.readJSON(propertyMap.getStringValue("thingShape")), SERIALIZATION_DEFAULT).get(30, SerializationUtilities.DEFAULT_UNIT);
		thing.setInstanceShape(new ThingShapeInstance(thingShape));
		thing.setImplementedThingShapes(implementedShapes);
			
		thing.setThingTemplateName(propertyMap.getStringValue("thingTemplate"));
		thing.setValueStreamName(propertyMap.getStringValue("valueStream"));
		thing.setIdentifier(propertyMap.getStringValue("identifier"));
		// Both flags are cast straight to Boolean, so a stored value of any other type throws a
		// ClassCastException.
		thing.setEnabled((Boolean)propertyMap.getValue("enabled"));
		thing.setPublished((Boolean)propertyMap.getValue("published"));
		
		
		return this;
	}
	
	/**
	 * Runs the same steps as buildModel, but with SERIALIZATION_PSWD_MIGRATE in place of
	 * SERIALIZATION_DEFAULT wherever a mode is passed. It also reads the root fields through
	 * readPrePPBMigratedRootEntityProperties. Service and event bindings are still parsed with no
	 * mode.
	 */
	@Override
	public DocumentModel buildPrePPBMigratedModel(final EntityValueCollection propertyMap, boolean buildModel) throws Exception {
		super.buildPrePPBMigratedModel(propertyMap, buildModel);
		this.setBuildModelInitialized(buildModel);
		this._entity.setID(this._id);
		
		EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
		try{
			implementedShapes =  EntityReferenceCollection.fromJSONWithDefault(JSONUtilities.readJSONArray(propertyMap.getStringValue("implementedShapes")), RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
		}
		catch (Exception ex) {
			//Do nothing
		}
		
		LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();
		String localPropertyBindingJSON = propertyMap.getStringValue("propertyBindings");
		if (localPropertyBindingJSON != null) {
			localPropertyBindings = LocalPropertyBindingCollection.fromJSON(JSONUtilities.readJSON(localPropertyBindingJSON), SERIALIZATION_PSWD_MIGRATE);
		}
		
		RemotePropertyBindingCollection remotePropertyBindings = new RemotePropertyBindingCollection();
		JSONObject remotePropertyBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("remotePropertyBindings"), false);
		if(remotePropertyBindingJSONObject != null) {
			remotePropertyBindings = RemotePropertyBindingCollection.fromJSON(remotePropertyBindingJSONObject, SERIALIZATION_PSWD_MIGRATE);
		}
		
		RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();
		JSONObject remoteServiceBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("remoteServiceBindings"), false);
		if(remoteServiceBindingJSONObject != null) {
			remoteServiceBindings = RemoteServiceBindingCollection.fromJSON(remoteServiceBindingJSONObject);
		}
		
		RemoteEventBindingCollection remoteEventBindings = new RemoteEventBindingCollection();
		JSONObject remoteEventBindingJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("remoteEventBindings"), false);
		if(remoteEventBindingJSONObject != null) {
			remoteEventBindings = RemoteEventBindingCollection.fromJSON(remoteEventBindingJSONObject);
		}
		
		AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
		JSONObject alertConfigurationSettingsJSONObject = JSONUtilities.getJSONObjectValue(propertyMap.get("alertConfigurations"), false);
		if(alertConfigurationSettingsJSONObject != null) {
			alertConfigurationSettings = AlertConfigurationCollection.fromJSON(alertConfigurationSettingsJSONObject, SERIALIZATION_PSWD_MIGRATE);
		}

		final Thing thing = (Thing)this.getEntity();
		// The root fields come from the pre-migration reader, which keeps them in step with the
		// migrate serialization mode used above.
		this.readPrePPBMigratedRootEntityProperties(propertyMap, thing);

		thing.setLocalPropertyBindings(localPropertyBindings);
		thing.setRemotePropertyBindings(remotePropertyBindings);
		thing.setRemoteServiceBindings(remoteServiceBindings);
		thing.setRemoteEventBindings(remoteEventBindings);
		thing.setAlertConfigurations(alertConfigurationSettings);
		ThingShapeImplementation thingShape = ThingShapeImplementation.fromJSON(JSONUtilities.readJSON(propertyMap.getStringValue("thingShape")), SERIALIZATION_PSWD_MIGRATE).get(30, SerializationUtilities.DEFAULT_UNIT);
		thing.setInstanceShape(new ThingShapeInstance(thingShape));
		thing.setImplementedThingShapes(implementedShapes);
			
		thing.setThingTemplateName(propertyMap.getStringValue("thingTemplate"));
		thing.setValueStreamName(propertyMap.getStringValue("valueStream"));
		thing.setIdentifier(propertyMap.getStringValue("identifier"));
		thing.setEnabled((Boolean)propertyMap.getValue("enabled"));
		thing.setPublished((Boolean)propertyMap.getValue("published"));
		
		return this;
	}


	@Override
	public DocumentModel readEntity() throws Exception {
		// Reads from the value collection the model already holds, and passes false as the build
		// flag.
		return this.buildModel(this.getValueCollection(), false);	
	}

	/**
	 * Sets the id again before ThingUtilities builds an instance from the stored Thing. If that
	 * throws, the error is logged, the stored Thing is marked disabled and null is returned, so
	 * callers must allow for a null result.
	 */
	@Override
	public Thing getEntityObject() {
		try {
			this._entity.setID(this.getId());
			return ThingUtilities.createThingInstance((Thing) this.getEntity());
		}catch (Exception ex) {
			LOG.error("Unable To Create Instance Of Thing " + this.getEntity().getName() + ":\n" + ex.getMessage());
			((Thing)this.getEntity()).setEnabled(false);
			return null;
		}
	}

	/**
	 * Writes the root fields first, then each Thing field under the same key that buildModel
	 * reads. Every structured value is stored as JSON text, so the two methods must change
	 * together.
	 */
	@Override
	public DocumentModel writeEntity() throws Exception {
		this.writeRootEntity();
		// The instance shape's JSON is taken from get() with no timeout, unlike the timed read in
		// buildModel.
		this._propMap.add("thingShape", JSONUtilities.writeJSON(
				((Thing) this._entity).getInstanceShape().toJSON(SERIALIZATION_DEFAULT).get()));
		
		this._propMap.add("propertyBindings", JSONUtilities.writeJSON(((Thing) this._entity).getLocalPropertyBindings().toJSON(SERIALIZATION_DEFAULT)));
		this._propMap.add("remotePropertyBindings", JSONUtilities.writeJSON(((Thing) this._entity).getRemotePropertyBindings().toJSON(SERIALIZATION_DEFAULT)));
		this._propMap.add("remoteServiceBindings", JSONUtilities.writeJSON(((Thing) this._entity).getRemoteServiceBindings().toJSON()));
		this._propMap.add("remoteEventBindings", JSONUtilities.writeJSON(((Thing) this._entity).getRemoteEventBindings().toJSON()));
		this._propMap.add("alertConfigurations", JSONUtilities.writeJSON(((Thing) this._entity).getAlertConfigurations().toJSON(SERIALIZATION_DEFAULT)));
		this._propMap.add("thingTemplate", ((Thing) this._entity).getThingTemplateName());
		this._propMap.add("valueStream", ((Thing) this._entity).getValueStreamName());
		this._propMap.add("enabled", ((Thing) this._entity).isEnabled());
		this._propMap.add("published", ((Thing) this._entity).isPublished());
		this._propMap.add("identifier", ((Thing) this._entity).getIdentifier());
		// Implemented shapes are written as JSON array text, which buildModel reads back with
		// readJSONArray.
		this._propMap.add("implementedShapes", JSONUtilities.writeJSONArray(((Thing) this._entity).getImplementedThingShapes().toJSON()));
		// Records the entity's runtime class name beside its fields.
		this._propMap.add("className", this._entity.getClass().getName());
		return this;
	}
}

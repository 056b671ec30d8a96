package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.provider.IThingModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.alerts.data.AlertConfigurationCollection;
import com.brilabex.things.Thing;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.thingshape.ThingShapeInstance;

import org.neo4j.graphdb.Node;

/**
 * A factory class that allows for creation and persisting of Things.
 */
class ThingFactory extends RootEntityFactory<Thing> implements IThingModelProvider {

	/**
	 * Reads the information for an entity from storage.
	 * 
	 * @param id
	 * 			The unique identifier for the entity that should be retrieved.
	 */
	@Override
	public Thing fromStorage(String id) throws Exception {		
		
		//Get the underlying node.  If this is null, an exception will be thrown as the thing
		//was not found in the persistent store.
		Node node = NodeUtilities.getNodeFromID(id);
		
		//Load all of the JSON data for the properties which are stored as JSON.
		EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
		
		//Load the implemented shapes; on failure the collection stays empty.
		try {
			// An absent or unparsable value is swallowed here, so a thing with bad shape data
			// still loads with no implemented shapes.
			implementedShapes = EntityReferenceCollection.fromJSONWithDefault(
				JSONUtilities.readJSONArray((String)node.getProperty("implementedShapes")),
				RelationshipTypes.BrilabexRelationshipTypes.ThingShape
			);
		} catch (Exception eLoad) {}
		
		
		//Parse the thing shape
		ThingShapeImplementation thingShape = ThingShapeImplementation.fromJSON(
			JSONUtilities.readJSON((String) node.getProperty("thingShape"))
		);
		
		//Load local property bindings
		LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();
		
		// Each binding property is optional; a null default keeps the empty collection rather than
		// failing the whole load.
		String localPropertyBindingJSON = (String)node.getProperty("propertyBindings",null);
		if (localPropertyBindingJSON != null) {
			localPropertyBindings = LocalPropertyBindingCollection.fromJSON(
				JSONUtilities.readJSON(localPropertyBindingJSON)
			);
		}
		
		//Load remote property bindings
		RemotePropertyBindingCollection remotePropertyBindings = new RemotePropertyBindingCollection();
		
		String remotePropertyBindingJSON = (String)node.getProperty("remotePropertyBindings",null);
		if (remotePropertyBindingJSON != null) {
			remotePropertyBindings = RemotePropertyBindingCollection.fromJSON(
				JSONUtilities.readJSON(remotePropertyBindingJSON)
			);
		}
		
		//Load remote service bindings
		RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();
		
		String remoteServiceBindingJSON = (String)node.getProperty("remoteServiceBindings",null);
		if (remoteServiceBindingJSON != null) {
			remoteServiceBindings = RemoteServiceBindingCollection.fromJSON(
				JSONUtilities.readJSON(remoteServiceBindingJSON)
			);
		}
		
		//Load remote event bindings
		RemoteEventBindingCollection remoteEventBindings = new RemoteEventBindingCollection();
		
		String remoteEventBindingJSON = (String)node.getProperty("remoteEventBindings",null);
		if (remoteEventBindingJSON != null) {
			remoteEventBindings = RemoteEventBindingCollection.fromJSON(
				JSONUtilities.readJSON(remoteEventBindingJSON)
			);
		}
		
		//Load alert configurations
		AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
		
		// Alert configurations follow the same rule: when absent, the thing gets an empty
		// collection.
		String alertConfigurationSettingsJSON = (String)node.getProperty("alertConfigurations",null);
		if (alertConfigurationSettingsJSON != null) {
			alertConfigurationSettings = AlertConfigurationCollection.fromJSON(
				JSONUtilities.readJSON(alertConfigurationSettingsJSON)
			);
		}
		 
		//Load all the properties and parameters onto the instance object
		Thing thing = new Thing();
		
        //Read the properties which belong to every root entity.
        readRootEntityFromNeo(node, thing);
        
        //Populate the thing with values
		thing.setLocalPropertyBindings(localPropertyBindings);
		thing.setRemotePropertyBindings(remotePropertyBindings);
		thing.setRemoteServiceBindings(remoteServiceBindings);
		thing.setRemoteEventBindings(remoteEventBindings);
		thing.setAlertConfigurations(alertConfigurationSettings);
		
		// The stored shape is wrapped in a new instance, so this thing does not share shape state
		// with other loaded things.
		thing.setInstanceShape(new ThingShapeInstance(thingShape));
		thing.setImplementedThingShapes(implementedShapes);
		thing.setID(id);
		// String fields default to empty rather than null when the node lacks them.
		thing.setThingTemplateName((String) node.getProperty("thingTemplate",""));
		thing.setValueStreamName((String) node.getProperty("valueStream",""));
		thing.setIdentifier((String) node.getProperty("identifier",""));
		// A node without flags loads as enabled and unpublished.
		thing.setEnabled((Boolean) node.getProperty("enabled",Boolean.TRUE));
		thing.setPublished((Boolean) node.getProperty("published",Boolean.FALSE));
        
		//Read the configuration data.
        readConfigurationDataFromNeo(node, thing);
       
		//Read the permissions
		readPermissionsFromNeo(node,thing);
		
        //Return the data object.
		try {
	        // When instance creation fails, the plain Thing is returned disabled rather than
	        // throwing, so one bad thing does not stop the load.
	        return ThingUtilities.createThingInstance(thing);
		} catch (Exception ex) {
			_logger.error("Unable To Create Instance Of Thing " + thing.getName() + " : " + ex.getMessage());
			thing.setEnabled(false);
		}
		
		return thing;        
        
	}

	/**
	 * Writes the information for an entity to storage.
	 * 
	 * @param entity
	 * 			The entity that should be written to storage.
	 */
	@Override
	public String toStorage(Thing entity) throws Exception {

		//Get the unique identifier from the entity.  If the entity has not already been assigned one, then
		//it will be created.
		
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		
		// A missing node is created under the Thing relationship type.
		if (node == null) {
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Thing);
		}
		
		// The ID is read back from the node so that a newly created node's identifier is stored on
		// the entity before anything else is written.
		entity.setID(NodeUtilities.getIDFromNode(node));
		
		//Write the properties which belong to every root entity.
		writeRootEntityToNeo(node, entity);

		//Write all JSON properties
		node.setProperty("thingShape",JSONUtilities.writeJSON(entity.getInstanceShape().toJSONExport()));
		// Bindings and alerts are always written, even when empty, so fromStorage finds JSON
		// rather than its null default.
		node.setProperty("propertyBindings",JSONUtilities.writeJSON(entity.getLocalPropertyBindings().toJSON()));
		node.setProperty("remotePropertyBindings",JSONUtilities.writeJSON(entity.getRemotePropertyBindings().toJSON()));
		node.setProperty("remoteServiceBindings",JSONUtilities.writeJSON(entity.getRemoteServiceBindings().toJSON()));
		node.setProperty("remoteEventBindings",JSONUtilities.writeJSON(entity.getRemoteEventBindings().toJSON()));
		node.setProperty("alertConfigurations",JSONUtilities.writeJSON(entity.getAlertConfigurations().toJSON()));
		
		//Write the other properties.
		node.setProperty("thingTemplate",entity.getThingTemplateName());
		node.setProperty("valueStream",entity.getValueStreamName());
		node.setProperty("enabled",entity.isEnabled());
		node.setProperty("published",entity.isPublished());
		node.setProperty("identifier",entity.getIdentifier());
		// Implemented shapes are written as a JSON array, matching the readJSONArray call in
		// fromStorage.
		node.setProperty("implementedShapes", JSONUtilities.writeJSONArray(entity.getImplementedThingShapes().toJSON()));
		
		//Write the configuration data.
        writeConfigurationDataToNeo(node,entity);
        
        //Retrieve all Persistent Property Values for this Entity
        for (PropertyDefinition propertyDefinition : entity.getInstancePropertyDefinitions().values()) {
			// Only persistent properties with a non-null value are saved; others keep whatever
			// value the node already holds.
			if (propertyDefinition.isPersistent()) {
				ThingProperty prop = entity.internalGetProperty(propertyDefinition.getName());
				if(prop != null && prop.getValue() != null) {
					node.setProperty(
							ThingUtilities.createPersistentPropertyName(propertyDefinition.getName(), "value"), 
							prop.getValue().getSerializedValue()
							);
					
					// Time is stored as epoch milliseconds alongside the value under a separate
					// derived property name.
					node.setProperty(
							ThingUtilities.createPersistentPropertyName(propertyDefinition.getName(), "time"), 
							prop.getTime().getMillis()
							);
					
					// Quality is stored by enum name, so renaming an enum constant breaks reading
					// older nodes.
					node.setProperty(
							ThingUtilities.createPersistentPropertyName(propertyDefinition.getName(), "quality"), 
							prop.getQuality().name()
							);					
				}
			}
		}		
				
		
		//Return the identifier that was used.
		return entity.getID();		
	}
}

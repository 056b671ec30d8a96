package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.metadata.collections.ServiceMappingCollection;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.provider.IThingShapeModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.subscriptions.collections.SubscriptionCollection;
import com.brilabex.system.subsystems.alerts.data.AlertConfigurationCollection;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingshape.ThingShapeInstance;

import org.neo4j.graphdb.Node;

/**
 * A factory class that allows for creation and persisting of Thing Shapes.
 */
class ThingShapeFactory extends RootEntityFactory<ThingShape> implements IThingShapeModelProvider {

	/**
	 * Reads the information for an entity from storage.
	 * 
	 * @param id
	 * 			The unique identifier for the entity that should be retrieved.
	 */
	@Override
	public ThingShape fromStorage(String id) throws Exception {		
		
		//Load all the properties and parameters onto the instance object
		ThingShape thingShape = new ThingShape();
		
		//Get the underlying node.  If this is null, an exception will be thrown as the thing shape
		//was not found in the persistent store.
		Node node = NodeUtilities.getNodeFromID(id);
		
		// The ID is set first; readRootEntityFromNeo then fills the shared root fields from the
		// same node.
		thingShape.setID(id);
		
        //Read the properties which belong to every root entity.
        readRootEntityFromNeo(node, thingShape);
        
        // A missing class name loads as empty rather than throwing.
        thingShape.setClassName((String)node.getProperty("className", ""));
        
        
        // Nodes written by toStorage hold a single thingShape JSON; the else branch reads nodes
        // that store each collection separately.
        if(node.hasProperty("thingShape")) {
        	//Set the instance to the fromJSON version
        	ThingShapeImplementation thingShapeImplementation = ThingShapeImplementation.fromJSON(
        			JSONUtilities.readJSON((String)node.getProperty("thingShape"))
        			);
        	// The parsed implementation replaces the default instance shape entirely.
        	thingShape.setInstanceShape(new ThingShapeInstance(thingShapeImplementation));
        } else {
        	// Read the PropertyDefinitionCollection
	       	PropertyDefinitionCollection thingPropertyDefinitions = PropertyDefinitionCollection.fromJSON(
	       			JSONUtilities.readJSON((String) node.getProperty("propertyDefinitions"))
	       	);
	        	// In the split layout every one of these six properties is required; a missing one
	        	// throws.
	        	thingShape.getInstanceShape().setPropertyDefinitions(thingPropertyDefinitions);
	       	
	       	// Each collection is set on the existing default instance shape rather than a new one.
	       	ServiceDefinitionCollection thingServiceDefinitions = ServiceDefinitionCollection.fromJSON(
	       			JSONUtilities.readJSON((String) node.getProperty("serviceDefinitions"))
	       	);
	        	thingShape.getInstanceShape().setServiceDefinitions(thingServiceDefinitions);
	       	
	       	EventDefinitionCollection thingEventDefinitions = EventDefinitionCollection.fromJSON(
	       			JSONUtilities.readJSON((String) node.getProperty("eventDefinitions"))
	       	);
	        	thingShape.getInstanceShape().setEventDefinitions(thingEventDefinitions);
	       	
	       	ServiceImplementationCollection thingServiceImplementations = ServiceImplementationCollection.fromJSON(
	       			JSONUtilities.readJSON((String) node.getProperty("serviceImplementations"))
	       	);
	        	thingShape.getInstanceShape().setServiceImplementations(thingServiceImplementations);
	       	
			// Service mappings are required in this layout just like the definitions.
			ServiceMappingCollection thingServiceMappings = ServiceMappingCollection.fromJSON(
			        JSONUtilities.readJSON((String) node.getProperty("serviceMappings"))
			);
				thingShape.getInstanceShape().setServiceMappings(thingServiceMappings);
			
			// Subscriptions are the last piece of the split layout and are likewise required.
			SubscriptionCollection subscriptions = SubscriptionCollection.fromJSON(
	        		JSONUtilities.readJSON((String) node.getProperty("subscriptions"))
	        );
	        thingShape.getInstanceShape().setSubscriptions(subscriptions);
        }     
        
		//Load alert configurations
		AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
		// Alert configurations are optional and default to an empty collection.
		String alertConfigurationSettingsJSON = (String)node.getProperty("alertConfigurations",null);
		if (alertConfigurationSettingsJSON != null) {
			alertConfigurationSettings = AlertConfigurationCollection.fromJSON(
				JSONUtilities.readJSON(alertConfigurationSettingsJSON)
			);
		}
		// Set outside the branch, so both storage layouts get alert configurations.
		thingShape.setAlertConfigurations(alertConfigurationSettings);
        
		//Load local property bindings
		LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();
		// Each binding collection is optional; a null default leaves it empty.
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
		
		// Bindings are set after the branch so both layouts load them the same way.
		thingShape.setLocalPropertyBindings(localPropertyBindings);
		thingShape.setRemotePropertyBindings(remotePropertyBindings);
		thingShape.setRemoteServiceBindings(remoteServiceBindings);
		thingShape.setRemoteEventBindings(remoteEventBindings);
		
		//Read the permissions
		readPermissionsFromNeo(node,thingShape);
		
		//Read the instance runtime permissions
		readInstanceRunTimePermissionsFromNeo(node,thingShape);
		
        // Unlike things and subsystems, the shape is returned as loaded with no instance-creation
        // step.
        return thingShape;
		        
	}

	/**
	 * Writes the information for an entity to storage.
	 * 
	 * @param entity
	 * 			The entity that should be written to storage.
	 */
	@Override
	public String toStorage(ThingShape entity) throws Exception {

		// A null result means the shape is not stored yet.
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		
		if (node == null) {
			// A new node is created under the ThingShape relationship type.
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
		}
		
		//Write the properties which belong to every root entity.
		writeRootEntityToNeo(node, entity);
		
		// The instance shape is always written as one JSON value, so saved nodes are read back
		// through the single-JSON branch.
		node.setProperty("className", entity.getClassName());
		
		
        //Store the instance shape as JSON     
        node.setProperty("thingShape", JSONUtilities.writeJSON(entity.getInstanceShape().toJSONExport()));
        
        //Write the alert configurations
        node.setProperty("alertConfigurations",JSONUtilities.writeJSON(entity.getAlertConfigurations().toJSON()));
        
        //Write all JSON properties
		node.setProperty("propertyBindings",JSONUtilities.writeJSON(entity.getLocalPropertyBindings().toJSON()));
		// All binding collections are written, even when empty, so they round-trip with
		// fromStorage.
		node.setProperty("remotePropertyBindings",JSONUtilities.writeJSON(entity.getRemotePropertyBindings().toJSON()));
		node.setProperty("remoteServiceBindings",JSONUtilities.writeJSON(entity.getRemoteServiceBindings().toJSON()));
		node.setProperty("remoteEventBindings",JSONUtilities.writeJSON(entity.getRemoteEventBindings().toJSON()));
		
		//Write the instance runtime permissions
		writeInstanceRunTimePermissionsToNeo(node,entity);
        
		//Return the identifier that was used.
		return entity.getID();		
	}
}

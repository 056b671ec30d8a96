package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.entities.utils.SubsystemUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.Subsystem;

import org.neo4j.graphdb.Node;

/**
 * A factory class that allows for creation and persisting of Subsystems.
 */
public class SubsystemFactory extends RootEntityFactory<Subsystem> {

	/**
	 * Reads the information for an entity from storage.
	 * 
	 * @param id
	 * 			The unique identifier for the entity that should be retrieved.
	 */
	@Override
	public Subsystem fromStorage(String id) throws Exception {		
		
		// The instance is built before the node is looked up, so a missing node fails only when
		// its properties are read below.
		Subsystem subsystem = new Subsystem();
		
		//Get the underlying node.  If this is null, an exception will be thrown as the subsystem
		//was not found in the persistent store.
		Node node = NodeUtilities.getNodeFromID(id);
		
		subsystem.setID(id);
		
        //Read the properties which belong to every root entity.
        readRootEntityFromNeo(node, subsystem);
        
        //Populate other properties
		subsystem.setClassName((String) node.getProperty("className"));
		// Missing flags default to true, so a node written without them loads as an enabled,
		// auto-starting subsystem.
		subsystem.setEnabled((Boolean) node.getProperty("enabled",true));
		subsystem.setAutoStart((Boolean) node.getProperty("autoStart", true));
		subsystem.setDependsOn((String) node.getProperty("dependsOn", ""));
		// With no stored friendly name, the name set by readRootEntityFromNeo is used, so this
		// must run after that call.
		subsystem.setFriendlyName((String) node.getProperty("friendlyName", subsystem.getName()));
        
		//Read the configuration data.
        readConfigurationDataFromNeo(node, subsystem);
       
		//Read the permissions
		readPermissionsFromNeo(node,subsystem);
		        
        //Return the data object.
        return SubsystemUtilities.createSubsystemInstance(subsystem);
	}

	/**
	 * Writes the information for an entity to storage.
	 * 
	 * @param entity
	 * 			The entity that should be written to storage.
	 */
	@Override
	public String toStorage(Subsystem entity) throws Exception {
		//Get the node for the entity.  If it does not exist yet, then it will be created.
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		
		// A null node means no stored entity yet; a new one is created under the Subsystem
		// relationship type.
		if (node == null) {
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Subsystem);
		}
		
		//Write the properties which belong to every root entity.
		writeRootEntityToNeo(node, entity);
		
		// These keys must match the names read back in fromStorage, or the values fall back to
		// their read defaults.
		node.setProperty("className", entity.getClassName());
        node.setProperty("enabled", entity.isEnabled());
		node.setProperty("autoStart", entity.isAutoStart());
		node.setProperty("dependsOn", entity.getDependsOn());
		node.setProperty("friendlyName", entity.getFriendlyName());
		
		//Write the configuration data.
        writeConfigurationDataToNeo(node,entity);

		// The entity's own ID is returned unchanged; unlike ThingFactory, it is not refreshed from
		// a newly created node.
		return entity.getID();
	}
}

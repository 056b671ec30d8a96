package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.thingpackages.ThingPackage;

import org.neo4j.graphdb.Node;

/**
 * A factory class that allows for creation and persisting of Thing Packages.
 */
public class ThingPackageFactory extends RootEntityFactory<ThingPackage> {

	/**
	 * Reads the information for an entity from storage.
	 * 
	 * @param id
	 * 			The unique identifier for the entity that should be retrieved.
	 */
	@Override
	public ThingPackage fromStorage(String id) throws Exception {		
		
		// The package is created before lookup; a missing node fails at the first property read.
		ThingPackage thingPackage = new ThingPackage();
		
		//Get the underlying node.  If this is null, an exception will be thrown as the package
		//was not found in the persistent store.
		Node node = NodeUtilities.getNodeFromID(id);
		
		
        //Read the properties which belong to every root entity.
        readRootEntityFromNeo(node, thingPackage);
        
        //Populate other properties
        thingPackage.setID(id);
		// Unlike the other factories, className has no default here, so a node without it throws
		// on load.
		thingPackage.setClassName((String) node.getProperty("className"));
        
        //Read the permissions
		readPermissionsFromNeo(node, thingPackage);
		        
        //Return the data object.
        return thingPackage;
	}

	/**
	 * Writes the information for an entity to storage.
	 * 
	 * @param entity
	 * 			The entity that should be written to storage.
	 */
	@Override
	public String toStorage(ThingPackage entity) throws Exception {
		//Get the node for the entity.  If it does not exist yet, then it will be created.
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		
		// A missing node is created under the ThingPackage relationship type.
		if (node == null) {
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.ThingPackage);
		}
		
		//Write the properties which belong to every root entity.
		writeRootEntityToNeo(node, entity);
		
		// Only className is written beyond the root fields; permissions are read in fromStorage
		// but not written here.
		node.setProperty("className", entity.getClassName());
        
		//Return the identifier that was used.
		return entity.getID();
	}
}

/*
 * Stores directory-service entities whose concrete class is named on the node. fromStorage
 * instantiates that class reflectively, then fills in enabled, priority, ID, root-entity data,
 * configuration data and permissions. toStorage finds or creates a DirectoryService-typed node and
 * writes the class name, flags and configuration back.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.directoryservices.DirectoryService;

import org.neo4j.graphdb.Node;

public class DirectoryServiceFactory extends RootEntityFactory<DirectoryService> {

	@Override
	public DirectoryService fromStorage(String id) throws Exception {
		DirectoryService directoryService = null;
		Node node = NodeUtilities.getNodeFromID(id);

		String className = (String)node.getProperty("className");
		// A node without an enabled property loads as disabled.
		boolean enabled = (boolean) node.getProperty("enabled", Boolean.valueOf(false));
		int priority = (int) node.getProperty("priority", Boolean.valueOf(false));

		// Only the stored class name is used for instantiation, so the node decides which
		// DirectoryService subclass is built.
		directoryService = createInstance(className);
		directoryService.setClassName(className);
		directoryService.setEnabled(enabled);
		directoryService.setPriority(priority);

		directoryService.setID(id);
		this.readRootEntityFromNeo(node, directoryService);

		this.readConfigurationDataFromNeo(node, directoryService);
		this.readPermissionsFromNeo(node, directoryService);

		return directoryService;
	}

	@Override
	public String toStorage(DirectoryService entity) throws Exception {
		Node node = null;
		node = NodeUtilities.getNodeFromID(entity.getID());
		if(node == null){
			node = this.createEntityNode(entity,RelationshipTypes.BrilabexRelationshipTypes.DirectoryService);
		}
		this.writeRootEntityToNeo(node, entity);
		node.setProperty("className", entity.getClassName());
		// Written from isEnabled and read back as a boolean property, so both sides handle the
		// same boolean value.
		node.setProperty("enabled", entity.isEnabled());
		node.setProperty("priority", entity.getPriority());

		this.writeConfigurationDataToNeo(node, entity);
		return entity.getID();
	}

    /**
     * Any reflection failure, including a class that is not a DirectoryService, becomes a single
     * Exception that names the class but drops the original cause.
     */
    @SuppressWarnings("rawtypes")
	private DirectoryService createInstance(String className)throws Exception {
    	DirectoryService ds= null;

    	try{

    		Class c =  Class.forName(className);

    		ds = (DirectoryService)c.newInstance();
    	}
    	catch(Exception eCreate){
    		throw new Exception("Unable to create DirectoryService instance from class: " + className);
    	}

    	return ds;
    }
}

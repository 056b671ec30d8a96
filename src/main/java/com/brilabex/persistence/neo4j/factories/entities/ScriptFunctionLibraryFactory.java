package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.scriptfunctionlibraries.FunctionDefinitionCollection;
import com.brilabex.scriptfunctionlibraries.ScriptFunctionLibrary;

import org.json.JSONObject;
import org.neo4j.graphdb.Node;

public class ScriptFunctionLibraryFactory extends RootEntityFactory<ScriptFunctionLibrary> {
	
	/**
     * Retrieve from Graph Database.
     *
     * @param id  The node identifier.
     * @return    The populated Entity.
     */
    @Override
    public ScriptFunctionLibrary fromStorage(String id) throws Exception {
        ScriptFunctionLibrary scriptFunctionLibrary = new ScriptFunctionLibrary();
        Node node = NodeUtilities.getNodeFromID(id);
        
        // Root entity fields are read before the ID and class name are set here.
        readRootEntityFromNeo(node, scriptFunctionLibrary);
        scriptFunctionLibrary.setID(id);
        scriptFunctionLibrary.setClassName(((String)node.getProperty("className")));
        
        // Missing or unparseable function definitions are ignored, leaving the library with
        // whatever definitions it was created with.
        try {
	        // getProperty without a default throws when the property is absent, which the catch
	        // below absorbs.
	        JSONObject functionDefinitions = JSONUtilities.readJSON((String)node.getProperty("functionDefinitions"));
			FunctionDefinitionCollection functionDefinitionCollection = FunctionDefinitionCollection.fromJSON(functionDefinitions);
			scriptFunctionLibrary.setFunctionDefinitions(functionDefinitionCollection);
        } catch (Exception e) {
        	// there is nothing wrong if function definitions are not there. It just means
        	// that we have a new function library without any functions defined yet.
        }
        
        readPermissionsFromNeo(node, scriptFunctionLibrary);
        
        return scriptFunctionLibrary;
        
    }
    
    /**
     * Convert to Graph Database format.
     *
     * @return          The Entity identifier.
     * @throws Exception 
     */
    @Override
    public String toStorage(ScriptFunctionLibrary entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(entity.getID());
        if (node == null){
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.ScriptFunctionLibrary);
        }
        writeRootEntityToNeo(node, entity);
        
        node.setProperty("className", entity.getClassName());
        // Function definitions are always written, so a saved library has the property on later
        // loads.
        node.setProperty("functionDefinitions", JSONUtilities.writeJSON(entity.getFunctionDefinitions().toJSON()));
        
        return entity.getID();
    }

}

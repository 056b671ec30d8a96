/*
 * Stores a StateDefinition as a graph node whose "content" property holds its JSON content as a
 * string, next to the shared root-entity fields. fromStorage parses that string back. toStorage
 * creates the node when the id finds none, then overwrites the fields.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.provider.IStateDefinitionModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.ux.states.StateDefinition;

import org.neo4j.graphdb.Node;

/**
 * Model Provider factory for handling the interaction with the database by StateDefinition.
 *
 */
class StateDefinitionFactory extends RootEntityFactory<StateDefinition> implements IStateDefinitionModelProvider {

    @Override
    public StateDefinition fromStorage(String id) throws Exception {
    	StateDefinition stateDefinition = new StateDefinition();
    	Node node = NodeUtilities.getNodeFromID(id);
    	
    	stateDefinition.setID(id); 
    	readRootEntityFromNeo(node, stateDefinition);
    	// With no default given, a node lacking "content" makes Neo4j throw, so a definition must
    	// have been saved through toStorage before it can be read.
    	stateDefinition.setJSONContent(JSONUtilities.readJSON((String)node.getProperty("content")));
        readPermissionsFromNeo(node, stateDefinition);
        
        return stateDefinition;
    }

    @Override
    public String toStorage(StateDefinition entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(entity.getID());
        if (node == null) {
        	node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.StateDefinition);
        }
        writeRootEntityToNeo(node, entity);
        node.setProperty("content", JSONUtilities.writeJSON(entity.getJSONContent()));
        
        return entity.getID();
    }

}

/*
 * Keeps a StyleDefinition in one graph node: the shared root-entity fields plus its JSON content
 * serialized into the "content" string property. Reading parses that string back into JSON.
 * Writing reuses the node found by id or creates one.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.provider.IStyleDefinitionModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.ux.styles.StyleDefinition;

import org.neo4j.graphdb.Node;

/**
 * Model Provider factory for handling the interaction with the database by StyleDefinition.
 *
 */
class StyleDefinitionFactory extends RootEntityFactory<StyleDefinition> implements IStyleDefinitionModelProvider {

    @Override
    public StyleDefinition fromStorage(String id) throws Exception {
    	StyleDefinition styleDefinition = new StyleDefinition();
    	Node node = NodeUtilities.getNodeFromID(id);
    	
    	styleDefinition.setID(id); 
    	readRootEntityFromNeo(node, styleDefinition);
    	// "content" has no default, so reading a node that lacks it throws rather than yielding
    	// empty content.
    	styleDefinition.setJSONContent(JSONUtilities.readJSON((String)node.getProperty("content")));
        readPermissionsFromNeo(node, styleDefinition);
        
        return styleDefinition;
    }

    @Override
    public String toStorage(StyleDefinition entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(entity.getID());
        if (node == null) {
        	node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.StyleDefinition);
        }
        writeRootEntityToNeo(node, entity);
        // Content is written after writeRootEntityToNeo, which also stamps a fresh
        // lastModifiedDate on the entity and clears its imported avatar.
        node.setProperty("content", JSONUtilities.writeJSON(entity.getJSONContent()));
        
        return entity.getID();
    }

}

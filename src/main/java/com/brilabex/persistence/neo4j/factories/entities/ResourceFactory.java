/*
 * Persists Resource entities as graph nodes holding the root-entity fields plus a "className". On
 * load, the stored class name is used to turn the base Resource into its specific instance.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.entities.utils.ResourceUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;

import org.neo4j.graphdb.Node;

public class ResourceFactory extends RootEntityFactory<Resource> {
    /**
     * Retrieve from Graph Database.
     *
     * @param id  The node identifier.
     * @return    The populated Entity.
     */
    @Override
    public Resource fromStorage(String id) throws Exception {
        Resource resource = new Resource();
        Node node = NodeUtilities.getNodeFromID(id);
        
        resource.setID(id);
        readRootEntityFromNeo(node,  resource);
        resource.setClassName((String)node.getProperty("className"));
        readPermissionsFromNeo(node, resource);
        try{
            // createResourceInstance receives the base Resource with name, class name and
            // permissions already set, and its result replaces that object.
            resource = ResourceUtilities.createResourceInstance(resource);
        } catch (Exception eCreate){
            // On failure the error is only logged, and the plain base Resource is returned instead
            // of an exception.
            _logger.error("Unable To Create Instance Of Resource " + resource.getName() + " : " + eCreate.getMessage());
        }
        return resource;
    }

    @Override
    public String toStorage(Resource entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(entity.getID());
        if (node == null) {
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Resource);
        }
        // direct property saves
        writeRootEntityToNeo(node, entity);
        node.setProperty("className", entity.getClassName());
        return entity.getID();
    }
}

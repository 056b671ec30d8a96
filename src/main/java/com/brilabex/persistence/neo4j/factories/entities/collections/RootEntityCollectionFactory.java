/*
 * Loads a RootEntityCollection from the graph. Given the ID of a collection node, it finds every
 * entity node indexed under the configured entity type. It loads each one through the model
 * provider of the manager registered for the configured collection type, and adds it to the
 * collection under its name. It then reads the collection's design-time, run-time, visibility and
 * owner settings from the collection node itself. The second fromStorage overload finds that node
 * by following the relationship for a collection type out of the database root node, then
 * delegates to the first.
 */
package com.brilabex.persistence.neo4j.factories.entities.collections;

import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.persistence.neo4j.factories.entities.BasePersistenceFactory;
import com.brilabex.persistence.neo4j.relationships.Neo4JRelationships;
import com.brilabex.persistence.neo4j.utils.GraphDatabaseUtilities;
import com.brilabex.persistence.neo4j.utils.IndexUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.provider.IRootEntityCollectionModelProvider;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;

import java.util.ArrayList;

import org.neo4j.graphdb.Node;

public class RootEntityCollectionFactory extends BasePersistenceFactory<RootEntityCollection> implements IRootEntityCollectionModelProvider
{
    /**
     * Collection type: picks the manager whose model provider loads the members, and is given to
     * every collection built here.
     */
    private BrilabexRelationshipTypes _collectionType;
    /**
     * Entity type whose model-index entries decide which nodes become members.
     */
    private BrilabexRelationshipTypes _entityType;

    public RootEntityCollectionFactory(BrilabexRelationshipTypes collectionType, BrilabexRelationshipTypes entityType)
    {
        _collectionType = collectionType;
        _entityType = entityType;
    }

    @Override
    public RootEntityCollection fromStorage(String id) throws Exception
    {
        RootEntityCollection collection = new RootEntityCollection(_collectionType);
        Node node = NodeUtilities.getNodeFromID(id);
        collection.setID(id);
        
        // Get all entities for this type
        BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(_collectionType);
        IRootEntityModelProvider factory = manager.getModelProvider();
        // Membership comes from the model index query on the entity type, not from relationships
        // of the collection node; the node is used only for the permission reads below.
        ArrayList<Node> entityNodes = IndexUtilities.getEntityCollection(_entityType);
        for (Node entityNode : entityNodes)
        {
            RootEntity re = (RootEntity)factory.fromStorage(NodeUtilities.getIDFromNode(entityNode));
            collection.put(re.getName(), re);
        }
        
        // call other persistence factories.
        readCollectionPermissionsFromNeo(node, collection);
        
        return collection;
    }

    public void readCollectionPermissionsFromNeo(Node node, RootEntityCollection entity) throws Exception
    {
        readDesignTimePermissionsFromNeo(node, entity);
        readRunTimePermissionsFromNeo(node, entity);
        readVisibilityPermissionsFromNeo(node, entity);
        readOwnerFromNeo(node, entity);
    }

    /**
     * Writes in the same order that readCollectionPermissionsFromNeo reads, so the two stay
     * paired.
     */
    public void writeCollectionPermissionsToNeo(Node node, RootEntityCollection entity) throws Exception
    {
        writeDesignTimePermissionsToNeo(node, entity);
        writeRunTimePermissionsToNeo(node, entity);
        writeVisibilityPermissionsToNeo(node, entity);
        writeOwnerToNeo(node, entity);
    }
    
	@Override
	public RootEntityCollection fromStorage(BrilabexRelationshipTypes collectionType) throws Exception {
		// The argument only locates the node; the collection built still takes its type from the
		// constructor's collection type.
		return fromStorage(NodeUtilities.getIDFromNode(GraphDatabaseUtilities.getRootNodeForRelationship(Neo4JRelationships.getEntityRelationshipType(collectionType))));
	}
}

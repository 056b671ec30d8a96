package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.provider.IMashupModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.ux.mashups.Mashup;

import org.neo4j.graphdb.Node;

/**
 * @see com.brilabex.persistence.neo4j.factories.entities.NeoModelProviderFactory
 *
 * Factory class that provides serialization and deserialization of configuration data used by the 
 * {@link com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes#Mashup} entity.
 * 
 *
 */
class MashupFactory extends RootEntityFactory<Mashup> implements IMashupModelProvider {

    /**
     * Rebuilds a Mashup from its node; missing content, rows and columns fall back to defaults,
     * but missing parameter definitions do not.
     */
    @Override
    public Mashup fromStorage(String id) throws Exception {
        // Create our entity instance
        Mashup mashup = new Mashup();
        Node node = NodeUtilities.getNodeFromID(id);
        mashup.setID(id);

        // Read in the base root entity properties
        readRootEntityFromNeo(node, mashup);

        // Read in mashup specific content
        String mashupContent = (String) node.getProperty("mashupContent", "");
        mashup.setMashupContent(mashupContent);
        // Rows and columns are stored as Double, so the cast only holds if they were written as
        // Double values.
        Double rows = (Double) node.getProperty("rows", Mashup.DEFAULT_ROWS);
        Double columns = (Double) node.getProperty("columns", Mashup.DEFAULT_COLUMNS);

        // Set rows and columns
        mashup.setRows(rows);
        mashup.setColumns(columns);

        // Process Related Entities
        EntityReferenceCollection relatedEntityCollection = new EntityReferenceCollection();
        // If related entities cannot be read, the empty collection created above is kept, so the
        // mashup always gets a related entity map.
        try {
            relatedEntityCollection = EntityReferenceCollection.fromJSON(JSONUtilities.readJSONArray((String) node
                    .getProperty("relatedEntities")));
        } catch (Exception eRead) {
            // not the end of the world
        }
        EntityReferenceTypeMap relatedEntities = new EntityReferenceTypeMap();
        relatedEntities.addMembers(relatedEntityCollection);
        mashup.setRelatedEntities(relatedEntities);

        // There is no default or catch here, so a node lacking "parameterDefinitions" fails the
        // whole load.
        FieldDefinitionCollection fields = FieldDefinitionCollection.fromJSON(JSONUtilities.readJSON((String) node
                .getProperty("parameterDefinitions")));
        mashup.setParameters(fields);

        // Retrieve the effective permission java script objects if they have not yet
        // been loaded
        readPermissionsFromNeo(node, mashup);

        return mashup;
    }

    @Override
    public String toStorage(Mashup entity) throws Exception {
        // Fetch node if it exists
        Node node = NodeUtilities.getNodeFromID(entity.getID());

        // Create if needed
        if (node == null) {
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Mashup);
        }

        // Write base members
        writeRootEntityToNeo(node, entity);

        // Store Mashup content
        node.setProperty("mashupContent", entity.getMashupContent());
        node.setProperty("rows", entity.getRows());
        node.setProperty("columns", entity.getColumns());
        // Parameters are written with the export form of the JSON, while related entities use the
        // plain form.
        node.setProperty("parameterDefinitions", JSONUtilities.writeJSON(entity.getParameters().toJSONExport()));
        node.setProperty(
                "relatedEntities",
                JSONUtilities.writeJSONArray(entity.getRelatedEntities().getEntityCollection().toJSON()));

        return entity.getID();
    }

}

package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.provider.IMediaEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.ux.media.MediaEntity;

import org.neo4j.graphdb.Node;

/**
 * Persists a MediaEntity; only content supplied by an import is written, and the read path never
 * loads it back.
 */
class MediaEntityFactory extends RootEntityFactory<MediaEntity> implements IMediaEntityModelProvider {

    @Override
    public MediaEntity fromStorage(String id) throws Exception {
        // Create our entity instance
        MediaEntity mediaEntity = new MediaEntity();
        Node node = NodeUtilities.getNodeFromID(id);
        mediaEntity.setID(id);

        // Read in the base root entity properties
        readRootEntityFromNeo(node, mediaEntity);

        // Retrieve the effective permission java script objects if they have not yet
        // been loaded
        readPermissionsFromNeo(node, mediaEntity);

        return mediaEntity;
    }

    @Override
    public String toStorage(MediaEntity entity) throws Exception {
        // Fetch node if it exists
        Node node = NodeUtilities.getNodeFromID(entity.getID());

        // Create if needed
        if (node == null) {
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.MediaEntity);
        }

        // Write base members
        writeRootEntityToNeo(node, entity);

        // Store imported media content
        if (entity.getImportedContent() != null) {
            node.setProperty("content", entity.getImportedContent());
        }
        entity.clearImportedContent();

        return entity.getID();
    }

}

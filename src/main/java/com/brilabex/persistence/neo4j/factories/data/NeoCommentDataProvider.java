/*
 * Specializes the collaboration entry provider for comment nodes. Reads reject nodes whose stored
 * type is not Comment, and writes create and type a new node when the comment's ID names no node.
 * Deletes remove the node's data tags and then the node itself.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.collaboration.Comment;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;

import org.neo4j.graphdb.Node;

/**
 * Stores comment nodes.
 *
 * Properties:
 *  parentId                        : the entry the comment replies to
 *
 */

public class NeoCommentDataProvider extends NeoCollaborationEntryDataProvider<Comment>
{
    public NeoCommentDataProvider()
    {
        super();
    }

    public NeoCommentDataProvider(String dataSourceName) throws DataAccessException
    {
        super(dataSourceName);
    }

    /**
     * Unlike the generic provider, this does not read tags, so the returned comment carries only
     * the generic and collaboration fields.
     */
    public Comment getEntryById(String id, ExecutionContext context) throws Exception {

        Node node = NodeUtilities.getNodeFromID(id);
        if(NodeUtilities.getNodeType(node) != RelationshipTypes.BrilabexRelationshipTypes.Comment){
            throw new Exception("Not A Comment");

        }
        Comment comment = new Comment();
        comment.setID(id);

        this.readCollaborationEntryFromNeo(node, comment);
        return comment;
    }

    /**
     * The new node's ID is set on the comment before properties are written, so the stored entity
     * and the returned string agree. An existing node is overwritten in place, and its type is not
     * rewritten.
     */
    public String addEntry(Comment entity, ExecutionContext context) throws Exception {

        //try to get the node

        Node node = NodeUtilities.getNodeFromID(entity.getID());
        if(node == null) {
            node = neo.createNode();
            entity.setID(NodeUtilities.getIDFromNode(node));
            this.writeTypeToNeo(node, RelationshipTypes.BrilabexRelationshipTypes.Comment);
        }
        this.writeCollaborationEntryToNeo(node, entity);
        return entity.getID();

    }

    public void deleteEntry(Comment entity, ExecutionContext context) throws Exception {

        Node node = NodeUtilities.getNodeFromID(entity.getID());
        this.deleteDataTagsFromNeo(node);
        this.deleteNode(node);
    }
}

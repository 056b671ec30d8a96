/*
 * Reads and writes the collaboration properties of entry nodes, on top of the generic entry fields
 * handled by the base provider: content, entry ID, parent ID, title, rating average and rating
 * count. getEntryById builds a plain CollaborationEntry with its tags from a node and casts it to
 * the type parameter, so a subclass that needs a specific entry type overrides it. The lifecycle
 * and listing methods here do nothing or return null or false.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;

import java.util.List;

import org.neo4j.graphdb.Node;

/**
 * This class stores the content of nodes for comments, blog entries, and wiki pages
 *
 * Properties:
 *  title		 	: the title of the entry (if it has one)
 *  parentId	 	: the entry's parent ID (if it has one)
 *  ratingAverage	: if the entry was rated, this is its average
 *  ratingCount		: the number of times the entry was rated
 *
 *
 */

public class NeoCollaborationEntryDataProvider<T extends CollaborationEntry> extends GenericNeoEntryDataProvider<T>
{
    public NeoCollaborationEntryDataProvider()
    {
        super();
    }

    public NeoCollaborationEntryDataProvider(String dataSourceName) throws DataAccessException
    {
        super(dataSourceName);
    }

    @Override
    public void initializeDataProvider(ExecutionContext context) throws Exception  {
    }

    public void reindex(ExecutionContext context) throws Exception  {
    }

    public boolean idExists(String id, ExecutionContext context) throws Exception {

        return false;
    }

    public String updateEntry(T entity, ExecutionContext context) throws Exception {

        return null;

    }
    public void purgeEntries(ExecutionContext context) throws Exception {

    }

    public List<T> getEntries(ExecutionContext context, int maxItems) throws Exception {
        return null;
    }

    /**
     * The cast to T is unchecked because of erasure, so when T is a subclass a ClassCastException
     * appears only where the caller uses the result as that subclass.
     */
    @Override
    public T getEntryById(String id, ExecutionContext context) throws Exception {

        CollaborationEntry genericEntry = new CollaborationEntry();

        //get tags, last modified, etc
        Node node = NodeUtilities.getNodeFromID(id);
        genericEntry.setID(id);
        this.readCollaborationEntryFromNeo(node, genericEntry);
        this.readTagsFromNeo(node, genericEntry);

        return (T)genericEntry;
    }

    /**
     * The parent ID is taken from parentId, then parentWikiPageId, then parentID, and the first
     * non-null value wins. Missing string properties become empty strings, and missing ratings
     * become 0.0 and 0. ratingCount is read through Number so any stored numeric type works, but
     * ratingAverage is cast to Double and must be stored as one.
     */
    public void readCollaborationEntryFromNeo(Node node, CollaborationEntry entity) throws Exception{

        this.readGenericEntryFromNeo(node, entity);
        entity.setContent((String) node.getProperty("content", ""));

        entity.setEntryID((String) node.getProperty("entryId", ""));
        String parentID = (String) node.getProperty("parentId", null);
        if(parentID == null)
        {
            parentID = (String) node.getProperty("parentWikiPageId", null);
        }
        if(parentID == null)
        {
            parentID = (String) node.getProperty("parentID", null);
        }
        entity.setParentID(parentID);

        entity.setTitle((String) node.getProperty("title", ""));

        entity.setRatingAverage((Double) node.getProperty("ratingAverage", 0.0));
        entity.setRatingCount(((Number) node.getProperty("ratingCount", 0)).intValue());
    }

    /**
     * Reads the same properties, content included, as readCollaborationEntryFromNeo, so keep the
     * two bodies in step when adding a property.
     */
    public void readCollaborationEntryFromNeoWithoutContent(Node node, CollaborationEntry entity) throws Exception{

        this.readGenericEntryFromNeo(node, entity);
        entity.setContent((String) node.getProperty("content", ""));

        entity.setEntryID((String) node.getProperty("entryId", ""));
        String parentID = (String) node.getProperty("parentId", null);
        if(parentID == null)
        {
            parentID = (String) node.getProperty("parentWikiPageId", null);
        }
        if(parentID == null)
        {
            parentID = (String) node.getProperty("parentID", null);
        }
        entity.setParentID(parentID);

        entity.setTitle((String) node.getProperty("title", ""));

        entity.setRatingAverage((Double) node.getProperty("ratingAverage", 0.0));
        entity.setRatingCount(((Number) node.getProperty("ratingCount", 0)).intValue());
    }

    /**
     * Content is written only when non-empty, so empty content leaves any earlier stored content
     * in place, while the other properties are always overwritten. The parent is written only
     * under parentId, so a node read through a fallback name gains parentId on its next write.
     * Neo4j rejects null property values, so entryId, parentId and title must be non-null here.
     */
    public void writeCollaborationEntryToNeo(Node node, CollaborationEntry entity) throws Exception{

        this.writeGenericEntryToNeo(node, entity);
        if(StringUtilities.isNonEmpty(entity.getContent())){
            node.setProperty("content", entity.getContent());
        }

        node.setProperty("entryId", entity.getEntryID());
        node.setProperty("parentId", entity.getParentID());
        node.setProperty("title", entity.getTitle());

        node.setProperty("ratingAverage", entity.getRatingAverage());
        node.setProperty("ratingCount", entity.getRatingCount());

        if(StringUtilities.isNonEmpty(entity.getContent())){
            node.setProperty("content", entity.getContent());
        }
    }

    public void dispose(ExecutionContext context) throws Exception {
    }
}

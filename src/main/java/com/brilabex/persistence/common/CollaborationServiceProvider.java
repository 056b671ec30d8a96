package com.brilabex.persistence.common;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.collaboration.Comment;
import com.brilabex.datastorage.DataThing;
import com.brilabex.types.InfoTable;

/**
 * The CollaborationServiceProvider is the interface that defines the Collaboration-specific functionalities of an Entity:
 * managing comments on collaboration entries and rating them.
 */
public interface CollaborationServiceProvider extends SearchableDataServiceProvider {

    /**
     * Retrieve a Comment using its Id.
     *
     * @param commentId The ID of the comment
     * @return The Comment instance
     * @throws Exception
     */
    Comment getCommentByID(String commentId) throws Exception;

    /**
     * getComments - retrieves all of the comments for a collaboration entry
     *
     * @param entry - the CollaborationEntry to query
     *
     * @return - the InfoTable of Comment
     * @throws Exception
     */
    InfoTable getComments(CollaborationEntry entry) throws Exception;

    /**
     *
     * getCommentAsInfoTable - retrieves a comment instance and returns it as an InfoTable for service access
     *
     * @param commentId - the id of the entry to query
     * @return - the InfoTable of Comment
     * @throws Exception
     */
    InfoTable getCommentAsInfoTable(String commentId) throws Exception;

    /**
     * getCommentCount - returns the number of comments for a collaboration entry
     *
     * @param entry - the Collaboration entry
     * @return the comment count for the collaboration entry
     * @throws Exception
     */
    int getCommentCount(CollaborationEntry entry) throws Exception;

    /**
     * Update the contents of a Comment Entity
     *
     * @param updatedComment - The updated Comment Entity
     * @throws Exception
     */
    void updateComment(Comment updatedComment) throws Exception;

    /**
     * Delete a Comment
     *
     * @param toDeleteComment - The Comment Entity to be Deleted
     * @throws Exception
     */
    void deleteComment(Comment toDeleteComment) throws Exception;

    /**
     * Add a Comment to the given data thing.
     *
     * @param entry - the data thing to add the comment to
     * @param comment - The comment to be added
     * @return - the result of adding the comment
     * @throws Exception
     */
    String addComment(DataThing entry, Comment comment) throws Exception;

    /**
     * addRating - adds a rating to the collaboration item
     *
     * @param entry - the item to update/add the rating to
     * @param rating - the rating for the item
     *
     * @return - the resulting rating value
     * @throws Exception
     */
    Double addRating(CollaborationEntry entry, Double rating) throws Exception;
}

/*
 * Comment operations layered on the searchable data provider. It covers lookup by ID, listing and
 * counting per entry, update, delete and add, plus removing all of an entry's comments. Every
 * method takes an ExecutionContext and may throw a checked Exception.
 */
package com.brilabex.persistence.provider;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.collaboration.Comment;
import com.brilabex.datastorage.BasicEntry;
import com.brilabex.datastorage.DataThing;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.types.InfoTable;

public interface ICommentDataProvider<T extends BasicEntry> extends ISearchableDataProvider<T> {

	Comment getCommentById(String commentId, ExecutionContext context) throws Exception;

	InfoTable getComments(CollaborationEntry entry, ExecutionContext context) throws Exception;

	int getCommentCount(CollaborationEntry entry, ExecutionContext context) throws Exception;

	void updateComment(Comment comment, ExecutionContext context) throws Exception;

	void deleteComment(Comment comment, ExecutionContext context) throws Exception;

	/**
	 * Unlike the other methods, this one takes the parent as a DataThing rather than a
	 * CollaborationEntry and returns a String.
	 */
	String addComment(DataThing collaborationEntry, Comment comment, ExecutionContext context) throws Exception;

	void deleteAllComments(CollaborationEntry entry, ExecutionContext context) throws Exception;

}

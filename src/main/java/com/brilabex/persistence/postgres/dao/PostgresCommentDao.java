/*
 * Stores and reads comments for one entity type in a PostgreSQL table whose name and foreign-key
 * column are derived from an enum constant. The constructor builds every SQL string once. Each
 * public method then takes a connection from the superclass, prepares one of those strings, binds
 * values in placeholder order, runs it and closes the statement in finally. Failures go to
 * EXCEPTION_TRANSLATOR.rethrowTranslated, and the return after that call runs only if it comes
 * back without throwing. Rows are turned back into Comment objects by populateEntry.
 */
package com.brilabex.persistence.postgres.dao;

import com.brilabex.collaboration.Comment;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.persistence.common.EntryId;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.relationships.RelationshipTypes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.postgresql.util.PGobject;

public class PostgresCommentDao extends PostgresCollaborationDao<Comment> {
	
	public RelationshipTypes.BrilabexRelationshipTypes entityType;
	/**
	 * Also read by populateEntry to fill the comment's collaboration entry id from the row.
	 */
	private String collaborationEntryIdColumn;
	
	private String insertCommentStmt;
	private String getAllCommentsStmt;
	private String deleteAllCommentsStmt;
	private String getCommentsCountStmt;
	private String updateCommentStmt;

	/**
	 * For a constant named ABC the table is abc_comment and the foreign-key column is
	 * abc_entry_id; the same lowercase name is passed to the superclass.
	 */
	public PostgresCommentDao(RelationshipTypes.BrilabexRelationshipTypes entityType) throws Exception {
		super(entityType.name().toLowerCase() + "_comment");
		this.entityType = entityType;
		String commentTable = entityType.name().toLowerCase() + "_comment";
		this.collaborationEntryIdColumn = entityType.name().toLowerCase() + "_entry_id";
		
		// RETURNING entry_id makes the insert yield a one-row result holding the new key, which
		// saveComment reads back; the eight placeholders follow the column order listed here.
		this.insertCommentStmt =  "INSERT INTO " + commentTable
						+ "(" + collaborationEntryIdColumn + "," + "parent_entry_id" + "," + "content" + "," + "location" + "," + "source_id" + "," + "source_type" + "," + "tags" + "," + "time" + ")"
						+ "values(?,?,?,?,?,?,?,?) RETURNING " + "entry_id" + ";";

		// Ascending time puts the oldest comment first in the list getAllComments returns.
		this.getAllCommentsStmt =  "SELECT * FROM " + commentTable + " WHERE " + collaborationEntryIdColumn + " = ?" + " ORDER BY " + "time" +" ASC";
	
		this.deleteAllCommentsStmt =  "DELETE FROM " + commentTable + " WHERE " + collaborationEntryIdColumn + " = ?";
		
		this.getCommentsCountStmt = "SELECT COUNT(*) FROM " + commentTable + " WHERE " + collaborationEntryIdColumn + " = ?";
		
		// Placeholders 1 to 8 match the insert's columns, and the ninth selects the row by
		// entry_id.
		this.updateCommentStmt = "UPDATE " + commentTable + " SET " + collaborationEntryIdColumn + " = ?, " + "parent_entry_id" + " = ?, " + "content" + " = ?, " 
								+ "location" + " = ?, " + "source_id" + " = ?, " + "source_type" + " = ?, " + "tags" + " = ?, " + "time" + " = ? WHERE " 
								+ "entry_id" + " = ?;";
	}

	public String saveComment(Comment entry, ExecutionContext context) throws DataAccessException {	
		String commentId;
		PreparedStatement insertCommentStatement = null;
		try {
			Connection conn = getConnection();
			// The stored time is the moment of saving, not any timestamp already on the entry.
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			insertCommentStatement = conn.prepareStatement(this.insertCommentStmt);
			// The ids are strings parsed to long; a non-numeric id throws here and the catch block
			// translates it.
			insertCommentStatement.setLong(1, new Long(entry.getCollaborationEntryId()));
			insertCommentStatement.setLong(2, new Long(entry.getParentID()));
			insertCommentStatement.setString(3, entry.getContent());
			// Location is sent as its string form.
			insertCommentStatement.setObject(4, entry.getLocation().toString());
			insertCommentStatement.setString(5, entry.getSource());
			insertCommentStatement.setString(6, entry.getSourceType().name());
			// Wrapping the tag JSON in a PGobject typed jsonb makes the driver send it as jsonb
			// rather than plain text.
			PGobject jsonObj = new PGobject();
			jsonObj.setType("jsonb");
			jsonObj.setValue(entry.getTags().toJSON().toString());
			insertCommentStatement.setObject(7, jsonObj);
			insertCommentStatement.setTimestamp(8, ts);
			// The query helper is used rather than an update because RETURNING produces a result
			// set; the single row's first column is the generated id.
			try(ResultSet rs = executeQuery(insertCommentStatement)){				
				rs.next();
				commentId = rs.getString(1);
			}
		} catch (Exception ex) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
			return null;
			} finally {
			closeStatement(insertCommentStatement);
		}
		return commentId;
	}
	
	public void updateComment(Comment entry, ExecutionContext context) throws DataAccessException {		
		PreparedStatement updateCommentStatement = null;
		try {
			Connection conn = getConnection();
			updateCommentStatement = conn.prepareStatement(this.updateCommentStmt);
			updateCommentStatement.setLong(1, new Long(entry.getCollaborationEntryId()));
			updateCommentStatement.setLong(2, new Long(entry.getParentID()));
			updateCommentStatement.setString(3, entry.getContent());
			updateCommentStatement.setObject(4, entry.getLocation().toString());
			updateCommentStatement.setString(5, entry.getSource());
			updateCommentStatement.setString(6, entry.getSourceType().name());
			PGobject jsonObj = new PGobject();
			jsonObj.setType("jsonb");
			jsonObj.setValue(entry.getTags().toJSON().toString());
			updateCommentStatement.setObject(7, jsonObj);
			// Unlike saveComment, the time is taken from the entry's own timestamp, converted
			// through its milliseconds.
			updateCommentStatement.setTimestamp(8, new Timestamp(entry.getTimestamp().getMillis()));
			// entry_id identifies the row to overwrite, so every other column is replaced with the
			// entry's current values.
			updateCommentStatement.setLong(9, new Long(entry.getEntryID()));
			executeUpdate(updateCommentStatement);
		} catch (Exception ex) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
			return;
		} finally {
			closeStatement(updateCommentStatement);
		}
	}
	
	/**
	 * Removes one comment through the superclass's generic delete; deleteAllComments removes every
	 * comment attached to a collaboration entry.
	 */
	public void deleteComment(String entryId, ExecutionContext context) throws Exception {
		deleteEntry(entryId, context);
	}
	
	public void deleteAllComments(EntryId collaborationEntryId, ExecutionContext context) throws DataAccessException {
		PreparedStatement deleteAllCommentStatement = null;
		try{
			Connection conn = getConnection();
			deleteAllCommentStatement = conn.prepareStatement(deleteAllCommentsStmt);
			deleteAllCommentStatement.setLong(1, new Long(collaborationEntryId.getEntryId()));
			executeUpdate(deleteAllCommentStatement);
		} catch (Exception ex) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
			return;
		} finally{
			closeStatement(deleteAllCommentStatement);
		}		
	}
	
	public List<Comment> getAllComments(String collaborationEntryId, ExecutionContext context) throws Exception {
		PreparedStatement getAllCommentsStatement  = null;
		try {
			Connection conn = getConnection();
			getAllCommentsStatement = conn.prepareStatement(this.getAllCommentsStmt);
			getAllCommentsStatement.setLong(1, new Long(collaborationEntryId));
			try(ResultSet rs = executeQuery(getAllCommentsStatement)){
				List<Comment> comments = new ArrayList<Comment>();
				while (rs.next()) {
					// Each row is mapped by populateEntry; no matching rows gives an empty list.
					Comment comment = populateEntry(rs);
					comments.add(comment);
				}
				return comments;
			}
		} catch (Exception ex) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
			return null;
		} finally {
			closeStatement(getAllCommentsStatement);
		}
		
	}
	
	public Comment getCommentEntryById(String entryId, ExecutionContext context) throws Exception {
		return getEntryById(entryId, context);
	}
	
	public int getCommentCount(String collaborationEntryId, ExecutionContext context) throws DataAccessException {
		PreparedStatement getCommentCountStatement = null;
		try{
			Connection conn = getConnection();
			getCommentCountStatement = conn.prepareStatement(getCommentsCountStmt);
			getCommentCountStatement.setLong(1, new Long(collaborationEntryId));
			try(ResultSet rs = executeQuery(getCommentCountStatement)){
				// COUNT(*) returns one row even when nothing matches, so the trailing 0 is only a
				// fallback.
				if(rs.next())
					return rs.getInt(1);
			}
		} catch (Exception ex) {
			EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
			return 0;
		} finally {
			closeStatement(getCommentCountStatement);
		}
		return 0;
	}
	
	@Override
	protected Comment populateEntry(ResultSet rs) throws Exception{
		Comment comment = new Comment();
		// Shared collaboration fields are filled by the superclass first, then the
		// comment-specific columns below.
		populateColaborationEntry(comment, rs);
		String parentId   = rs.getString("parent_entry_id");
		// A SQL NULL parent is stored as an empty string, so callers get "" rather than null.
		comment.setParentID(parentId == null ? "" : parentId);
		comment.setCollaborationEntryId(rs.getString(collaborationEntryIdColumn));
		return comment;
	}
	
}

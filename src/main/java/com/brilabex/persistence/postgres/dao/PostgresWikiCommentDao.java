/*
 * Provides one shared comment DAO, built by passing the Wiki relationship type to the parent
 * constructor and created lazily under a class lock on the first getInstance call.
 */
package com.brilabex.persistence.postgres.dao;

import com.brilabex.relationships.RelationshipTypes;

public class PostgresWikiCommentDao extends PostgresCommentDao {

	private static PostgresWikiCommentDao _instance;

	private PostgresWikiCommentDao () throws Exception {
		super(RelationshipTypes.BrilabexRelationshipTypes.Wiki);
	}
	
	public static PostgresWikiCommentDao getInstance() throws Exception {
		if(_instance == null) {
			synchronized(PostgresWikiCommentDao.class) {
				if(_instance == null) {
					_instance = new PostgresWikiCommentDao();
				}
			}
		}
		return _instance;
	}	
}

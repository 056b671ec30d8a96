/*
 * Lazily creates one shared comment DAO for the Blog relationship type and returns it. It checks
 * again inside a lock on the class before it constructs the instance.
 */
package com.brilabex.persistence.postgres.dao;

import com.brilabex.relationships.RelationshipTypes;

public class PostgresBlogCommentDao extends PostgresCommentDao {
    private static PostgresBlogCommentDao _instance;

    private PostgresBlogCommentDao() throws Exception {
        super(RelationshipTypes.BrilabexRelationshipTypes.Blog);
    }

    public static PostgresBlogCommentDao getInstance() throws Exception {
        if (_instance == null) {
            synchronized (PostgresBlogCommentDao.class) {
                if (_instance == null) {
                    _instance = new PostgresBlogCommentDao();
                }
            }
        }
        return _instance;
    }
}

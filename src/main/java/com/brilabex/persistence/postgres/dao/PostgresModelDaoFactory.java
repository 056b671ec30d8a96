/*
 * Picks the PostgreSQL DAO for an entity type: top-level entity collections get the collection
 * DAO, the User type gets the user DAO, and every other type gets the root entity DAO.
 */
package com.brilabex.persistence.postgres.dao;

import com.brilabex.persistence.common.EntityIdHelper;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

public class PostgresModelDaoFactory {

    private PostgresModelDaoFactory() {

    }

    public static PostgresModelDao create(BrilabexRelationshipTypes type) {
        if (type.isTopLevelEntityCollection()) {
            return new PostgresModelRootEntityCollectionDao();
        } else {
            if (type == BrilabexRelationshipTypes.User) {
                return new PostgresModelUserDao();
            }
            return new PostgresModelRootEntityDao();
        }
    }

    /**
     * Resolves the type encoded in the id, then applies the same choice.
     */
    public static PostgresModelDao create(String id) {
        BrilabexRelationshipTypes type = EntityIdHelper.getTypeFromId(id);
        return create(type);
    }
}

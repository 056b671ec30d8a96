/*
 * Reads root entities from a per-type table whose name is the type's string form followed by
 * _model, matching the row by the name part of the id.
 */
package com.brilabex.persistence.postgres.dao;

import com.brilabex.persistence.common.EntityIdHelper;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.BaseTypes;

import java.sql.PreparedStatement;

class PostgresModelRootEntityDao extends PostgresModelDao {

    @Override
    PreparedStatement doGet(String id, String selectQuery) throws Exception {
        BrilabexRelationshipTypes type = EntityIdHelper.getTypeFromId(id);
        String name = EntityIdHelper.getNameFromId(id);
        String query = selectQuery + " from " + type + "_model where name = ?";
        PreparedStatement ps = getConnection().prepareStatement(query);

        ps.setString(1, name);

        return ps;
    }

    @Override
    protected Object doGetPropertyValue(String id, String propertyName, BaseTypes baseType) {
        // Single property reads always yield null for these entities.
        return null;
    }
}

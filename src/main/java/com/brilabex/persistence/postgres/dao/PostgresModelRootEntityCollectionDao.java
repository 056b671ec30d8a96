/*
 * Reads and updates rows of the root_entity_collection table, finding the row by the name part of
 * the entity id. Single property reads are not served here and return null.
 */
package com.brilabex.persistence.postgres.dao;

import com.brilabex.persistence.common.EntityIdHelper;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.IPrimitiveType;

import java.sql.PreparedStatement;

class PostgresModelRootEntityCollectionDao extends PostgresModelDao {

    @Override
    PreparedStatement doGet(String id, String selectQuery) throws Exception {
        // The caller supplies the select list; the statement is returned prepared and bound but
        // not yet executed or closed.
        String query = selectQuery + " from root_entity_collection where name = ?";
        PreparedStatement ps = getConnection().prepareStatement(query);

        ps.setString(1, EntityIdHelper.getNameFromId(id));

        return ps;
    }

    @Override
    protected Object doGetPropertyValue(String id, String propertyName, BaseTypes baseType) {
        return null;
    }

    @Override
    public void setProperty(String id, String propertyName, IPrimitiveType value) throws Exception {
        String name = EntityIdHelper.getNameFromId(id);
        String table = "root_entity_collection";
        // quote the column name as an SQL identifier
        String column = propertyName == null ? null : propertyName.replace("\"", "\"\"");
        // The value is bound through the inherited setValue at parameter 1 and the row name at
        // parameter 2, so only the column name is concatenated into the SQL.
        String update = "update " + table + " SET \"" + column + "\" = ? WHERE name = ?";
        try (PreparedStatement ps = getConnection().prepareStatement(update);) {
            setValue(ps, 1, value);
            ps.setString(2, name);
            ps.execute();
        }
    }
}

/*
 * Contract for a DAO that fills a target entity with all characteristics owned by an id, reports
 * its relationship type, and can be closed, possibly failing with SQLException.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.persistence.common.BaseIdToken;
import com.brilabex.persistence.documentmodel.EntityValueCollection;
import com.brilabex.relationships.RelationshipTypes;

import java.sql.SQLException;

public abstract interface IAllCharacteristicsDao <T extends Comparable<T>>
{
    public abstract RelationshipTypes.BrilabexRelationshipTypes getType();

    public abstract void inflateCharacteristics(BaseIdToken<T> ownerId, EntityValueCollection targetEntity)
            throws Exception;

    public abstract void close()
            throws SQLException;
}

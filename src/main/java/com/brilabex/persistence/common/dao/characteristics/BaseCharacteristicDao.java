/*
 * Shared base for DAOs that handle one named characteristic of an owner, holding the relationship
 * type, owner id, owner reference and name. Subclasses supply how JSON is bound into a
 * PreparedStatement and read back from a ResultSet, by column index or by column name. The verify
 * helpers turn a missing row into a ModelAccessException: an update count of zero or an empty read
 * gives ERROR_DATAACCESS_INVALID_KEY, and an empty result after a create gives
 * ERROR_DATAACCESS_INVALID_RESULTSET.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.common.interfaces.ICharacteristic;
import com.brilabex.entities.EntityReference;
import com.brilabex.persistence.common.BaseIdToken;
import com.brilabex.persistence.common.dao.BaseModelDao;
import com.brilabex.relationships.RelationshipTypes;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONObject;

public abstract class BaseCharacteristicDao<T extends Comparable<T>, C extends ICharacteristic> extends BaseModelDao implements ICharacteristicDao<C> {

    /**
     * type, name and owner go into every verify helper's error message, so they must be set before
     * any verify call.
     */
    protected RelationshipTypes.BrilabexRelationshipTypes    type;
    protected BaseIdToken<T>                owner;
    protected EntityReference               ownerRef;
    protected String                        name;

    protected abstract void setJsonParameter(PreparedStatement statement, int column, JSONObject json) throws SQLException;
    protected abstract JSONObject getJsonParameter(ResultSet result, int column) throws Exception;
    protected abstract JSONObject getJsonParameter(ResultSet result, String column) throws Exception;

    /*****************************************************************************************************************
     ** Helper methods
     *****************************************************************************************************************/
    protected void verifyUpdate(PreparedStatement st) throws Exception {
        if(st.getUpdateCount() == 0) {
            // There should be an UPDATE'd record for the characteristic.
            throw new ModelAccessException(ErrorCode.ERROR_DATAACCESS_INVALID_KEY,
                    CharacteristicDaoUtils.ErrorMessage.CHARACTERISTIC_DOES_NOT_EXIST.format(type, name, owner.token()));
        }
    }

    protected void verifyResult(ResultSet result) throws Exception {
        // Calling next moves the cursor, so when this returns the result already sits on its first
        // row and the caller reads columns without calling next again.
        if(!result.next()) {
            throw new ModelAccessException(ErrorCode.ERROR_DATAACCESS_INVALID_KEY,
                    CharacteristicDaoUtils.ErrorMessage.CHARACTERISTIC_DOES_NOT_EXIST.format(type, name, owner.token()));
        }
    }

    /**
     * The message uses the name argument, not the name field.
     */
    protected void verifyCreate(ResultSet result, String name) throws Exception {
        if(!result.next()) {
            throw new ModelAccessException(ErrorCode.ERROR_DATAACCESS_INVALID_RESULTSET,
                    CharacteristicDaoUtils.ErrorMessage.CHARACTERISTIC_NOT_CREATED.format(type, name, owner.token()));
        }
    }

    /**
     * Only ownerRef and name are cleared; type and owner stay, so a later call for the same owner
     * needs new values for just those two.
     */
    protected void resetDao() {
        this.ownerRef = null;
        this.name = null;
    }

    protected BaseIdToken<T>  getOwnerId() {
        return owner;
    }

    @Override
    protected boolean hasEntityId() {
        return false;
    }
}

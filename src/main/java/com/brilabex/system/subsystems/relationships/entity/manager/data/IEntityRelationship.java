package com.brilabex.system.subsystems.relationships.entity.manager.data;

import com.brilabex.entities.EntityReference;

import org.json.JSONObject;

/**
 * Model for entity relationship data
 */
public interface IEntityRelationship
{
    /**
     * Possible entity relationship roles.
     */
    enum Relationship
    {
        /**
         * In EntityDependencyWrapper, USES puts the scanned entity in role A and the entity
         * depending on it in role B. USEDBY swaps the two roles. The wrapper treats any value
         * other than USEDBY like USES, and the inverse of one value is always the other.
         */
        USES,
        /**
         * A relationship and its inverse wrap the same dependency and differ only in this value.
         */
        USEDBY
    }

    /**
     * @return the relationship type. {@link Relationship}
     */
    Relationship getRelationship();

    /**
     * Gets the inverse of this relationship.
     * @return the inverse relationship
     */
    IEntityRelationship getInverseRelationship();

    /**
     * Get RoleA of the relationship.
     * If this instance is representing a used by relationship, the role is reversed
     * @return Returns the entity reference for role a, the entity usage perspective
     */
    EntityReference getReferenceForRoleA();

    /**
     * Get Role B of the relationship.
     * This role is reversed if this instance is representing a used by relationship
     * @return Returns the entity reference for role b, the entity dependency perspective
     */
    EntityReference getReferenceForRoleB();

    /**
     * Returns the project associated with the BrilaBex entity Role B.
     * @return the project of BrilaBex entity Role B.
     */
    String getProjectForRoleB();

    /**
     * Returns the type of the BrilaBex entity Role B.
     * @return the type of BrilaBex entity Role B.
     */
    String getEntityTypeForRoleB();

    /**
     * Returns the name of the BrilaBex entity Role B.
     * @return the name of BrilaBex entity Role B.
     */
    String getEntityNameForRoleB();

    /**
     * Returns the characteristic type used by Role B.
     * @return the characteristic type used by Role B.
     */
    String getUsedCharacteristicType();

    /**
     * Returns the characteristic name used by Role B.
     * @return the characteristic name used by BrilaBex entity Role B.
     */
    String getUsedCharacteristicName();

    /**
     * Returns the location where the characteristic is used by Role B.
     * @return the location where the characteristic is used by BrilaBex entity Role B.
     */
    String getWhereUsedLocation();

    /**
     * Returns the location name where the characteristic is used by Role B.
     * @return the location name where the characteristic used by BrilaBex entity  Role B.
     */
    String getWhereUsedLocationName();

    /**
     * Returns the where used json for the location.
     * @return the where used json.
     */
    JSONObject getWhereUsed();
}

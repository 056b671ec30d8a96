package com.brilabex.security.permissions;

import com.brilabex.entities.EntityReference;
import com.brilabex.persistence.common.EntityIdHelper;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

import java.util.Objects;

/**
 * Entity reference used as the target of permissions, optionally marking
 * permissions for instances of a template.
 */
public class PermissionEntityReference extends EntityReference {
    /**
     * This takes part in equals and hashCode. The same entity with and without this flag gives two
     * distinct keys.
     */
    private final boolean isInstancePermission;

    /**
     * Constructor with name and type of represented entity
     *
     * @param entityName name of the entity
     * @param entityType type of the entity
     * @param isInstancePermission indicate if it is an permission for instances of a template
     */
    public PermissionEntityReference(String entityName, BrilabexRelationshipTypes entityType,
            boolean isInstancePermission) {
        super(entityName, entityType);
        this.isInstancePermission = isInstancePermission;
    }

    public PermissionEntityReference(EntityReference entityReference, boolean isInstancePermission) {
        super(entityReference.getName(), entityReference.getType());
        this.isInstancePermission = isInstancePermission;
    }

    /**
     * The name is the enum constant's name, so the reference stands for the whole collection of
     * that type.
     */
    public PermissionEntityReference(BrilabexRelationshipTypes collectionType) {
        super(collectionType.name(), collectionType);
        isInstancePermission = false;
    }

    public boolean isInstancePermission() {
        return isInstancePermission;
    }

    public boolean isCollectionEntity() {
        return getType().isTopLevelEntityCollection();
    }

    /**
     * The flag is ignored here, so instance and non-instance references to one entity share an ID.
     */
    public String getEntityID() {
        return EntityIdHelper.generateId(this.getName(), this.getType());
    }

    @Override
    public String toString() {
        return String.format("%s%s", super.toString(), isInstancePermission() ? " (instance)" : "");
    }

    @Override
    public boolean equals(Object that) {
        if (this == that)
            return true;
        if (!(that instanceof PermissionEntityReference))
            return false;
        if (!super.equals(that))
            return false;
        PermissionEntityReference thatEntityReference = (PermissionEntityReference) that;
        return (this.isInstancePermission() == thatEntityReference.isInstancePermission());
    }

    @Override
    public int hashCode() {
        // This matches equals: the flag is hashed together with the base fields.
        return Objects.hash(super.hashCode(), this.isInstancePermission());

    }

}

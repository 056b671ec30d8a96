/*
 * Adapts a scanned EntityDependency to the IEntityRelationship view, reading it from the "uses" or
 * the "used by" side according to the Relationship fixed at construction. Each role accessor
 * chooses between the dependency's getEntityRef and getDependentEntityRef based on that type.
 * getInverseRelationship builds a second wrapper over the same dependency with the opposite type.
 * The role B project, type and name accessors turn any error into a logged empty string. The
 * characteristic and where-used accessors read the dependency's data directly.
 */
package com.brilabex.system.subsystems.relationships.entity.manager.data;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.scan.EntityDependency;
import com.brilabex.logging.LogUtilities;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Wrapper for scanned entity dependency.
 *
 * Presents the wrapped dependency either from the "Uses" or from the "Used by" perspective,
 * depending on the relationship type it was created with.
 */
public class EntityDependencyWrapper implements IEntityRelationship
{
    /**
     * Static logger shared by all instances; only the role B accessors use it, when they fall back
     * to an empty string.
     */
    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(EntityDependencyWrapper.class);

    /**
     * Wrapped dependency, passed by reference to any inverse wrapper built from this one, so both
     * wrappers read the same object.
     */
    private final EntityDependency entityDependency;
    /**
     * Perspective for every role lookup; the branches below test only for USEDBY, so any other
     * value is read as USES.
     */
    private final Relationship type;

    /**
     * Constructor.
     *
     * @param entityDependency the {@link EntityDependency} to wrap.
     * @param type perspective on how the entities and datashapes are related and used by other entities.
     */
    public EntityDependencyWrapper(EntityDependency entityDependency, Relationship type) {
        // Both arguments are checked before either field is assigned, so the later unguarded calls
        // on these fields can assume they are set.
        ArgumentValidator.validateNotNull(entityDependency, "Argument [entityDependency] can not be null.");
        ArgumentValidator.validateNotNull(type, "Argument [type] can not be null.");
        this.entityDependency = entityDependency;
        this.type = type;
    }

    @Override
    public int hashCode() {
        // The hash comes from the wrapped dependency alone; the relationship type plays no part in
        // it.
        return entityDependency.hashCode();
    }

    @Override
    public String toString() {
        return entityDependency.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof EntityDependencyWrapper)) return false;
        EntityDependencyWrapper object = (EntityDependencyWrapper) o;
        // Equality compares the wrapped dependencies' toString text and ignores the type, so a
        // USES wrapper and a USEDBY wrapper over the same dependency compare equal.
        return this.toString().equals(object.toString());
    }

    @Override
    public Relationship getRelationship() {
        return type;
    }

    @Override
    public IEntityRelationship getInverseRelationship() {
        // A new wrapper is returned and this one is left unchanged; inverting twice yields the
        // original type over the same dependency.
        if (Relationship.USEDBY.equals(type)) {
            return new EntityDependencyWrapper(entityDependency, Relationship.USES);
        } else {
            return new EntityDependencyWrapper(entityDependency, Relationship.USEDBY);
        }
    }

    @Override
    public EntityReference getReferenceForRoleA() {
        // For USEDBY, role A is the dependent entity reference and role B the entity reference;
        // for USES the two swap. getReferenceForRoleB mirrors this, so the two roles always come
        // from different references.
        if (Relationship.USEDBY.equals(type)) {
            return entityDependency.getDependentEntityRef();
        } else {
            return entityDependency.getEntityRef();
        }
    }

    @Override
    public EntityReference getReferenceForRoleB() {
        if (Relationship.USEDBY.equals(type)) {
            return entityDependency.getEntityRef();
        } else {
            return entityDependency.getDependentEntityRef();
        }
    }

    @Override
    public String getProjectForRoleB() {
        try{
            // Role B's project follows the same branch as getReferenceForRoleB. Any exception
            // along the call chain is logged and returned as an empty string, so one unreadable
            // dependency yields a blank field rather than failing the caller.
            if (Relationship.USEDBY.equals(type)) {
                return entityDependency.getEntityRef().getReference().getProjectName();
            } else {
                return entityDependency.getDependentEntityRef().getReference().getProjectName();
            }
        } catch (Exception e) {
            logger.error("Error retrieving entity project.", e);
            return "";
        }
    }

    @Override
    public String getEntityTypeForRoleB() {
        try{
            // Same role B branch and empty-string fallback as the project lookup; the type object
            // is returned as its toString text.
            if (Relationship.USEDBY.equals(type)) {
                return entityDependency.getEntityRef().getType().toString();
            } else {
                return entityDependency.getDependentEntityRef().getType().toString();
            }
        } catch (Exception e) {
            logger.error("Error retrieving entity type.", e);
            return "";
        }
    }

    @Override
    public String getEntityNameForRoleB() {
        try{
            if (Relationship.USEDBY.equals(type)) {
                return entityDependency.getEntityRef().getEntityName();
            } else {
                return entityDependency.getDependentEntityRef().getEntityName();
            }
        } catch (Exception e) {
            logger.error("Error retrieving entity name.", e);
            return "";
        }
    }

    @Override
    public String getUsedCharacteristicType() {
        return entityDependency.getCharacteristicType();
    }

    @Override
    public String getUsedCharacteristicName() {
        return entityDependency.getCharacteristicName();
    }

    @Override
    public JSONObject getWhereUsed() {
        return entityDependency.getWhereUsed();
    }

    @Override
    public String getWhereUsedLocation() {
        // org.json's get throws when the "code" key is absent. The value is returned through
        // toString, so a non-string value comes back as its text form.
        return entityDependency.getWhereUsed().get("code").toString();
    }

    @Override
    public String getWhereUsedLocationName() {
        // Keeps only the text between the first '[' and the last ']', removes every double quote,
        // and turns each word-then-comma into word-then-colon. Example: ["alpha","beta"] gives
        // "alpha","beta", then alpha,beta, then alpha:beta. With no bracket pair the result is the
        // empty string.
        String locationName = entityDependency.getWhereUsed().get("params").toString();

        int startIndex = locationName.indexOf('[');
        int endIndex = locationName.lastIndexOf(']');
        String locationNameValue = (startIndex != -1 && endIndex != -1) ? locationName.substring(startIndex + 1, endIndex) : "";
        String locationNameToSend = locationNameValue.replace("\"", "");
        // Create a regular expression pattern to match word characters followed by a comma
        String regex = "(\\w+),";
        // Replace matching patterns with the captured word followed by a colon
        return locationNameToSend.replaceAll(regex, "$1:");
    }
}

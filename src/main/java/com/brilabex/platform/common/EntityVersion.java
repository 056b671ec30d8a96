package com.brilabex.platform.common;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.diff.NamedDifferenceObject;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.platform.common.utils.EntityVersionUtilities;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Holds the name and the major.minor.patch version of an entity, along with the versions of the entities it depends
 * on.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class EntityVersion implements Comparable<Object>, IDiffableObject {

    // Variable used in value collections.
    private static final String ENTITY_NAME = "entityName";
    private static final String ENTITY_MAJOR = "entityMajor";
    private static final String ENTITY_MINOR = "entityMinor";
    private static final String ENTITY_PATCH = "entityPatch";

    private String entityName = "";
    private int entityMajor = 0;
    private int entityMinor = 0;
    private int entityPatch = 0;
    private List<EntityVersion> dependencies;

    /**
     * Name-only constructor. The dependency list is left unset. Use with caution.
     *
     * @param entityName The name of the entity the version represents
     */
    public EntityVersion(String entityName) {
        // Leaves dependencies null and the version at 0.0.0. Until setDependencies is called,
        // addDependent, removeDependent, getDependsOn, toXML and toJSON throw
        // NullPointerException.
        this.entityName = entityName;
    }

    /**
     * Constructor
     *
     * @param entityName The name of the entity the version represents
     * @param entityVersionMajor The major version of the entity
     * @param entityVersionMinor The minor version of the entity
     * @param entityVersionPatch The patch version of the entity
     */
    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public EntityVersion(String entityName, int entityVersionMajor, int entityVersionMinor, int entityVersionPatch) {
        this.entityName = entityName;
        this.entityMajor = entityVersionMajor;
        this.entityMinor = entityVersionMinor;
        this.entityPatch = entityVersionPatch;
        // Dependencies start as an empty list, so add, remove and getDependsOn work without
        // calling setDependencies first.
        this.dependencies = new ArrayList<EntityVersion>(0);
    }

    /**
     * Set the entity name
     *
     * @param entityName The name of the entity the version represents
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Get the entity name
     *
     * @return entityName
     */
    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public String getEntityName() {
        return entityName;
    }

    /**
     * Get the major version
     *
     * @return The major version number
     */
    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public int getEntityMajor() {
        return entityMajor;
    }

    /**
     * Get the minor version
     *
     * @return The minor version number
     */
    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public int getEntityMinor() {
        return entityMinor;
    }

    /**
     * Get the patch version
     *
     * @return The patch version number
     */
    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public int getEntityPatch() {
        return entityPatch;
    }

    /**
     * Get the version
     *
     * @return The full version string
     */
    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public String getVersion() {
        return entityMajor + "." + entityMinor + "." + entityPatch;
    }

    /**
     * Get the dependencies of this entity
     *
     * @return the dependencies
     */
    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public List<EntityVersion> getDependents() {
        // Returns the stored list itself, so changes made by the caller change this version's
        // dependencies.
        return dependencies;
    }

    /**
     * Add a dependent to this entity version
     */
    public void addDependent(EntityVersion dependent) {
        dependencies.add(dependent);
    }

    /**
     * Remove a dependent from this entity version
     */
    public void removeDependent(EntityVersion dependent) {
        dependencies.remove(dependent);
    }

    /**
     * Set the dependencies of the entity version
     */
    public void setDependencies(List<EntityVersion> dependencies) {
        // Keeps the given list, not a copy. Passing null returns the object to the state left by
        // the name-only constructor.
        this.dependencies = dependencies;
    }

    /**
     * Allow this class to be transferred as a value collection.
     *
     * @return The generated value collection
     */
    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public ValueCollection toValueCollection() {

        // Only the name and the three numbers are written; dependencies are not included.
        ValueCollection vc = new ValueCollection();
        vc.put(ENTITY_NAME, new StringPrimitive(entityName));
        vc.put(ENTITY_MAJOR, new IntegerPrimitive(entityMajor));
        vc.put(ENTITY_MINOR, new IntegerPrimitive(entityMinor));
        vc.put(ENTITY_PATCH, new IntegerPrimitive(entityPatch));
        return vc;
    }

    /**
     * Show the entity version in string form
     *
     * @return The string representation
     */
    @Override
    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public String toString() {
        // Each dependency in getDependsOn is written in this form, e.g. "Pump:1.2.3".
        return getEntityName() + ":" + entityMajor + "." + entityMinor + "." + entityPatch;
    }

    /**
     * Format the dependency information
     *
     * @return The dependency information formatted as CSV with each dependency formatted as EntityName:Major.Minor.Patch
     */
    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public String getDependsOn() {
        // Two dependencies give "A:1.0.0,B:2.1.0". An empty list gives "" and skips the comma
        // strip, which would fail on an index of -1.
        StringBuffer dependsOn = new StringBuffer();
        if (!getDependents().isEmpty()) {
            for (EntityVersion dependency : getDependents()) {
                dependsOn.append(dependency.toString());
                dependsOn.append(",");
            }
            // Strip the last comma
            dependsOn.delete(dependsOn.lastIndexOf(","), dependsOn.length());
        }
        return dependsOn.toString();
    }

    /**
     * Determine if the two objects are the same version - useful if comparing the versions of two entity versions and
     * you need to know if they compared equally.
     *
     * @param o The object to be compared
     * @return true if the two objects are considered equal
     */
    @Override
    public boolean equals(Object o) {

        if (o instanceof EntityVersion) {
            EntityVersion that = (EntityVersion) o;

            if (this == that)
                return true;

            // Equality is defined by compareTo, so dependencies are ignored and names match
            // regardless of case: "Pump:1.0.0" equals "pump:1.0.0".
            if (this.compareTo(that) == 0)
                return true;
        }
        return false;
    }

    /**
     * Compare this version to another, checking the following fields: entityName entityMajor entityMinor entityPatch.
     *
     * @param o: The version to compare against.
     * @return 1 if passed object is less than this, -1 if greater than and 0 if equal.
     * @throws NullPointerException if o is null
     */
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public int compareTo(Object o) {

        if (o == null)
            throw new NullPointerException();

        if (this == o)
            return 0;

        if (o instanceof EntityVersion) {
            EntityVersion that = (EntityVersion) o;
            // Names are compared case-insensitively. A null entityName on either side throws
            // NullPointerException here.
            int nameResult = this.entityName.toLowerCase().compareTo(that.entityName.toLowerCase());

            if (nameResult < 0) {
                return -1;
            } else if (nameResult > 0) {
                return 1;
            } else {

                // The numbers are compared as ints, so 1.10.0 sorts after 1.9.0, unlike a string
                // comparison.
                if (this.entityMajor < that.entityMajor) {
                    return -1;
                } else if (this.entityMajor > that.entityMajor) {
                    return 1;
                } else {

                    if (this.entityMinor < that.entityMinor) {
                        return -1;
                    } else if (this.entityMinor > that.entityMinor) {
                        return 1;
                    } else {

                        if (this.entityPatch < that.entityPatch) {
                            return -1;
                        } else if (this.entityPatch > that.entityPatch) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                }
            }
        }

        // Any object that is not an EntityVersion compares as greater than this one.
        return -1;
    }

    /**
     * Declaring so that this class can be used in maps as appropriate.
     *
     * @return result: the hash representation of the object
     */
    @Override
    public int hashCode() {

        // Names compare case-insensitively in equals, so hash them the same way
        int result = entityName.toLowerCase().hashCode();
        // This uses the same fields as compareTo and leaves out dependencies, so versions that are
        // equal also hash equally.
        result = 31 * result + entityMajor;
        result = 31 * result + entityMinor;
        result = 31 * result + entityPatch;

        return result;
    }

    /**
     * Write the contents of the version to an XML element
     *
     * @param parentElement The element which is being used by the caller
     */
    public void toXML(Element parentElement) {
        // The entity name is not written. Readers must supply it to fromXML or fromJSON.
        parentElement.setAttribute("packageVersion", getVersion());
        parentElement.setAttribute("dependsOn", getDependsOn());
    }

    /**
     * Read an entity version from an element
     *
     * @param parentElement The parent element which holds the entity version information
     * @param entityName The entity that is being deserialized
     * @return The read entity version
     */
    public static EntityVersion fromXML(Element parentElement, String entityName) {
        // A missing dependsOn attribute reads as "", so the dependencies stay as
        // decomposeVersionString returned them.
        EntityVersion entityVersion = EntityVersionUtilities.decomposeVersionString(parentElement.getAttribute("packageVersion"), entityName);

        String dependsOn = parentElement.getAttribute("dependsOn");
        if (StringUtilities.isNonEmpty(dependsOn)) {
            entityVersion.setDependencies(EntityVersionUtilities.getDependsOn(dependsOn));
        }

        return entityVersion;
    }

    /**
     * Write the version and dependency information to a JSON object
     */
    public void toJSON(JSONObject jsonObject) {
        jsonObject.put("packageVersion", getVersion());
        jsonObject.put("dependsOn", getDependsOn());
    }

    /**
     * Read an entity version from a JSON object
     */
    public static EntityVersion fromJSON(JSONObject jsonObject, String entityName) {
        // getString throws if packageVersion is absent, while optString reads a missing dependsOn
        // as "". Only the version is required.
        EntityVersion entityVersion = EntityVersionUtilities.decomposeVersionString(jsonObject.getString("packageVersion"), entityName);

        String dependsOn = jsonObject.optString("dependsOn");
        if (StringUtilities.isNonEmpty(dependsOn)) {
            entityVersion.setDependencies(EntityVersionUtilities.getDependsOn(dependsOn));
        }

        return entityVersion;
    }

    /**
     * Get the names of the differing fields, if any
     *
     * @param other The other object to compare against
     * @return A collection of the fields which are different
     */
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = new DifferenceCollection();

        // Any other kind of object yields an empty collection. The name is never compared, and
        // dependencies are compared as formatted strings, so their order counts.
        if (other instanceof EntityVersion) {
            EntityVersion otherVersion = (EntityVersion) other;

            // compare the version strings
            difference.checkStringDifference(getVersion(), otherVersion.getVersion(), "packageVersion", new NamedDifferenceObject("packageVersion", getClass().getSimpleName(), this),
                    true);
            difference.checkStringDifference(getDependsOn(), otherVersion.getDependsOn(), "dependsOn", new NamedDifferenceObject("dependsOn", getClass().getSimpleName(), this), true);
        }

        return difference;
    }

    /**
     * Build an entity version from its string forms; returns null when no version is given.
     */
    public static EntityVersion fromStrings(String dependsOnStr, String version, String name) {
        // A null or empty version returns null even when dependsOnStr is given.
        if (StringUtilities.isNonEmpty(version)) {
            EntityVersion packageVersion = EntityVersionUtilities.decomposeVersionString(version, name);

            if (StringUtilities.isNonEmpty(dependsOnStr)) {
                packageVersion.setDependencies(EntityVersionUtilities.getDependsOn(dependsOnStr));
            }

            return packageVersion;
        }
        return null;
    }

}

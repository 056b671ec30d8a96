package com.brilabex.persistence.provider;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.BaseTypes;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Assorted utilities for the model provider.
 */
public final class ModelProviderUtilities
{
    /**
     * Shared by every static helper below.
     */
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ModelProviderUtilities.class);

    // Private constructor to prevent instantiation of this class because
    // all methods of this class are static
    private ModelProviderUtilities()
    {
    }

    /**
     * Get the model provider from the BrilaBex Server
     *
     * @return IEntityDocumentModelProvider
     * @throws Exception
     */
    public static IEntityDocumentModelProvider getEntityModelProvider()  throws Exception
    {

        // Resolved on every call rather than held in a field, so each helper uses whichever model
        // provider the platform subsystem holds at that moment.
        return PlatformSubsystem.getModelProvider().getEntityModelProvider();

    }

    /**
     * Return the name property for a given BrilaBex entity
     *
     * @param id The ID of an entity. Typically a long represented as a string.
     * @return The name of the entity with the given ID
     */
    public static String getNameFromID(String id) {
        // A null ID returns null without touching the model provider. A failed lookup is logged
        // and also yields null.
        if (id != null) {
            try {
                return (String) getEntityModelProvider().getPropertyValue(id,"name",null,BaseTypes.STRING);
            } catch (Exception e) {
                _logger.error("Failed to get name using " + id, e);
            }
        }
        return null;
    }

    /**
     * Write the given JSON object back into the model.
     *
     * @param id           The ID of an entity. Typically a long represented as a string.
     * @param propertyName The name of the property the JSON should be written to
     * @param value        The JSON object to persist
     */
    public static void setJSONPropertyFromID(String id, String propertyName, JSONObject value) throws Exception {
        // Stores the result of JSONUtilities.writeJSON(value), not the JSONObject itself. Any
        // exception reaches the caller.
        getEntityModelProvider().setProperty(id,propertyName,JSONUtilities.writeJSON(value));
    }

    /**
     * Return the type property of the BrilaBex entity with the given id
     *
     * @param id
     * @return The Entity type
     */
    public static BrilabexRelationshipTypes getEntityType(String id) {
        Short code = null;


        try {

            // The stored type is read as an Integer and narrowed to short, so a value outside the
            // short range wraps; for example, 40000 becomes -25536. A null result makes shortValue
            // throw.
            code = ((Integer) getEntityModelProvider().getPropertyValue(id,"type",(short)-1, BaseTypes.INTEGER)).shortValue();

            return BrilabexRelationshipTypes.fromCode(code);

        } catch (Exception e) {
            // Any failure lands here, including a null or non-Integer value, and the result is
            // Unknown. The exception itself is not logged.
            _logger.error("Unable to find entity type using " + id);
        }

        return BrilabexRelationshipTypes.Unknown;
    }

    /**
     * Return the name of the BrilaBex entity with the given id
     *
     * @param id
     * @return The name of the entity
     */
    public static String getEntityName(Long id) {
        String name = null;

        // Null in, null out. For any other ID the result is never null, because the numeric ID is
        // the fallback.
        if (id == null) {
            return null;
        }

        try {
            name = (String) getEntityModelProvider().getPropertyValue(String.valueOf(id),"name",null,BaseTypes.STRING);
        } catch (Exception e) {
            _logger.warn("Unable to get entity name using " + id, e);
        }

        // Falls back to the decimal text of the ID; for example, 42 becomes "42".
        if (name == null) {
            name = Long.toString(id);
        }

        return name;
    }

    /**
     * Return the name of the BrilaBex entity with the given id
     *
     * @param id
     * @return The name of the entity
     */
    public static String getEntityName(String id) {
        String name = null;

        // Null in, null out. For any other ID the result is never null.
        if (id == null) {
            return null;
        }

        try {
            name = (String) getEntityModelProvider().getPropertyValue(id,"name",null,BaseTypes.STRING);
        } catch (Exception e) {
            _logger.warn("Unable to get entity name using " + id, e);
        }

        // Falls back to the ID string itself when the name is missing or the lookup failed.
        if (name == null) {
            name = id;
        }

        return name;
    }

    /**
     * Return the description of the BrilaBex entity with the given id
     *
     * @param id
     * @return The description of the entity, or the name if no description is found
     */
    public static String getEntityDescription(Long id) {
        String description = null;

        if (id == null) {
            return null;
        }

        try {
            description = (String) getEntityModelProvider().getPropertyValue(String.valueOf(id),"description",null,BaseTypes.STRING);
        } catch (Exception e) {
            _logger.warn("Unable to get entity description using " + id, e);
        }

        // A missing description falls back to getEntityName(Long), so a non-null ID always yields
        // a non-null result.
        if (description == null) {
            description = getEntityName(id);
        }

        return description;
    }

    /**
     * Return the description of the BrilaBex entity with the given id
     *
     * @param id
     * @return The description of the entity, or the name if no description is found
     */
    public static String getEntityDescription(String id) {
        try {
            return getEntityDescription( Long.valueOf(id) );
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Get the name of the parent entity
     *
     * @param id The unique id of an entity in the platform
     * @return The name of the entity that contains the entity, or an empty string
     */
    public static String getContainerName(String id) {
        String containerID = null;
        // Starts as the empty string, so a missing containerID or a failed lookup returns ""
        // rather than null.
        String containerName = "";

        try {
            containerID = (String) getEntityModelProvider().getPropertyValue(id,"containerID",null,BaseTypes.STRING);
        } catch (Exception e) {
            _logger.warn("Unable to get container name using " + id, e);
        }

        if (containerID != null) {
            containerName = getEntityName(containerID);
        }

        return containerName;
    }

    /**
     * Identifies the type of the entity containing the entity with the specified id
     *
     * @param id The unique id representing the entity that is either the parent or ancestor
     * @return The type of the container entity. This type will match one of the values in the BrilabexRelationshipTypes enum
     */
    public static BrilabexRelationshipTypes getContainerType(String id) {
        String containerID = null;

        try {
            containerID = (String) getEntityModelProvider().getPropertyValue(id,"containerID",null,BaseTypes.STRING);
        } catch (Exception e) {
            _logger.warn("Unable to get container id using " + id, e);
        }

        // Without a containerID the result is Unknown, never null.
        if (containerID != null) {
            return getEntityType(containerID);
        }

        return BrilabexRelationshipTypes.Unknown;
    }

    /**
     * Get an entity descriptor for the entity specified by the provided id
     *
     * @param id The unique id representing the entity
     * @return an EntityDescriptor that describes the entity having the specified id
     */
    public static EntityDescriptor getEntityDescriptor(String id) {
        BrilabexRelationshipTypes entityType = getEntityType(id);

        // For entity types the container fields come from the type's fixed container type.
        // Otherwise they are looked up per ID, which costs further model reads.
        if (entityType.isEntity()) {
            return new EntityDescriptor(id, getEntityName(id), getEntityDescription(id), entityType,
                    entityType.getContainerType().name(), entityType.getContainerType());
        } else {
            return new EntityDescriptor(id, getEntityName(id), getEntityDescription(id), entityType,
                                        getContainerName(id), getContainerType(id));
        }
    }

    /**
     * Get the parent associated with the Entity corresponding to the provided id
     *
     * @param id The unique id of an entity in the platform
     * @param relType the type of the entity corresponding to the provided id
     * @return The id of the entity that contains the entity referenced by id
     */
    public static String getParentEntity(String id, BrilabexRelationshipTypes relType)
    {
        String parentId = null;
        try
        {
            parentId = (String) getEntityModelProvider().getPropertyValue(id,"parentId",null,BaseTypes.STRING);
        }
        catch (Exception ex)
        {
            try
            {
                parentId = (String) getEntityModelProvider().getPropertyValue(id,"parentId",null,BaseTypes.STRING);
            }
            catch(Exception e)
            {

            }
        }

        // containerID is consulted only when parentId is null or both parentId reads threw.
        if(parentId == null)
        {
            try
            {
                parentId = (String) getEntityModelProvider().getPropertyValue(id,"containerID",null,BaseTypes.STRING);
            }
            catch(Exception e)
            {
                _logger.warn("Unable to get parent entity using " + id, e);
            }
        }
        // May be null when neither property is available.
        return parentId;
    }
}

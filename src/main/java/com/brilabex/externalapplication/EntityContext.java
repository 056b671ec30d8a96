package com.brilabex.externalapplication;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;

import org.json.JSONObject;

/**
 * The entity an external application service is invoked on, as the ExtensionSubsystem sends it
 * to the external application (see ExtensionSubsystem.invokeExtensionService).
 */
public class EntityContext {

    /**
     * There are no getters, so toJSON is the only way these values leave the object.
     */
    private String _name;
    private String _description;
    private RelationshipTypes.BrilabexRelationshipTypes _entityType;
    private ConfigurationTableCollection _configurationData;
    private InfoTable _propertyValues;

    public void setName(String name) {
        _name = name;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public void setEntityType(RelationshipTypes.BrilabexRelationshipTypes entityType) {
        _entityType = entityType;
    }

    public void setConfigurationData(ConfigurationTableCollection configurationData) {
        _configurationData = configurationData;
    }

    /**
     * Only set for Things; other entities have no property values.
     */
    public void setPropertyValues(InfoTable propertyValues) {
        _propertyValues = propertyValues;
    }

    /**
     * Writes name, description, entityType, configurationData and, when set, propertyValues.
     * The options are those of the request; configuration tables and property values are written
     * in their own full JSON form.
     */
    public JSONObject toJSON(SerializationOptions options) throws Exception {
        JSONObject json = JSONUtilities.createJSON();
        // org.json drops a key whose value is null, so an unset name or description is absent from
        // the output rather than written as null.
        json.put("name", _name);
        json.put("description", _description);
        if (_entityType != null) {
            // The enum constant's name() is sent, so renaming a constant changes what the external
            // application receives.
            json.put("entityType", _entityType.name());
        }
        // Unset parts are left out entirely. An entity that is not a Thing therefore has no
        // propertyValues key.
        if (_configurationData != null) {
            json.put("configurationData", _configurationData.toJSON());
        }
        if (_propertyValues != null) {
            json.put("propertyValues", _propertyValues.toJSON());
        }
        return json;
    }
}

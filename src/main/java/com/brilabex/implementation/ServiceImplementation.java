package com.brilabex.implementation;

import com.brilabex.common.interfaces.ICharacteristic;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class holds the implementation for a service on an entity.
 */
public final class ServiceImplementation extends NamedObject implements IConfigurableObject, IDiffableObject, ICharacteristic, Cloneable {

    /**
     * Holds a configuration table collection for this implementation
     */
    private ConfigurationTableCollection _configurationData = new ConfigurationTableCollection();
    /**
     * Holds the name of the handler for this implementation
     */
    private String _handlerName = "";
    /**
     * Specifies whether this implementation can be overriden or not.
     */
    private boolean _allowOverride = true;
    /**
     * Optional name of the source from where the service implementation was defined. It is
     * usually the name of a built in entity.
     */
    private String _sourceName = "";
    /**
     * Type of the source from where the service implementation was defined. It is
     * usually a type of a built in entity.
     */
    private RelationshipTypes.BrilabexRelationshipTypes _sourceType = RelationshipTypes.BrilabexRelationshipTypes.Unknown;
    /**
     * Definitions of the configuration tables of this implementation
     */
    private ConfigurationTableDefinitionCollection _configurationTableDefinitions = new ConfigurationTableDefinitionCollection();
    /**
     * When this implementation was last edited; stamped by the persistence layer, not serialized
     */
    private DateTime _lastModifiedDate = null;

    /**
     * Creates a new instance of ServiceImplementation.
     */
    public ServiceImplementation() {
    }

    /**
     * Creates a new instance of ServiceImplementation with a name and description
     *
     * @param name        The name of the service implementation
     * @param description The description of the service implementation
     */
    public ServiceImplementation(String name, String description) {
        super(name, description);
    }


    /**
     * Always returns null; this class keeps no identifier of its own.
     */
    public String getID() {
        return null;
    }

    /**
     * Gets the configuration for this implementation
     *
     * @return ConfigurationTableCollection containing configuration tables
     */
    @Override
    public ConfigurationTableCollection getConfigurationData() {
        return _configurationData;
    }

    /**
     * Sets the configuration for this implementation
     *
     * @param configuration a ConfigurationTableCollection containing configuration tables
     */
    @Override
    public void setConfigurationData(ConfigurationTableCollection configuration) {
        // Stored as given. clone and toValueCollection call methods on it, so it must not be null
        // when they run.
        _configurationData = configuration;
    }

    @Override
    public ConfigurationTableDefinitionCollection getConfigurationTableDefinitions() {
        return _configurationTableDefinitions;
    }

    @Override
    public void setConfigurationTableDefinitions(ConfigurationTableDefinitionCollection configurationTableDefinitions) {
        _configurationTableDefinitions = configurationTableDefinitions;
    }

    /**
     * Gets when this implementation was last edited
     *
     * @return the last modified date, or null if it was never stamped
     */
    public DateTime getLastModifiedDate() {
        return _lastModifiedDate;
    }

    /**
     * Sets when this implementation was last edited
     *
     * @param value the last modified date
     */
    public void setLastModifiedDate(DateTime value) {
        _lastModifiedDate = value;
    }

    /**
     * Gets the type of the source from where the service implementation was defined. It is usually a type
     * of a built in entity.
     *
     * @return BrilabexRelationshipTypes specifying the source type
     */
    public RelationshipTypes.BrilabexRelationshipTypes getSourceType() {
        return _sourceType;
    }

    /**
     * Sets the type of the source from where the service implementation was defined. It is usually a type
     * of a built in entity.
     *
     * @param value BrilabexRelationshipTypes specifying the source type
     */
    public void setSourceType(RelationshipTypes.BrilabexRelationshipTypes value) {
        this._sourceType = value;
    }

    /**
     * Gets the name of the source from where the service implementation was defined. It is usually the name
     * of a built in entity.
     *
     * @return String The name of the source from where the service implementation was defined.
     */
    public String getSourceName() {
        return _sourceName;
    }

    /**
     * Sets the name of the source from where the service implementation was defined. It is usually the name
     * of a built in entity.
     *
     * @param value The name of the source from where the service implementation was defined.
     */
    public void setSourceName(String value) {
        this._sourceName = value;
    }

    /**
     * Gets the name of the handler that this implementation will use
     *
     * @return String the name of the handler
     */
    public String getHandlerName() {
        return _handlerName;
    }

    /**
     * Sets the name of the handler that this implementation will use
     *
     * @param value The name of the handler
     */
    public void setHandlerName(String value) {
        this._handlerName = value;
    }

    /**
     * Gets whether this implementation can be overriden or not.
     *
     * @return boolean whether the implementation can be overriden
     */
    public boolean isAllowOverride() {
        return _allowOverride;
    }

    /**
     * Sets whether this implementation can be overriden or not.
     *
     * @param value boolean specifying whether the implementation can be overriden
     */
    public void setAllowOverride(boolean value) {
        _allowOverride = value;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public ServiceImplementation clone() {
        // Builds a new instance instead of calling super.clone. Only name, description, handler
        // name and configuration are copied, so the copy has allowOverride true, an empty source
        // name and an Unknown source type whatever this instance holds.
        ServiceImplementation copy = new ServiceImplementation();
        copy.setName(getName());
        copy.setDescription(getDescription());
        copy.setHandlerName(getHandlerName());
        // The copy gets a clone of the configuration collection rather than sharing this
        // instance's reference.
        copy.setConfigurationData(getConfigurationData().clone());

        return copy;
    }

    /**
     * Compares the fields the serialized forms carry: name, description, handler name and
     * configuration, each reported under this implementation's name.
     */
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = new DifferenceCollection();
        if (other instanceof ServiceImplementation) {
            ServiceImplementation otherImplementation = (ServiceImplementation) other;
            difference.checkStringDifference(getName(), otherImplementation.getName(), "name", this);
            difference.checkStringDifference(getDescription(), otherImplementation.getDescription(), "description", this, true);
            difference.checkStringDifference(getHandlerName(), otherImplementation.getHandlerName(), "handlerName", this);
            difference.checkCollectionDifference(getConfigurationData(), otherImplementation.getConfigurationData(), "configurationTables", this);
        }
        return difference;
    }

    /**
     * Gets this implementation in ValueCollection format.
     *
     * @return ValueCollection ValueCollection of this implementation
     */
    @Override
    public ValueCollection toValueCollection() {
        ValueCollection values = super.toValueCollection();

        // Only handlerName and configurationData are added here. allowOverride and the source name
        // and type appear in none of the serialized forms of this class.
        values.put("handlerName", new StringPrimitive(getHandlerName()));
        values.put("configurationData",
                new InfoTablePrimitive(getConfigurationData().toInfoTable()));

        return values;
    }

    /**
     * Gets this service implementation in InfoTable format.
     *
     * @return InfoTable InfoTable of service implementations
     */
    public InfoTable toInfoTable() {
        // Builds a table with exactly one row, this implementation. Any exception yields null
        // instead, so callers must check for it.
        try {
            InfoTable it = InfoTableInstanceFactory
                    .createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.ServiceImplementation);
            it.addRow(toValueCollection());
            return it;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns a ServiceImplementation instance from a DOM.
     *
     * @param element Element to read data from
     * @return ServiceImplementation (object initialized with data)
     * @throws Exception If there are any exceptions reading from the DOM, or creating the ServiceImplementation
     */
    public static ServiceImplementation fromXML(Element element, SerializationOptions options) throws Exception {
        // The XML form carries the name fields, configuration and handler name only, so
        // allowOverride and the source fields keep their defaults.
        ServiceImplementation serviceImplementation = new ServiceImplementation();

        SerializationUtilities.readNameFromXML(element, serviceImplementation);

        EntitySerializationUtilities.readConfigurationDataFromXML(element, serviceImplementation, options);

        // getAttribute returns an empty string for a missing attribute, which matches the field's
        // default.
        serviceImplementation.setHandlerName(element.getAttribute("handlerName"));

        return serviceImplementation;
    }

    /**
     * Converts this service implementation to xml
     *
     * @param doc  Doc to add the service implementation xml
     * @param name The name of the tag.
     * @return The tag for this service implementation and its configuration.
     * @throws Exception
     */
    public Element toXML(Document doc, String name, SerializationOptions options) throws Exception {
        Element element = doc.createElement(name);

        // What is written here must match what fromXML reads: name fields, configuration data and
        // the handlerName attribute.
        SerializationUtilities.writeNameToXML(element, this);
        EntitySerializationUtilities.writeConfigurationDataToXML(element, this, options);
        element.setAttribute("handlerName", getHandlerName());

        return element;
    }

    /**
     * Returns a ServiceImplementation instance from JSON.
     *
     * @param jsonObject Element to read data from
     * @return ServiceImplementation (object initialized with data)
     * @throws Exception If there are any exceptions reading from the JSON, or creating the ServiceImplementation
     */
    public static ServiceImplementation fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
        ServiceImplementation serviceImplementation = new ServiceImplementation();

        SerializationUtilities.readNameFromJSON(jsonObject, serviceImplementation);

        EntitySerializationUtilities
                .readConfigurationDataFromJSON(jsonObject, serviceImplementation, options);

        // getString throws a JSONException when handlerName is absent, so JSON input must carry
        // it, unlike the XML form.
        serviceImplementation.setHandlerName(jsonObject.getString("handlerName"));

        return serviceImplementation;
    }

    /**
     * Converts this service implementation to JSON
     *
     * @return The JSON for this service implementation and its configuration.
     * @throws Exception
     */
    public JSONObject toJSON(SerializationOptions options) throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();
        SerializationUtilities.writeNameToJSON(jsonObject, this);
        EntitySerializationUtilities.writeConfigurationDataToJSON(jsonObject, this, options);
        // These keys match the ones fromJSON reads back.
        jsonObject.put("handlerName", getHandlerName());
        return jsonObject;
    }

}

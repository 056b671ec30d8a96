package com.brilabex.dataanalysis;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.types.BaseTypes;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a configuration for a parameter used in a {@link ServiceMapping}
 *
 */
public class ParameterMapping {
    /**
     * The default value for this parameter
     */
    private Object _defaultValue;

    /**
     * The parameter name passed into the service
     */
    private String _alias;

    /**
     * The service mapping
     */
    private ServiceMapping _serviceMapping;

    /**
     * Base type of the parameter
     */
    private BaseTypes _baseType;

    /**
     * Constructor.
     *
     * @param aDefaultValue the default value
     * @param aAlias the parameter name/alias
     * @param aServiceMapping the associated service mapping
     * @param aBaseType base type of parameter
     */
    public ParameterMapping(Object aDefaultValue, String aAlias, ServiceMapping aServiceMapping, BaseTypes aBaseType) {
        this._defaultValue = aDefaultValue;
        this._alias = aAlias;
        this._serviceMapping = aServiceMapping;
        this._baseType = aBaseType;
    }

    /**
     * Gets the default value of the field.
     *
     * @return the default value
     */
    public Object getDefaultValue() {
        return this._defaultValue;
    }

    /**
     * Gets the name of the parameter. May be null.
     *
     * @return the parameter name
     */
    public String getAlias() {
        return this._alias;
    }

    /**
     * Gets the service mapping. May be null.
     *
     * @return the service mapping
     */
    public ServiceMapping getServiceMapping() {
        return this._serviceMapping;
    }

    /**
     * Gets the BaseType of the parameter. May be null.
     * @return parameter base type
     */
    public BaseTypes getBaseType() { return this._baseType; }

    /**
     * Returns the the ParameterMapping that is created from the provided Element
     *
     * @param aElement the ParameterMapping as an XML Element
     * @return the resulting ParameterMapping
     * @throws Exception if the XML is malformed
     */
    public static ParameterMapping fromXML(Element aElement) throws Exception {
        // The alias and default value for this parameter
        String alias = null;
        // From XML the default value is always a String; from JSON it keeps its JSON type, so the
        // type depends on the source format.
        String defaultValue = null;

        // The service Mapping
        ServiceMapping serviceMapping = null;

        //The BaseType of the parameter
        BaseTypes baseType = null;

        // Alias
        String xAlias = aElement.getAttribute("alias");
        // The DOM returns "" for a missing attribute, so empty means absent.
        if (StringUtils.isNotEmpty(xAlias)) {
            alias = xAlias;
        }

        // Default Value
        String xDefVal = aElement.getAttribute("defaultValue");
        if (StringUtils.isNotEmpty(xDefVal)) {
            defaultValue = xDefVal;
        }

        // The Service
        Element serviceEl = (Element)aElement.getElementsByTagName("service").item(0);
        if (serviceEl != null) {
            serviceMapping = ServiceMapping.fromXML(serviceEl);
        }

        // BaseType
        String baseTypeStr = aElement.getAttribute("baseType");
        if (StringUtils.isNotEmpty(baseTypeStr)) {
            // Needs the exact enum constant name; anything else throws IllegalArgumentException.
            baseType = BaseTypes.valueOf(baseTypeStr);
        }

        return new ParameterMapping(defaultValue, alias, serviceMapping, baseType);
    }

    /**
     * Returns an XML representation of this ParameterMapping
     *
     * @param aDocument
     *            Document DOM
     * @param aName
     *            String name of Element in return
     * @return an XML representation of this ParameterMapping
     * @throws Exception
     *             throws an Exception
     */
    public Element toXML(Document aDocument, String aName) throws Exception {
        Element element = aDocument.createElement(aName);

        // Default
        if (this._defaultValue != null) {
            // String.valueOf makes any default value text, so a number read back from XML is a
            // String.
            element.setAttribute("defaultValue", String.valueOf(this._defaultValue));
        }

        // Alias
        if (StringUtils.isNotEmpty(this._alias)) {
            element.setAttribute("alias", this._alias);
        }

        // The Service
        if (this._serviceMapping != null) {
            element.appendChild(this._serviceMapping.toXML(aDocument, "service"));
        }

        // The baseType
        if (this._baseType != null) {
            element.setAttribute("baseType", this._baseType.name());
        }

        return element;
    }

    /**
     * Returns a ParameterMapping that is created from the provided JSONObejct
     *
     * @param aJSONObject ParameterMapping
     * @return the resulting ParameterMapping
     * @throws Exception throws an Exception
     */
    public static ParameterMapping fromJSON(JSONObject aJSONObject) throws Exception {
        // The alias and default value for this parameter
        String alias = null;

        // The service mapping
        ServiceMapping serviceMapping = null;

        // The default value
        Object defaultValue = null;

        // The baseType
        BaseTypes baseType = null;

        // Alias
        if (aJSONObject.has("alias")) {
            alias = aJSONObject.getString("alias");
        }

        // The Field data source
        if (aJSONObject.has("type")) {
            String type = aJSONObject.getString("type");
            // Only "service" builds a service mapping; the service's own keys sit alongside the
            // parameter keys in the same object.
            if (type != null && type.equals("service")) {
                serviceMapping = ServiceMapping.fromJSON(aJSONObject);
            }
        }

        // Default value
        if (aJSONObject.has("defaultValue")) {
            defaultValue = aJSONObject.get("defaultValue");
        }

        // BaseType
        if (aJSONObject.has("baseType")) {
            String basetypeStr = aJSONObject.getString("baseType");
            // An unknown name throws IllegalArgumentException.
            baseType = BaseTypes.valueOf(basetypeStr);
        }

        return new ParameterMapping(defaultValue, alias, serviceMapping, baseType);
    }

    /**
     * Returns a JSON representation of a ParameterMapping
     *
     * @return JSON representation of the ParamterMapping
     * @throws Exception throws an Exception
     */
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = null;
        if (this._serviceMapping != null) {
            // The service JSON is the base object, so parameter keys like "alias" overwrite
            // same-named service keys.
            jsonObject = this._serviceMapping.toJSON();
            jsonObject.put("type", "service");
        }
        else {
            jsonObject = JSONUtilities.createJSON();
        }

        // Parameter's default value
        if (this._defaultValue != null) {
            jsonObject.put("defaultValue", this._defaultValue);
        }

        // Parameter's alias
        if (this._alias != null) {
            // A non-null empty alias is written here, while toXML skips it.
            jsonObject.put("alias", this._alias);
        }

        // Parameter's baseType
        if (this._baseType != null) {
            jsonObject.put("baseType", this._baseType.name());
        }

        return jsonObject;
    }
}

package com.brilabex.communications.common.contexts;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;

import java.net.URLDecoder;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the context of a single API invocation of a Brilabex entity. It contains all attributes of a
 * particular call to the engine.
 */
public final class APIRequestContext extends RequestContext {

    /**
     * The defaults describe an empty request: Unknown type and characteristic, empty strings,
     * empty collections, no content, and function type NONE until initialize sets one.
     */
    private RelationshipTypes.BrilabexEntityTypes _entityType = RelationshipTypes.BrilabexEntityTypes.Unknown;
    private String _entityName = "";
    private RESTAPIConstants.Characteristic _characteristic = RESTAPIConstants.Characteristic.Unknown;
    private String _target = "";

    /**
     * This holds the raw text from the last parse, kept even when it matched no constant. It is
     * not serialised.
     */
    private String _entityTypeName = "";
    private String _characteristicName = "";

    private ValueCollection _headers = new ValueCollection();
    private ValueCollection _parameters = new ValueCollection();
    private IPrimitiveType _content = null;
    private Boolean _forceWrites = false;
    private RESTAPIConstants.FunctionType _functionType = RESTAPIConstants.FunctionType.NONE;

    /**
     * Initializes this APIRequestContext using data from a binary payload.
     *
     * @param message
     *            byte array of binary payload
     * @throws java.lang.Exception
     */
    @Override
    public void initializeFromBinary(byte[] message) throws Exception {
        // This reads the layout produced by writeBinary, in the same order and widths. The stream
        // is closed before each early throw below.
        EnhancedDataInputStream dis = new EnhancedDataInputStream(new FastByteArrayInputStream(message));

        byte version = dis.readByte();
        // Only protocol version 1 is accepted.
        if (version != 1) {
            dis.close();
            throw new InvalidRequestException("Invalid Protocol Version [" + version + "]",
                    RESTAPIConstants.StatusCode.STATUS_INVALID_PROTOCOL_VERSION);
        }

        RESTAPIConstants.Method method = RESTAPIConstants.Method.fromCode(dis.readByte());

        setRequestId(dis.readInt());
        setEndpointId(dis.readInt());
        setSessionId(dis.readInt());

        // Multipart payloads are refused; writeBinary always writes 0 here.
        byte isMultipart = dis.readByte();
        if (isMultipart != 0) {
            dis.close();
            throw new Exception("Context Cannot Accept Multipart Messages");
        }

        byte entityTypeCode = dis.readByte();
        RelationshipTypes.BrilabexEntityTypes entityType;
        // Codes that fromCode cannot map are reported as not acceptable rather than passed on.
        try {
            entityType = RelationshipTypes.BrilabexEntityTypes.fromCode(entityTypeCode);
        } catch (Exception eDecode) {
            dis.close();
            throw new InvalidRequestException("Invalid Entity Type Code Received : [" + entityTypeCode + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        String entityName = dis.readUTF8();

        byte characteristicCode = dis.readByte();
        RESTAPIConstants.Characteristic characteristic;
        try {
            characteristic = RESTAPIConstants.Characteristic.fromCode(characteristicCode);
        } catch (Exception eDecode) {
            dis.close();
            throw new InvalidRequestException("Invalid Characteristic Code Received : [" + characteristicCode + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        String target = dis.readUTF8();

        ValueCollection vcHeaders = new ValueCollection();
        byte headerCount = dis.readByte();
        int header = 0;
        for (header = 0; header < headerCount; header++) {
            String headerName = dis.readUTF8();
            String headerValue = dis.readUTF8();

            vcHeaders.put(headerName, new StringPrimitive(headerValue));
        }

        ValueCollection vcParameters = new ValueCollection();
        // Any failure reading or converting the trailing parameter table is swallowed and leaves
        // an empty collection. Only the first row of a table is kept; further rows are ignored.
        try {
            InfoTable itParameters = (InfoTable) BaseTypes.ConvertToObject(BaseTypes.ReadPrimitiveFromStream(dis), BaseTypes.INFOTABLE);

            if (itParameters != null && itParameters.getRowCount() > 0) {
                vcParameters = itParameters.getFirstRow();
            }
        } catch (Exception e) {

        }

        dis.close();

        // Content has no field of its own on the wire. It is taken from the "_content_" parameter,
        // which also stays in the parameter collection.
        IPrimitiveType contentParam = vcParameters.getPrimitive("_content_");

        // Initialize derives the function type and may still throw for a method that does not fit
        // the parsed path.
        this.initialize(entityType, entityName, characteristic, target, method, vcParameters, vcHeaders, contentParam);
    }

    /**
     * Constructs an APIRequestContext instance using specific input parameters. With this method, the uri input
     * parameter is parsed to obtain the Entity type, Name, Characteristic, and Target
     *
     * @param uri
     *            A string uri representing the target of the API call. The format follows the pattern
     *            /Brilabex/[EntityType]/[EntityName]/[Characteristic]/[Target]
     * @param method
     *            Indicates the API method being invoked (e.g. GET,PUT,POST,DELETE)
     * @param requestParameters
     *            A ValueCollection representing the parameters included in the request
     * @param requestHeaders
     *            A ValueCollection representing any headers included in the request
     * @param content
     *            An IPrimitiveType representation of data included in the request
     * @throws java.lang.Exception
     */
    public void initializeFromURI(String uri,
                                  String method,
                                  ValueCollection requestParameters,
                                  ValueCollection requestHeaders,
                                  IPrimitiveType content) throws Exception {

        this.initializeFromURI(uri, RESTAPIConstants.getMethod(method), requestParameters, requestHeaders, content);
    }

    /**
     * Returns a string representation in uri format indicating the target of the API call. The format follows the pattern
     * /[EntityType]/[EntityName]/[Characteristic]/[Target]/
     *
     * @return an API call uri
     */
    public String toURI() {
        return this.toURI(this._entityType, this._entityName, this._characteristic, this._target);
    }

    /**
     * Constructs a URI based on input parameters
     *
     * @param entityType
     *            Brilabex Entity type (e.g. Thing, DataShape, Resource)
     * @param entityName
     *            Name of the Thing entity instance
     * @param characteristic
     *            Thing API characteristic
     * @param target
     *            Target of the API call
     * @return a string uri
     */
    public String toURI(RelationshipTypes.BrilabexEntityTypes entityType,
                        String entityName,
                        RESTAPIConstants.Characteristic characteristic,
                        String target) {
        // Segments are added only while each level is present, stopping at the first missing one,
        // and the result always ends in "/". For example, name "A", characteristic Unknown and
        // target "t" give "/", the type name, then "/A/", and the target is dropped. There is no
        // /Brilabex prefix and no URL encoding, unlike the form described for initializeFromURI.
        StringBuilder sbURL = new StringBuilder();
        sbURL.append("/");
        sbURL.append(entityType.name());
        sbURL.append("/");

        if (StringUtilities.isNonEmpty(entityName)) {
            sbURL.append(entityName);
            sbURL.append("/");

            if (characteristic != RESTAPIConstants.Characteristic.Unknown) {
                sbURL.append(characteristic.name());
                sbURL.append("/");

                if (StringUtilities.isNonEmpty(target)) {
                    sbURL.append(target);
                    sbURL.append("/");
                }
            }
        }
        return sbURL.toString();
    }

    /**
     * Intializes data members based on input parameters
     *
     * @param entityType
     *            Brilabex Entity type (e.g. Thing, DataShape, Resource)
     * @param entityName
     *            Name of the Thing entity instance
     * @param characteristic
     *            Thing API characteristic
     * @param target
     *            Target of the API call
     * @param method
     *            API method (e.g. GET, PUT, POST, DELETE)
     * @param requestParameters
     *            A set of parameters included in the request in name value format
     * @param requestHeaders
     *            A set of headers included in the request in name value format
     * @param content
     *            A data attachment represented by an IPrimitveType
     * @throws java.lang.Exception
     */
    public void initialize(RelationshipTypes.BrilabexEntityTypes entityType,
                           String entityName,
                           RESTAPIConstants.Characteristic characteristic,
                           String target,
                           RESTAPIConstants.Method method,
                           ValueCollection requestParameters,
                           ValueCollection requestHeaders,
                           IPrimitiveType content) throws Exception {

        // The fields are assigned before the checks below because the exception messages call
        // toURI, which reads them. A rejected request therefore leaves the context holding the new
        // values.
        this.setMethod(method);
        this._entityType = entityType;
        this._entityName = entityName;
        this._characteristic = characteristic;
        this._target = target;
        this._parameters = requestParameters;
        this._headers = requestHeaders;
        this._content = content;

        // The function type depends on how deep the path goes. With name, characteristic and
        // target: GET queries, PUT invokes a service or writes anything else, POST invokes, DELETE
        // deletes. With name and characteristic only, GET lists. With name only, GET reads, PUT
        // updates and DELETE deletes. With no name, GET lists and PUT creates.
        if (StringUtilities.isNonEmpty(entityName)) {
            // we have entity information
            if (characteristic != RESTAPIConstants.Characteristic.Unknown) {
                // we have a valid characteristic
                if (StringUtilities.isNonEmpty(target)) {
                    // We have a target
                    if (this.getMethod() == RESTAPIConstants.Method.GET) {
                        // Inside this chain a method other than GET, PUT, POST or DELETE neither
                        // throws nor sets a function type. It keeps its previous value, NONE on a
                        // fresh context.
                        this._functionType = RESTAPIConstants.FunctionType.QUERY;
                    } else if (this.getMethod() == RESTAPIConstants.Method.PUT) {
                        // A PUT to the Services characteristic counts as an invocation, the same
                        // as POST. A PUT to any other characteristic is a write.
                        if (this._characteristic == RESTAPIConstants.Characteristic.Services) {
                            this._functionType = RESTAPIConstants.FunctionType.INVOKE;
                        } else {
                            this._functionType = RESTAPIConstants.FunctionType.WRITE;
                        }
                    } else if (this.getMethod() == RESTAPIConstants.Method.POST) {
                        this._functionType = RESTAPIConstants.FunctionType.INVOKE;
                    } else if (this.getMethod() == RESTAPIConstants.Method.DELETE) {
                        this._functionType = RESTAPIConstants.FunctionType.DELETE;
                    }
                } else {
                    // Without a target a characteristic can only be listed, so anything but GET is
                    // refused.
                    if (this.getMethod() != RESTAPIConstants.Method.GET) {
                        throw new InvalidRequestException("Invalid API Request: url [" + this.toURI() + "]"
                                                          + " method [" + this.getMethod() + "]",
                                                          RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
                    }
                    this._functionType = RESTAPIConstants.FunctionType.LIST;
                }
            } else {
                // Here the characteristic is Unknown. From a URI that only happens when the path
                // stops at the entity name, since parseCharacteristic maps unrecognised text to
                // Custom.
                if (this.getMethod() == RESTAPIConstants.Method.GET) {
                    this._functionType = RESTAPIConstants.FunctionType.READ;
                } else if (this.getMethod() == RESTAPIConstants.Method.PUT) {
                    this._functionType = RESTAPIConstants.FunctionType.UPDATE;
                } else if (this.getMethod() == RESTAPIConstants.Method.DELETE) {
                    this._functionType = RESTAPIConstants.FunctionType.DELETE;
                } else {
                    throw new InvalidRequestException("Invalid API Request: url [" + this.toURI() + "]"
                                                      + " method [" + this.getMethod() + "]",
                                                      RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
                }
            }
        } else {
            // No entity name means the request is on the entity type as a whole, so only GET and
            // PUT are accepted.
            if (this.getMethod() == RESTAPIConstants.Method.GET) {
                this._functionType = RESTAPIConstants.FunctionType.LIST;
            } else if (this.getMethod() == RESTAPIConstants.Method.PUT) {
                this._functionType = RESTAPIConstants.FunctionType.CREATE;
            } else {
                throw new InvalidRequestException("Invalid API Request: url [" + this.toURI() + "]"
                                                  + " method [" + this.getMethod() + "]",
                                                  RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
            }
        }
    }

    /**
     * Initializes instance data based on input parameters. The uri input parameter, is parsed to obtain the Entity type,
     * Name, Characteristic, and Target
     *
     * @param uri
     *            A string uri representing the target of the API call. The format follows the pattern
     *            /Brilabex/[EntityType]/[EntityName]/[Characteristic]/[Target]
     * @param method
     *            API method (e.g. GET, PUT, POST, DELETE)
     * @param requestParameters
     *            A set of parameters included in the request in name value format
     * @param requestHeaders
     *            A set of headers included in the request in name value format
     * @param content
     *            A data attachment represented by an IPrimitveType
     * @throws java.lang.Exception
     */
    public void initializeFromURI(String uri,
                                  RESTAPIConstants.Method method,
                                  ValueCollection requestParameters,
                                  ValueCollection requestHeaders,
                                  IPrimitiveType content) throws Exception {
        String sEntityName = "";
        String sTarget = "";

        // When this check fails nothing is set, not even the method.
        if (StringUtilities.isNonEmpty(uri)) {
            String[] sActionInfo = RESTAPIConstants.splitURI(uri);

            // A POST to exactly /Brilabex/Home, in any letter case, only marks the request as a
            // LIST. Initialize is not called, so the method, entity fields, parameters, headers
            // and content stay as they were.
            if (uri.equalsIgnoreCase("/Brilabex/Home") && (method == RESTAPIConstants.Method.POST)) {
                this._functionType = RESTAPIConstants.FunctionType.LIST;
            } else {

                RelationshipTypes.BrilabexEntityTypes entityType = RelationshipTypes.BrilabexEntityTypes.Unknown;
                RESTAPIConstants.Characteristic characteristic = RESTAPIConstants.Characteristic.Unknown;
                // Index 2 holds the entity type, as in the /Brilabex/[EntityType]/... layout, so
                // fewer than three elements are rejected. Each further element adds the name,
                // characteristic and target in turn; elements past index 5 are ignored.
                switch (sActionInfo.length) {
                    case 0:
                    case 1:
                    case 2:
                        throw new InvalidRequestException("Invalid API Request: url [" + uri + "]"
                                                          + " method [" + this.getMethod() + "]",
                                                          RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
                    case 3:
                        // Each element is URL-decoded as UTF-8 before parsing, so "My%20Thing"
                        // becomes "My Thing" and a '+' becomes a space.
                        entityType = this.parseEntityType(URLDecoder.decode(sActionInfo[2], "UTF-8"));
                        break;
                    case 4:
                        entityType = this.parseEntityType(URLDecoder.decode(sActionInfo[2], "UTF-8"));
                        sEntityName = URLDecoder.decode(sActionInfo[3], "UTF-8");
                        break;
                    case 5:
                        entityType = this.parseEntityType(URLDecoder.decode(sActionInfo[2], "UTF-8"));
                        sEntityName = URLDecoder.decode(sActionInfo[3], "UTF-8");
                        characteristic = this.parseCharacteristic(URLDecoder.decode(sActionInfo[4], "UTF-8"));
                        break;
                    default:
                        entityType = this.parseEntityType(URLDecoder.decode(sActionInfo[2], "UTF-8"));
                        sEntityName = URLDecoder.decode(sActionInfo[3], "UTF-8");
                        characteristic = this.parseCharacteristic(URLDecoder.decode(sActionInfo[4], "UTF-8"));
                        sTarget = URLDecoder.decode(sActionInfo[5], "UTF-8");
                        break;
                }

                this.initialize(entityType,
                                sEntityName,
                                characteristic,
                                sTarget,
                                method,
                                requestParameters,
                                requestHeaders,
                                content);
            }
        }
    }

    /**
     * @param value
     *            String representation of the entity type
     * @return BrilabexEntityTypes
     */
    public RelationshipTypes.BrilabexEntityTypes parseEntityType(String value) throws Exception {
        // valueOf needs an exact, case-sensitive constant name. Anything else becomes Unknown, and
        // the raw text is kept as the entity type name. Both paths overwrite the stored name.
        RelationshipTypes.BrilabexEntityTypes entityType;
        try {
            entityType = RelationshipTypes.BrilabexEntityTypes.valueOf(value);
            this.setEntityTypeName(entityType.name());
        } catch (Exception eDecode) {
            entityType = RelationshipTypes.BrilabexEntityTypes.Unknown;
            this.setEntityTypeName(value);
        }
        return entityType;
    }

    /**
     * @param value
     *            String representation of the characteristic
     * @return Characteristic
     * @throws java.lang.Exception
     */
    public RESTAPIConstants.Characteristic parseCharacteristic(String value) throws Exception {
        // Unmatched text becomes Custom, not Unknown. getCharacteristicName then returns the raw
        // text.
        RESTAPIConstants.Characteristic characteristic;
        try {
            characteristic = RESTAPIConstants.Characteristic.valueOf(value);
            this.setCharacteristicName(characteristic.name());
        } catch (Exception eDecode) {
            characteristic = RESTAPIConstants.Characteristic.Custom;
            this.setCharacteristicName(value);
        }
        return characteristic;
    }

    /**
     * @return String representation of the entity type name
     */
    public String getEntityTypeName() {
        return this._entityTypeName;
    }

    /**
     * @param value
     *            String representation of the entity type name
     */
    public void setEntityTypeName(String value) {
        this._entityTypeName = value;
    }

    /**
     * @return String representation of the Characteristic name
     */
    public String getCharacteristicName() {
        return this._characteristicName;
    }

    /**
     * @param value
     *            String representation of the Characteristic name
     */
    public void setCharacteristicName(String value) {
        this._characteristicName = value;
    }

    /**
     * @return API Entity type
     */
    public RelationshipTypes.BrilabexEntityTypes getEntityType() {
        return this._entityType;
    }

    /**
     * @param value
     *            API entity type
     */
    public void setEntityType(RelationshipTypes.BrilabexEntityTypes value) {
        this._entityType = value;
    }

    /**
     * Gets the name of the Brilabex Entity
     *
     * @return The name of the target of the request
     */
    public String getEntityName() {
        return this._entityName;
    }

    /**
     * Sets the name of the Brilabex Entity
     *
     * @param value
     *            The name of the target of the request.
     */
    public void setEntityName(String value) {
        this._entityName = value;
    }

    /**
     * Gets the characteristic of the Brilabex API
     *
     * @return An API characteristic, The characteristic being invoked
     */
    public RESTAPIConstants.Characteristic getCharacteristic() {
        return this._characteristic;
    }

    /**
     * Sets the Characteristic of the Brilabex API
     *
     * @param value
     *            An API characteristic, The characteristic being invoked
     */
    public void setCharacteristic(RESTAPIConstants.Characteristic value) {
        this._characteristic = value;
    }

    /**
     * @return The target of the APIRequest
     */
    public String getTarget() {
        return this._target;
    }

    /**
     * @param value
     *            The target of the APIRequest
     */
    public void setTarget(String value) {
        this._target = value;
    }

    /**
     * @return The functionType of the APIRequest
     */
    public RESTAPIConstants.FunctionType getFunctionType() {
        return this._functionType;
    }

    /**
     * @return An IPrimitiveType representation of the request payload
     */
    public IPrimitiveType getContent() {
        return this._content;
    }

    /**
     * @param value
     *            An IPrimitiveType representation of the request payload
     */
    public void setContent(IPrimitiveType value) {
        this._content = value;
    }

    /**
     * @return Indicates if the request contains a payload.
     */
    public boolean hasContent() {
        return (this._content != null);
    }

    /**
     * @return The type of object in the payload
     */
    public BaseTypes getContentType() {
        // NOTHING stands for no content, so callers need no null check on the type.
        if (this.hasContent()) {
            return this.getContent().getBaseType();
        }
        return BaseTypes.NOTHING;
    }

    /**
     * @return A XML DOM representation of the payload
     */
    public Document getXMLInput() {
        // Content of another base type gives null rather than a cast error.
        if (this.hasContent() && this.getContentType() == BaseTypes.XML) {
            return (Document) this.getContent().getValue();
        }
        return null;
    }

    /**
     * @return A JSON representation of the payload
     */
    public JSONObject getJSONInput() {
        if (this.hasContent() && this.getContentType() == BaseTypes.JSON) {
            return (JSONObject) this.getContent().getValue();
        }
        return null;
    }

    /**
     * @return A byte array representation of the payload
     */
    public byte[] getBinaryContent() {
        // Only IMAGE and BLOB content is exposed as bytes.
        if (this.hasContent() && (this.getContentType() == BaseTypes.IMAGE || this.getContentType() == BaseTypes.BLOB)) {
            return ((byte[]) this.getContent().getValue());
        }
        return null;
    }

    /**
     * @return A ValueCollection of API request parameters
     */
    public ValueCollection getParameters() {
        return this._parameters;
    }

    /**
     * @param parameters
     *            A ValueCollection of API request parameters
     */
    public void setParameters(ValueCollection parameters) {
        this._parameters = parameters;
    }

    /**
     * @param name
     *            The name of the request parameter
     * @return An IPrimitiveType representation of the parameter
     */
    public IPrimitiveType getParameter(String name) {
        return this.getParameters().get(name);
    }

    /**
     * @return true if the parameters includes a single content item. False otherwise
     */
    public boolean hasJsonContentParameter() {
        // This is true only when "_content_" is the sole parameter; any other parameter alongside
        // it makes it false.
        return (this.getParameters().has("_content_") && this.getParameters().size() == 1);
    }

    /**
     * @param name
     *            The name of the request parameter
     * @param baseType
     *            The expected data type of the request parameter
     * @return An IPrimitiveType representation of the parameter. Null if the parameter is missing or can't be converted.
     * @throws java.lang.Exception
     */
    public IPrimitiveType getTypedParameter(String name, BaseTypes baseType) throws Exception {
        // Unlike the object getters, this returns null rather than a default for a missing or
        // unconvertible value.
        IPrimitiveType rawValue = this.getParameter(name);
        if (rawValue != null) {
            try {
                return BaseTypes.ConvertToPrimitive(rawValue, baseType);
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * @param name
     *            The name of the request parameter
     * @return A boolean representation of the parameter. False if the parameter is missing or can't be converted.
     */
    public Boolean getBooleanParameter(String name) {
        // A missing or unconvertible value yields false here, while the other one-argument getters
        // yield null.
        return this.getBooleanParameter(name, false);
    }

    /**
     * @param name
     *            The name of the request parameter
     * @return An integer representation of the parameter. Null if the parameter is missing or can't be converted.
     */
    public Integer getIntegerParameter(String name) {
        return this.getIntegerParameter(name, null);
    }

    /**
     * @param name
     *            The name of the request parameter
     * @return A double representation of the parameter. Null if the parameter is missing or can't be converted.
     */
    public Double getDoubleParameter(String name) {
        return this.getDoubleParameter(name, null);
    }

    /**
     * @param name
     *            The name of the request parameter
     * @return A string representation of the parameter. Null if the parameter is missing or can't be converted.
     */
    public String getStringParameter(String name) {
        return this.getStringParameter(name, null);
    }

    /**
     * @param name
     *            The name of the request parameter
     * @return true if the parameter was provided in the request, false otherwise
     */
    public boolean hasParameter(String name) {
        return this.getParameters().containsKey(name);
    }

    /**
     * @param name
     *            The name of the request parameter
     * @param defaultValue
     *            A default value to use if the parameter is not provided
     * @return An integer representation of the parameter. Defaultvalue if the parameter is missing or can't be converted.
     */
    public Integer getIntegerParameter(String name, Integer defaultValue) {
        // A conversion failure falls back to defaultValue just as a missing parameter does, so the
        // result cannot tell absent from malformed; hasParameter can.
        Object rawValue = this.getParameter(name);
        if (rawValue != null) {
            try {
                return (Integer) BaseTypes.ConvertToObject(rawValue, BaseTypes.INTEGER);
            } catch (Exception ex) {
                return defaultValue;
            }

        }
        return defaultValue;
    }

    /**
     * @param name
     *            The name of the request parameter
     * @param defaultValue
     *            A default value to use if the parameter is not provided
     * @return A long representation of the parameter. Defaultvalue if the parameter is missing or can't be converted.
     */
    public Long getLongParameter(String name, Long defaultValue) {
        Object rawValue = this.getParameter(name);
        if (rawValue != null) {
            try {
                return (Long) BaseTypes.ConvertToObject(rawValue, BaseTypes.LONG);
            } catch (Exception ex) {
                return defaultValue;
            }

        }
        return defaultValue;
    }

    /**
     * @param name
     *            The name of the request parameter
     * @param defaultValue
     *            A default value to use if the parameter is not provided
     * @return A boolean representation of the parameter. Defaultvalue if the parameter is missing or can't be converted.
     */
    public Boolean getBooleanParameter(String name, Boolean defaultValue) {
        Object rawValue = this.getParameter(name);
        if (rawValue != null) {
            try {
                return (Boolean) BaseTypes.ConvertToObject(rawValue, BaseTypes.BOOLEAN);
            } catch (Exception ex) {
                return defaultValue;
            }

        }
        return defaultValue;
    }

    /**
     * @param name
     *            The name of the request parameter
     * @param defaultValue
     *            A default value to use if the parameter is not provided
     * @return A double representation of the parameter. Defaultvalue if the parameter is missing or can't be converted.
     */
    public Double getDoubleParameter(String name, Double defaultValue) {
        Object rawValue = this.getParameter(name);
        if (rawValue != null) {
            try {
                return (Double) BaseTypes.ConvertToObject(rawValue, BaseTypes.NUMBER);
            } catch (Exception ex) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * @param name
     *            The name of the request parameter
     * @param defaultValue
     *            A default value to use if the parameter is not provided
     * @return A string representation of the parameter. Defaultvalue if the parameter is missing or can't be converted.
     */
    public String getStringParameter(String name, String defaultValue) {
        Object rawValue = this.getParameter(name);
        if (rawValue != null) {
            try {
                return (String) BaseTypes.ConvertToObject(rawValue, BaseTypes.STRING);
            } catch (Exception ex) {
                return defaultValue;
            }

        }
        return defaultValue;
    }

    /**
     * This method provides access to a named parameter represented in the request payload. If the payload type is JSON,
     * this method will return a JSONObject representation of the field. If the payload type is XML, this method will
     * return the corresponding XML Element
     *
     * @param name
     *            The name of the content parameter
     * @return Either a JSONObject or XML Element
     */
    public Object getContentParameter(String name) {
        // JSON uses opt, which gives null for an absent key. XML returns a child of the document
        // root matched by tag name. Any other content type gives null.
        if (this.hasContent()) {
            if (this.getContentType() == BaseTypes.JSON) {
                return ((JSONObject) _content.getValue()).opt(name);
            } else if (this.getContentType() == BaseTypes.XML) {
                return XMLUtilities.getChildElementByTagName(((Document) this._content.getValue()).getDocumentElement(), name);
            }
        }
        return null;
    }

    /**
     * This method provides access to named payload parameter represented as an IPrimitiveType. This method enforces
     * conversion of the named parameter to the specified BaseType
     *
     * @param name
     *            The name of the payload parameter
     * @param baseType
     *            The expected data type of the requested field
     * @return An IPrimitive with a value of the specified type
     * @throws java.lang.Exception
     */
    public IPrimitiveType getTypedContentParameter(String name, BaseTypes baseType) throws Exception {
        Object data = this.getContentParameter(name);

        // The order matters: an XML Element and an IPrimitiveType each go to their own converter
        // before the general object conversion.
        if (data != null) {
            if (data instanceof Element) {
                return BaseTypes.ConvertXMLToPrimitive((Element) data, baseType);
            } else if (data instanceof IPrimitiveType) {
                return BaseTypes.ConvertToPrimitive((IPrimitiveType) data, baseType);
            }
            return BaseTypes.ConvertToPrimitive(data, baseType);
        }
        return null;
    }

    /**
     * A ValueCollection representation of headers included in the API request
     *
     * @return A ValueCollection representation of headers included in the API request
     */
    public ValueCollection getHeaders() {
        return this._headers;
    }

    /**
     * A ValueCollection representation of headers included in the API request
     *
     * @param values
     */
    public void setHeaders(ValueCollection values) {
        this._headers = values;
    }

    /**
     * Returns the request header by name
     *
     * @param name
     *            The header name
     * @return An IPrimitiveType representation of the requested header value
     */
    public IPrimitiveType getHeader(String name) {
        return this._headers.get(name);
    }

    /**
     * This method returns the request header, converting it to the expected BaseType
     *
     * @param name
     *            The header name
     * @param baseType
     *            The expected data type of the requested header value
     * @return An IPrimitiveType representation of the requested header value
     */
    public IPrimitiveType getTypedHeader(String name, BaseTypes baseType) {
        IPrimitiveType rawValue = this.getHeader(name);
        if (rawValue != null) {
            try {
                return BaseTypes.ConvertToPrimitive(rawValue, baseType);
            } catch (Exception ex) {
                return null;
            }

        }
        return null;
    }

    /**
     * This method returns the request header, converting it to a boolean if possible. If the request header is not included
     * in the request or the value cannot be converted to a boolean, this method will return false
     *
     * @param name
     *            The header name
     * @return A boolean representation of the header value
     */
    public Boolean getBooleanHeader(String name) {
        return this.getBooleanHeader(name, false);
    }

    /**
     * This method returns the request header as an integer if possible. If the request header is not included in the
     * request or the value cannot be converted to an integer, this method will return null
     *
     * @param name
     *            The header name
     * @return An integer representation of the header value
     */
    public Integer getIntegerHeader(String name) {
        return this.getIntegerHeader(name, null);
    }

    /**
     * This method returns the request header as an double if possible If the request header is not included in the request
     * or the value cannot be converted to an double, this method will return null
     *
     * @param name
     *            The header name
     * @return A double representation of the header value
     */
    public Double getDoubleHeader(String name) {
        return this.getDoubleHeader(name, null);
    }

    /**
     * This method returns the request header as an String if possible If the request header is not included in the request
     * or the value cannot be converted to an String, this method will return null
     *
     * @param name
     *            The header name
     * @return A String representation of the header value
     */
    public String getStringHeader(String name) {
        return this.getStringHeader(name, null);
    }

    /**
     * This method indicates if a particular header was included in the request
     *
     * @param name
     *            The header name
     * @return true if the specified header was included in the request
     */
    public boolean hasHeader(String name) {
        return this.getHeaders().containsKey(name);
    }

    /**
     * This method returns the request header as an integer if possible. If the request header is not included in the
     * request or the value cannot be converted to an integer, this method will return the default value
     *
     * @param name
     *            The header name
     * @param defaultValue
     *            A default value to be returned if the header value can't be found or converted
     * @return An integer representation of the header value
     */
    public Integer getIntegerHeader(String name, Integer defaultValue) {
        // As with parameters, a missing header and an unconvertible one both give defaultValue;
        // hasHeader tells them apart.
        Object rawValue = this.getHeader(name);
        if (rawValue != null) {
            try {
                return (Integer) BaseTypes.ConvertToObject(rawValue, BaseTypes.INTEGER);
            } catch (Exception ex) {
                return defaultValue;
            }

        }
        return defaultValue;
    }

    /**
     * This method returns the request header as a long if possible. If the request header is not included in the
     * request or the value cannot be converted to a long, this method will return the default value
     *
     * @param name
     *            The header name
     * @param defaultValue
     *            A default value to be returned if the header value can't be found or converted
     * @return A long representation of the header value
     */
    public Long getLongHeader(String name, Long defaultValue) {
        Object rawValue = this.getHeader(name);
        if (rawValue != null) {
            try {
                return (Long) BaseTypes.ConvertToObject(rawValue, BaseTypes.LONG);
            } catch (Exception ex) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * This method returns the request header as a boolean if possible. If the request header is not included in the request
     * or the value cannot be converted to an boolean, this method will return the default value
     *
     * @param name
     *            The header name
     * @param defaultValue
     *            A default value to be returned if the header value can't be found or converted
     * @return A boolean representation of the header value
     */
    public Boolean getBooleanHeader(String name, Boolean defaultValue) {
        Object rawValue = this.getHeader(name);
        if (rawValue != null) {
            try {
                return (Boolean) BaseTypes.ConvertToObject(rawValue, BaseTypes.BOOLEAN);
            } catch (Exception ex) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * This method returns the request header as a double if possible. If the request header is not included in the request
     * or the value cannot be converted to an double, this method will return the default value
     *
     * @param name
     *            The header name
     * @param defaultValue
     *            A default value to be returned if the header value can't be found or converted
     * @return A double representation of the header value
     */
    public Double getDoubleHeader(String name, Double defaultValue) {
        Object rawValue = this.getHeader(name);
        if (rawValue != null) {
            try {
                return (Double) BaseTypes.ConvertToObject(rawValue, BaseTypes.NUMBER);
            } catch (Exception ex) {
                return defaultValue;
            }

        }
        return defaultValue;
    }

    /**
     * This method returns the request header as a string if possible. If the request header is not included in the request
     * or the value cannot be converted to a string, this method will return the default value
     *
     * @param name
     *            The header name
     * @param defaultValue
     *            A default value to be returned if the header value can't be found or converted
     * @return A string representation of the header value
     */
    public String getStringHeader(String name, String defaultValue) {
        Object rawValue = this.getHeader(name);
        if (rawValue != null) {
            try {
                return (String) BaseTypes.ConvertToObject(rawValue, BaseTypes.STRING);
            } catch (Exception ex) {
                return defaultValue;
            }

        }
        return defaultValue;
    }

    /**
     * Sets whether writes for this request should be forced.
     *
     * @param value
     */
    public void setForceWrites(boolean value) {
        // This flag is not carried by writeBinary. A context filled by initializeFromBinary keeps
        // whatever value it already had, false when new.
        this._forceWrites = value;
    }

    /**
     * @return Indicates whether writes for this request should be forced
     */
    public Boolean isForceWrites() {
        return this._forceWrites;
    }

    /**
     * Writes the API context to an output stream
     *
     * @param dos
     *            The stream to write to
     * @throws java.lang.Exception
     */
    @Override
    public void writeBinary(EnhancedDataOutputStream dos) throws Exception {
        // Field order and widths must match initializeFromBinary exactly: version 1, method code,
        // request, endpoint and session ids as ints, a zero multipart flag, entity type code,
        // name, characteristic code, target, headers, then the parameters.
        dos.writeByte(1);

        dos.writeByte(this.getMethod().code());

        dos.writeInt(this.getRequestId());
        dos.writeInt(this.getEndpointId());
        dos.writeInt(this.getSessionId());

        // not multipart
        dos.writeByte(0);

        // Only codes travel from here. A Custom characteristic or an Unknown entity type loses the
        // raw text kept by parseCharacteristic or parseEntityType. Function type, content and the
        // force-writes flag are not written at all; the reader recomputes the function type in
        // initialize.
        dos.writeByte(this.getEntityType().code());
        dos.writeUTF8(this.getEntityName());
        dos.writeByte(this.getCharacteristic().code());
        dos.writeUTF8(this.getTarget());

        // The count is a single byte and the reader treats it as signed, so only up to 127 headers
        // come back. A size of 200 is written as -56, and the reading loop then runs zero times.
        dos.writeByte((byte) this.getHeaders().size());
        for (String headerName : this.getHeaders().keySet()) {
            dos.writeUTF8(headerName);
            // Every header travels as text and is read back as a StringPrimitive, whatever type
            // its value had here.
            dos.writeUTF8(this.getHeader(headerName).getStringValue());
        }

        // An empty collection is sent as the NOTHING type code. On read, anything that does not
        // come back as a table leaves the parameters empty, so both cases arrive as an empty
        // collection.
        if (this.getParameters().size() > 0) {
            dos.writeByte(BaseTypes.INFOTABLE.code());
            this.getParameters().toInfoTable().writeToStream(dos);
        } else {
            dos.writeByte(BaseTypes.NOTHING.code());
        }

        dos.flush();
    }

    /**
     * Returns a string representation of the instance
     *
     * @return a string representation of the instance
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("[ ");

        buffer.append("method = ");
        buffer.append(this.getMethod().name());

        buffer.append(", action = ");
        buffer.append(this.getFunctionType());

        buffer.append(", entityType = ");
        buffer.append(this.getEntityType());

        buffer.append(", entityName = ");
        buffer.append(this.getEntityName());

        buffer.append(", characteristic = ");
        buffer.append(this.getCharacteristic());

        buffer.append(", target = ");
        buffer.append(this.getTarget());

        buffer.append(" ]");

        return buffer.toString();
    }

    /**
     * @return The payload of the request as an InfoTable.
     * @throws java.lang.Exception
     */
    public InfoTable getContentAsInfoTable() throws Exception {
        // Only JSON, XML and INFOTABLE content convert; any other type, or no content, returns
        // null.
        InfoTable it = null;
        if (this.hasContent()) {
            if (this.getContentType() == BaseTypes.JSON) {
                it = InfoTable.fromJSON(((JSONObject) this.getContent().getValue()));
            } else if (this.getContentType() == BaseTypes.XML) {
                it = InfoTable.fromXML(((Document) this.getContent().getValue()).getDocumentElement());
            } else if (this.getContentType() == BaseTypes.INFOTABLE) {
                it = (InfoTable) this.getContent().getValue();
            }
        }
        return it;
    }

    /**
     * This method returns payload of the request as a ValueCollection, formated based on the provided datashape
     *
     * @param dataShape
     *            The data shape of the payload
     * @return A ValueCollection representation of the payload
     * @throws java.lang.Exception
     */
    public ValueCollection getContentAsValueCollection(DataShapeDefinition dataShape) throws Exception {
        // The data shape is applied only to JSON and XML content. INFOTABLE content returns its
        // first row as stored, and an empty table or any other type returns null.
        ValueCollection values = null;
        if (this.hasContent()) {
            if (this.getContentType() == BaseTypes.JSON) {
                values = ValueCollection.fromJSONTyped(((JSONObject) this.getContent().getValue()), dataShape);
            } else if (this.getContentType() == BaseTypes.XML) {
                values = ValueCollection.fromXMLTyped(((Document) this.getContent().getValue()).getDocumentElement(),
                                                      dataShape);
            } else if (this.getContentType() == BaseTypes.INFOTABLE) {
                InfoTable data = (InfoTable) this.getContent().getValue();
                if (data.getRowCount() > 0) {
                    return data.getFirstRow();
                }
            }
        }
        return values;
    }
}

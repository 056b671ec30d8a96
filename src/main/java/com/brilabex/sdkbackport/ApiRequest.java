/*
 * Declares the full view of an API request. It covers the HTTP-style method, the addressed
 * entity's type and name, the characteristic and its name, the target, headers and parameters, and
 * the request content as a primitive, XML, JSON or raw bytes. Parameter access comes in typed
 * forms for boolean, integer, double and string, each with and without a default value, plus a
 * generic lookup and an existence check.
 */
package com.brilabex.sdkbackport;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * A request type that represents a specific format of API requests.
 */
public interface ApiRequest extends Message {

    RESTAPIConstants.Method getMethod();

    RelationshipTypes.BrilabexEntityTypes getEntityType();

    String getEntityName();

    RESTAPIConstants.Characteristic getCharacteristic();

    String getCharacteristicName();

    String getTarget();

    ValueCollection getHeaders();

    ValueCollection getParameters();

    IPrimitiveType<?, ?> getParameter(String name);

    Boolean getBooleanParameter(String name);

    Boolean getBooleanParameter(String name, Boolean defaultValue);

    Integer getIntegerParameter(String name);

    Integer getIntegerParameter(String name, Integer defaultValue);

    Double getDoubleParameter(String name);

    Double getDoubleParameter(String name, Double defaultValue);

    boolean hasParameter(String name);

    String getStringParameter(String name);

    String getStringParameter(String name, String defaultValue);

    IPrimitiveType<?, ?> getContent();

    boolean hasContent();

    BaseTypes getContentType();

    Document getXMLInput();

    JSONObject getJSONInput();

    byte[] getBinaryContent();

    RESTAPIConstants.FunctionType getFunctionType();

    /**
     * setForceWrites is the only setter this interface declares. All other members are read-only
     * accessors.
     */
    void setForceWrites(boolean forceWrites);

    boolean isForceWrites();

    boolean hasJsonContentParameter();

    /**
     * The typed accessors, like getContentAsValueCollection, declare a plain Exception, so callers
     * must handle a checked exception.
     */
    IPrimitiveType<?, ?> getTypedParameter(final String key, final BaseTypes type) throws Exception;

    IPrimitiveType<?, ?> getTypedContentParameter(final String key, final BaseTypes type) throws Exception;

    ValueCollection getContentAsValueCollection(DataShapeDefinition channelShape) throws Exception;

    String toURI();
}

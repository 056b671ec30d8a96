package com.brilabex.common.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.brilabex.common.NamedValueCollection;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static facade: every method delegates to one shared JSONUtilitiesBase.
 */
public final class SmileUtilities 
{
    private static final JSONUtilitiesBase _baseInstance;
    
    static
    {
        // The SmileFactory passed here is the only Smile-specific part of this class. It runs once
        // when the class loads, and all callers share the resulting instance.
        _baseInstance = new JSONUtilitiesBase( new SmileFactory() );
    }
    
    /**
     * Creates a new instance of the <code>SmileUtilities</code>.
     */
    private SmileUtilities()
    {

    }

    public static ObjectMapper getObjectMapper()
    {
        return _baseInstance.getObjectMapper();
    }
    
    public static ObjectNode createObjectNode()
    {
    	return _baseInstance.createObjectNode();
    }
    
    public static ArrayNode createArrayNode()
    {
    	return _baseInstance.createArrayNode();
    }
    
    /**
     * Bridges an org.json object into a Jackson tree node.
     */
    public static JsonNode convertJSONObject( JSONObject jsonObject )
    {
        return _baseInstance.convertJSONObject(jsonObject);
    }

    public static JSONObject convertJsonNodeObject( JsonNode jsonNode )
    {
        return _baseInstance.convertJsonNodeObject(jsonNode);
    }
    
    public static JSONArray convertJsonNodeArray( String tagName, JsonNode jsonNode )
    {
        return _baseInstance.convertJsonNodeArray( tagName, jsonNode);
    }
    
    public static ObjectWriter getDefaultWriter()
    {
    	return _baseInstance.getDefaultWriter();
    }
    
    public static ObjectReader getReader()
    {
    	return _baseInstance.getReader();
    }
    
    public static ObjectReader getArrayReader()
    {
    	return _baseInstance.getArrayReader();
    }
    
    /**
     * Does not use the shared instance; returns a plain org.json object.
     */
    public static JSONObject createJSON()
    {
    	return new JSONObject();
    }
    
    /**
     * Does not use the shared instance; returns a plain org.json array.
     */
    public static JSONArray createJSONArray()
    {
    	return new JSONArray();
    }
    
    public static boolean isJSONArray( String content )
    {
        return _baseInstance.isJSONArray( content );
    }

    public static boolean isJSONArray( InputStream stream )
    {
        return _baseInstance.isJSONArray( stream );
    }
    
    /**
     * Reads a string and returns it as a {@link JSONObject}.
     * @param content The string to read.
     * @return A new {@link JSONObject}.
     */
    public static JSONObject readJSON( String content )
    {
        return _baseInstance.readJSON( content );
    }
    
    /**
     * Reads a string and returns it as a {@link JSONArray}. 
     * @param content The string to read.
     * @return A JSONArray based on the provided string. 
     */
    public static JSONArray readJSONArray( String content )
    {
        return _baseInstance.readJSONArray( content );
    }
    
    public static JSONArray readJSONArray( InputStream input )
    {
        return _baseInstance.readJSONArray( input );
    }
    
    /**
     * Converts a JSON array to JSON object. 
     * @param jsonArray The array to include in the JSON object.
     * @return A JSONObject containing a JsonArray.
     * @throws JSONException if the JSON array cannot be added to the JSON object. 
     */
    public static JSONObject wrapJSONArray( JSONArray jsonArray ) throws JSONException
    {
        return _baseInstance.wrapJSONArray(jsonArray);
    }
    
    public static JSONObject readJSON( InputStream stream )
    {
        return _baseInstance.readJSON(stream);
    }

    /**
     * Writes a named field to a JSON generator. 
     * @param name The name of the field.
     * @param value The value of the field.
     * @param generator The generator that receives the field.
     * @throws Exception if the method throws an error.
     */
    public static void writeJSONFieldToGenerator(String name, Object value, JsonGenerator generator) throws Exception
    {
        _baseInstance.writeJSONFieldToGenerator(name, value, generator);
    }
    
    /**
     * Writes a value to a JSON generator. 
     * @param value The value to write.
     * @param generator The generator that receives the value.
     * @throws Exception if the method throws an error.
     */
    public static void writeJSONValueToGenerator(Object value, JsonGenerator generator) throws Exception
    {
        _baseInstance.writeJSONValueToGenerator(value, generator);
    }
    
    /**
     * Writes a JSON object to a JSON generator. 
     * @param jsonObject The JSON Object to write.
     * @param generator The generator that receives the object.
     * @throws Exception if the method throws an error.
     */
    public static void writeJSONObjectToGenerator( JSONObject jsonObject, JsonGenerator generator) throws Exception
    {
        _baseInstance.writeJSONObjectToGenerator(jsonObject, generator);
    }
    
    /**
     * Writes a JSON array to a JSON generator. 
     * @param jsonArray The array to write to the generator.
     * @param generator The generator that receives the array.
     * @throws Exception if the method throws an error.
     */
    public static void writeJSONArrayToGenerator( JSONArray jsonArray, JsonGenerator generator) throws Exception
    {
        _baseInstance.writeJSONArrayToGenerator(jsonArray, generator);
    }



    public static String writeJSONFormatted( JSONObject jsonObject )
    {
        return _baseInstance.writeJSONFormatted( jsonObject );
    }


    public static String writeJSON( JSONObject jsonObject )
    {
        return _baseInstance.writeJSON( jsonObject );
    }

    /**
     * Converts a JSON array to a string. 
     * @param jsonArray The array to convert.
     * @return The resulting string.
     */
    public static String writeJSONArray( JSONArray jsonArray )
    {
        return _baseInstance.writeJSONArray( jsonArray );
    }


    public static void writeJSON( JSONObject jsonObject, JsonGenerator jgen ) throws Exception
    {
        _baseInstance.writeJSON( jsonObject, jgen );
    }


    public static void writeJSON( JSONObject jsonObject, OutputStream stream ) throws Exception
    {
        _baseInstance.writeJSON( jsonObject, stream );
    }


    public static void writeJSONFormatted( JSONObject jsonObject, OutputStream stream ) throws Exception
    {
        _baseInstance.writeJSONFormatted( jsonObject, stream );
    }

    /**
     * The generator is returned open, so the caller owns it and must flush and close it.
     */
    @SuppressWarnings("resource")
    public static JsonGenerator createGenerator( OutputStream stream ) throws Exception
    {
        return _baseInstance.createGenerator(stream);
    }

    /**
     * The returned parser is owned by the caller, who must close it.
     */
    public static JsonParser createParser( InputStream stream ) throws Exception
    {
        return _baseInstance.createParser(stream);
    }
    
    /**
     * The returned parser is owned by the caller, who must close it.
     */
    public static JsonParser createParser( String string ) throws Exception
    {
        return _baseInstance.createParser(string);
    }
    
    /**
     * Converts an InfoTable to a string. 
     * @param it The InfoTable to convert.
     * @return The resulting string.
     * @throws Exception if the InfoTable cannot be written.
     */
    public static String writeInfoTableToString(InfoTable it) throws Exception
    {
        return _baseInstance.writeInfoTableToString(it);
    }
    
    /**
     * Writes an InfoTable to a JSON generator. 
     * @param it The InfoTable to write.
     * @param generator The JSON generator that receives the InfoTable.
     * @throws Exception if the InfoTable cannot be written to the generator.
     */
    public static void writeInfoTableToGenerator(InfoTable it, JsonGenerator generator) throws Exception
    {
        // The base method takes the generator first, so the argument order is reversed here.
        _baseInstance.writeInfoTableToGenerator(generator, it);
    }
	
    /**
     * The options do not change the form of a table.
     */
    public static void writeInfoTableToGenerator(InfoTable it, JsonGenerator generator, SerializationOptions options) throws Exception
    {
        writeInfoTableToGenerator(it, generator);
    }

    public static void writeCompressedInfoTableToGenerator(InfoTable it, JsonGenerator generator) throws Exception
    {
    	// The arguments are reversed when passed on, with the generator first.
    	_baseInstance.writeCompressedInfoTableToGenerator(generator, it);
    }
    
    public static String writeValueCollectionToString(ValueCollection values, DataShapeDefinition dataShape) throws Exception
    {
        return _baseInstance.writeValueCollectionToString(values, dataShape);
    }
    
    public static void writeValueCollectionToGenerator(ValueCollection values, DataShapeDefinition dataShape, JsonGenerator generator) throws Exception
    {
        // The generator moves to the first position when passed on to the base instance.
        _baseInstance.writeValueCollectionToGenerator(generator, values, dataShape);
    }

    /**
     * Reads a value collection from a string.
     * @param jsonString The string to read from.
     * @param dataShape The data shape describing the values.
     * @throws Exception if the string provides an invalid format.
     */
    public static ValueCollection readValueCollectionFromString(String jsonString, DataShapeDefinition dataShape) throws Exception
    {
        return _baseInstance.readValueCollectionFromString(jsonString, dataShape);
    }
    
    public static ValueCollection readValueCollectionFromParser(JsonParser parser, DataShapeDefinition dataShape) throws Exception
    {
        return _baseInstance.readValueCollectionFromParser(parser, dataShape);
    }
    
    public static NamedValueCollection parseSubset(String jsonString, HashSet<String> parameterNames) throws Exception
    {
    	return _baseInstance.parseSubset(jsonString, parameterNames);
    }
    
    public static JsonNode getChildNodeByTagName(ObjectNode rootNode, String tagName)
    {
    	return _baseInstance.getChildNodeByTagName( rootNode, tagName );
    }
}

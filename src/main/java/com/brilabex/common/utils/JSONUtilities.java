package com.brilabex.common.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brilabex.common.NamedValueCollection;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * JSONUtilities containing a number of utility methods for dealing with JSON data.
 */
public final class JSONUtilities {
	/**
	 * This is the single shared base instance behind every static method here. It is assigned only
	 * in the static initializer below, so all callers on all threads use this one object.
	 */
	private static JSONUtilitiesBase _baseInstance = null;
	
	static {
		// The JVM runs class initialization once and finishes it before any static method runs.
		// The instance is therefore built exactly once, with its own new JsonFactory, before the
		// first delegated call can reach it.
		_baseInstance = new JSONUtilitiesBase(new JsonFactory());
	}
	
	/**
	 * The constructor is private and the class is final. The class is used only through its static
	 * methods and is never instantiated.
	 */
	private JSONUtilities() {
		
	}
	
	/**
	 * This hands back whatever mapper the shared base instance exposes. Treat changes to its
	 * configuration as visible to every other caller of this class.
	 */
	public static ObjectMapper getObjectMapper() {
		return _baseInstance.getObjectMapper();
	}
	
	public static ObjectNode createObjectNode() {
		return _baseInstance.createObjectNode();
	}
	
	public static ArrayNode createArrayNode() {
		return _baseInstance.createArrayNode();
	}
	
	public static JsonNode convertJSONObject(JSONObject json) {
		return _baseInstance.convertJSONObject(json);
	}
	
	public static JSONObject convertJsonNodeObject(JsonNode jnode) {
		return _baseInstance.convertJsonNodeObject(jnode);
	}
		
	public static JSONArray convertJsonNodeArray(String nodeName, JsonNode node) {
		return _baseInstance.convertJsonNodeArray(nodeName, node);
	}
	
	public static ObjectWriter getDefaultWriter() {
		return _baseInstance.getDefaultWriter();
	}
	
	public static ObjectReader getReader() {
		return _baseInstance.getReader();
	}
	
	public static ObjectReader getArrayReader() {
		return _baseInstance.getArrayReader();
	}
	
	/**
	 * Returns an empty JSON object
	 * 
	 * @return JSONObject The newly created JSONObject
	 */
	public static JSONObject createJSON() {
        // This builds a new empty object on every call and does not touch the shared base
        // instance.
        return new JSONObject();
    }
	
	/**
	 * Returns an empty JSON array
	 * 
	 * @return JSONArray The newly created JSONArray
	 */
	public static JSONArray createJSONArray() {
        // This builds a new empty array on every call, also independent of the base instance.
        return new JSONArray();
    }
	
	/**
	 * Checks to see if this json is an array or not.
	 * 
	 * @param content The json content to check
	 * @return boolean True if the json represents a json array, false otherwise
	 */
	public static boolean isJSONArray(String content) {
		return _baseInstance.isJSONArray(content);
	}
	
	/**
	 * This overload and the Reader overload mirror the String form, and all three go through the
	 * same shared base instance.
	 */
	public static boolean isJSONArray(InputStream jsonStream) {
		return _baseInstance.isJSONArray(jsonStream);
	}
	
	public static boolean isJSONArray(Reader jsonReader) {
		return _baseInstance.isJSONArray(jsonReader);
	}

	/**
	 * Create a JSONObject from a json string representation.
	 * 
	 * @param content A string containing the json to parse
	 * @return JSONObject Representation of the parsed json
	 */
	public static JSONObject readJSON(String content) {
		return _baseInstance.readJSON(content);
	}
	
	public static JSONArray readJSONArray(String content) {
		return _baseInstance.readJSONArray(content);
	}
	
	public static JSONArray readJSONArray(InputStream jsonStream) {
		return _baseInstance.readJSONArray(jsonStream);
	}
	
	public static JSONArray readJSONArray(Reader jsonReader) {
		return _baseInstance.readJSONArray(jsonReader);
	}
	
	/**
	 * Only this method declares the checked JSONException among the org.json conversions here, so
	 * callers must handle or declare it.
	 */
	public static JSONObject wrapJSONArray(JSONArray value) throws JSONException {
		return _baseInstance.wrapJSONArray(value);
	}
	
	public static JSONObject readJSON(InputStream jsonStream) {
		return _baseInstance.readJSON(jsonStream);
	}
	
	public static JSONObject readJSON(Reader jsonReader) {
		return _baseInstance.readJSON(jsonReader);
	}
	
	/**
	 * The field and value writers append to a caller-supplied generator. The caller owns that
	 * generator's start and end of objects and arrays, and its flushing and closing.
	 */
	public static void writeJSONFieldToGenerator(String name, Object value, JsonGenerator generator) throws Exception {
		_baseInstance.writeJSONFieldToGenerator(name, value, generator);
	}	
	
	public static void writeJSONValueToGenerator(Object value, JsonGenerator generator) throws Exception {
		_baseInstance.writeJSONValueToGenerator(value, generator);
	}
	
	public static void writeJSONObjectToGenerator(JSONObject jo, JsonGenerator generator) throws Exception {
		_baseInstance.writeJSONObjectToGenerator(jo, generator);
	}
	
	public static void writeJSONArrayToGenerator(JSONArray ja, JsonGenerator generator) throws Exception {
		_baseInstance.writeJSONArrayToGenerator(ja, generator);
	}
	
	public static String writeJSONFormatted(JSONObject json) {
		return _baseInstance.writeJSONFormatted(json);
	}
	
	public static String writeJSON(JSONObject json) {
		return _baseInstance.writeJSON(json);
	}
	
	public static String writeJSONArray(JSONArray json) {
		return _baseInstance.writeJSONArray(json);
	}

	/**
	 * Writes the object with the keys of every object in sorted order, so equal content always
	 * gives the same text.
	 */
	public static String writeJSONSorted(JSONObject json) {
		return _baseInstance.writeJSONSorted(json);
	}

	/**
	 * Parses a JSON object; null or blank text gives null (unlike readJSON, which gives an empty
	 * object).
	 */
	public static JSONObject stringToJSON(String content) {
		if (StringUtilities.isBlank(content)) {
			return null;
		}
		return readJSON(content);
	}

	/**
	 * The JSON object held by a primitive: the value of a JSON primitive, or a string parsed as a
	 * JSON object. When there is none (no primitive, no value, blank text or text that is not a JSON
	 * object), gives an empty object if emptyIfMissing is set and null otherwise.
	 */
	@SuppressWarnings("rawtypes")
	public static JSONObject getJSONObjectValue(IPrimitiveType value, boolean emptyIfMissing) {
		JSONObject json = null;
		Object content = (value == null) ? null : value.getValue();
		if (content instanceof JSONObject) {
			json = (JSONObject) content;
		} else if (content instanceof String && StringUtilities.isNotBlank((String) content)) {
			try {
				json = readJSON((String) content);
			} catch (JSONException e) {
				json = null;
			}
		}
		if (json == null && emptyIfMissing) {
			json = new JSONObject();
		}
		return json;
	}

	/**
	 * Creates the "content" element that holds JSON content (as text) in the XML form of an
	 * entity; the readers take it back with readJSON. Null content gives an empty element.
	 */
	public static Element getJSONContentElement(Document doc, JSONObject content) {
		Element element = doc.createElement("content");
		if (content != null) {
			element.appendChild(doc.createTextNode(writeJSON(content)));
		}
		return element;
	}
	
	/**
	 * Unlike its neighbours, this overload does not delegate to the base instance. It calls the
	 * default writer directly, so changes to the base's writeJSON overloads do not reach it.
	 */
	public static void writeJSON(JSONObject json, Writer w) throws Exception {
		getDefaultWriter().writeValue(w, json);
	}
	
	public static void writeJSONFormatted(JSONObject json, Writer w) throws Exception {
		_baseInstance.writeJSONFormatted(json, w);
	}
	
	public static void printJSON(PrintWriter pw, JSONObject json) throws Exception {
		_baseInstance.printJSON(pw, json);
	}
	
	public static void printJSONFormatted(PrintWriter pw, JSONObject json) throws Exception {
		_baseInstance.printJSONFormatted(pw, json);
	}
	
	public static void writeJSON(JSONObject json, OutputStream stream) throws Exception {
		_baseInstance.writeJSON(json, stream);
	}
	
	public static void writeJSONFormatted(JSONObject json, OutputStream stream) throws Exception {
		_baseInstance.writeJSONFormatted(json, stream);
	}

	/**
	 * Creates a JsonGenerator.
	 * 
	 * @param writer the output for the generator
	 *
	 * @return JsonGenerator The Generator newly created
	 * @throws Exception 
	 */
	 public static JsonGenerator createGenerator(Writer writer) throws Exception 
	 {		
		 return _baseInstance.createGenerator(writer);
	 }
	 
	 public static JsonGenerator createGenerator(OutputStream outstream) throws Exception
	 {
		 return _baseInstance.createGenerator(outstream);
	 }
 	    
	/**
	 * Creates a JsonParser from a Reader.
	 * 
	 * @param reader the reader for the parser
	 *
	 * @return JsonParser The Parser newly created
	 * @throws Exception 
	 */
	 public static JsonParser createParser(Reader reader) throws Exception
	 {
		 return _baseInstance.createParser(reader);
	 }

	/**
	 * Creates a JsonParser from an InputStream.
	 * 
	 * @param stream the input stream for the parser
	 *
	 * @return JsonParser The Parser newly created
	 * @throws Exception 
	 */
	 public static JsonParser createParser(InputStream stream) throws Exception
	 {
		 return _baseInstance.createParser(stream);
	 }
	 
	/**
	 * Creates a JsonParser from a String.
	 * 
	 * @param string the content for the parser
	 *
	 * @return JsonParser The Parser newly created
	 * @throws Exception 
	 */
	 public static JsonParser createParser(String string) throws Exception
	 {
		 return _baseInstance.createParser(string);
	 }
	
	 /**
	  * This has the same InfoTable serialization entry point as the generator, string and
	  * PrintWriter forms below, each delegated separately to the base.
	  */
	 public static void writeInfoTableToWriter(Writer writer, InfoTable table) throws Exception {
		 _baseInstance.writeInfoTableToWriter(writer, table);
	 }

	 /**
	  * The options do not change the JSON form of a table.
	  */
	 public static void writeInfoTableToWriter(Writer writer, InfoTable table, SerializationOptions options) throws Exception {
		 writeInfoTableToWriter(writer, table);
	 }

	/**
	 * Writes an information table to a PrintWriter
	 * @param output
	 * @param table
	 * @throws Exception 
	 */
	 public static void printInfoTableToWriter(PrintWriter output, InfoTable table) throws Exception {
		 _baseInstance.printInfoTableToWriter(output, table);
	 }

	 /**
	  * The options do not change the JSON form of a table.
	  */
	 public static void printInfoTableToWriter(PrintWriter output, InfoTable table, SerializationOptions options) throws Exception {
		 printInfoTableToWriter(output, table);
	 }
	 
	 public static String writeInfoTableToString(InfoTable table) throws Exception {
		 return _baseInstance.writeInfoTableToString(table);
	 }
	
	 public static void writeInfoTableToGenerator(JsonGenerator generator, InfoTable table) 
		throws Exception
    {
		_baseInstance.writeInfoTableToGenerator(generator, table);
	}
	
	public static void writeCompressedInfoTableToWriter(Writer writer, InfoTable table) throws Exception {
		_baseInstance.writeCompressedInfoTableToWriter(writer, table);
	}

	/**
	 * The options do not change the compressed JSON form of a table.
	 */
	public static void writeCompressedInfoTableToWriter(Writer writer, InfoTable table, SerializationOptions options) throws Exception {
		writeCompressedInfoTableToWriter(writer, table);
	}

	public static void writeCompressedInfoTableToGenerator(JsonGenerator generator, InfoTable table) 
	throws Exception {
		_baseInstance.writeCompressedInfoTableToGenerator(generator, table);
	}
	
	public static String writeValueCollectionToString(ValueCollection values, DataShapeDefinition valuesShape) throws Exception
    {
		return _baseInstance.writeValueCollectionToString(values, valuesShape);
    }
	 
	public static void writeValueCollectionToGenerator(JsonGenerator generator, ValueCollection values, DataShapeDefinition valuesShape)
        throws Exception
    {
		_baseInstance.writeValueCollectionToGenerator(generator, values, valuesShape);
    }

    /**
     * The container shape is passed through so the base can read values against a known
     * DataShapeDefinition. The read and write forms take a shape as a separate argument.
     */
    public static ValueCollection readValueCollectionFromString(String serializedValues, DataShapeDefinition containerShape) throws Exception
    {
    	return _baseInstance.readValueCollectionFromString(serializedValues, containerShape);
    }
    
    public static ValueCollection readValueCollectionFromParser(JsonParser parser, DataShapeDefinition containerShape) throws Exception
    {
    	return _baseInstance.readValueCollectionFromParser(parser, containerShape);
    }
    
    /**
     * Only the names in the given set are passed on, so the result is driven by that caller-built
     * HashSet.
     */
    public static NamedValueCollection parseSubset(String jsonString, HashSet<String> fields) throws Exception {
    	return _baseInstance.parseSubset(jsonString, fields);
    }
    
    public static JsonNode getChildNodeByTagName(ObjectNode node, String tag) {
    	return _baseInstance.getChildNodeByTagName(node, tag);
    }
	
	public static final String ARRAY_PROPERTY = "array";	
}

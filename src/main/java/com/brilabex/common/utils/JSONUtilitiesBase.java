/*
 * Converts between org.json values and Jackson's streaming and tree APIs, in whatever format the
 * given factory produces. Reading creates a parser, builds a Jackson tree through the mapper,
 * closes the parser, and then rebuilds an org.json object or array by recursing through
 * toJSONValue. Writing walks org.json values with writeObject, writeArray and writeValue, emitting
 * tokens to a generator; the string and stream helpers create, fill and close that generator. The
 * mapper is given the same writers and the same object converter, so Jackson data binding treats
 * JSONObject and JSONArray the same way. The InfoTable and ValueCollection helpers are built on
 * these writers and readers.
 */
package com.brilabex.common.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brilabex.common.NamedValueCollection;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * The shared implementation behind {@link JSONUtilities} (text JSON) and {@link SmileUtilities}
 * (binary Smile): the format is given by the Jackson factory passed to the constructor.
 * <p>
 * org.json objects are written token by token to Jackson generators and read back from Jackson
 * trees; the object mapper knows how to write JSONObject and JSONArray values too, and to read
 * JSONObject values. Generators created here leave the underlying writer or stream open.
 */
public class JSONUtilitiesBase {

	/**
	 * The constructor changes features on this factory instance itself, so anything else holding
	 * the same factory sees auto-close turned off as well.
	 */
	private final JsonFactory _factory;
	/**
	 * Built on _factory, so readTree and valueToTree use the same format as the parsers and
	 * generators created here.
	 */
	private final ObjectMapper _mapper;
	private final ObjectWriter _defaultWriter;
	private final ObjectReader _reader;
	private final ObjectReader _arrayReader;

	public JSONUtilitiesBase(JsonFactory factory) {
		_factory = factory;
		// With these two features off, closing a generator or parser created here flushes or
		// releases it but leaves the caller's writer, stream or reader open. They are set before
		// the mapper is built on the factory.
		_factory.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
		_factory.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

		_mapper = new ObjectMapper(_factory);
		SimpleModule module = new SimpleModule("org.json");
		// Routes binding of a JSONObject through the same token walk as writeJSON, instead of
		// Jackson's default handling of an unregistered class.
		module.addSerializer(JSONObject.class, new JsonSerializer<JSONObject>() {
			@Override
			public void serialize(JSONObject value, JsonGenerator generator, SerializerProvider provider) throws IOException {
				writeObject(value, generator);
			}
		});
		module.addSerializer(JSONArray.class, new JsonSerializer<JSONArray>() {
			@Override
			public void serialize(JSONArray value, JsonGenerator generator, SerializerProvider provider) throws IOException {
				writeArray(value, generator);
			}
		});
		// Reads the current value as a tree. A tree that is not an object has no fields, so it
		// becomes an empty JSONObject; for example, [1,2] gives {}.
		module.addDeserializer(JSONObject.class, new JsonDeserializer<JSONObject>() {
			@Override
			public JSONObject deserialize(JsonParser parser, DeserializationContext context) throws IOException {
				return convertJsonNodeObject(parser.readValueAsTree());
			}
		});
		// The writer and readers below are taken from the mapper after this call, so they are
		// created with the org.json handlers already registered.
		_mapper.registerModule(module);

		_defaultWriter = _mapper.writer();
		_reader = _mapper.readerFor(JsonNode.class);
		_arrayReader = _mapper.readerFor(ArrayNode.class);
	}

	public ObjectMapper getObjectMapper() {
		return _mapper;
	}

	public ObjectNode createObjectNode() {
		return _mapper.createObjectNode();
	}

	public ArrayNode createArrayNode() {
		return _mapper.createArrayNode();
	}

	public ObjectWriter getDefaultWriter() {
		return _defaultWriter;
	}

	public ObjectReader getReader() {
		return _reader;
	}

	public ObjectReader getArrayReader() {
		return _arrayReader;
	}

	// ---------------------------------------------------------------------------------------
	// Conversions between org.json and Jackson trees
	// ---------------------------------------------------------------------------------------

	public JsonNode convertJSONObject(JSONObject json) {
		// Goes through the serializer registered in the constructor, so the tree has the same
		// shape that writeObject would emit.
		return _mapper.valueToTree(json);
	}

	/**
	 * A null node gives an empty object, and so does any non-object node, because only object
	 * nodes return fields.
	 */
	public JSONObject convertJsonNodeObject(JsonNode node) {
		JSONObject json = new JSONObject();
		if (node != null) {
			Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				json.put(field.getKey(), toJSONValue(field.getValue()));
			}
		}
		return json;
	}

	/**
	 * @param nodeName The name the array stands under, used in the error for a non-array node.
	 * @param node The array node.
	 */
	public JSONArray convertJsonNodeArray(String nodeName, JsonNode node) {
		// Null and non-array nodes are both rejected. For example, nodeName "content" gives the
		// message "[content] is not a JSON array".
		if (node == null || !node.isArray()) {
			throw new JSONException("[" + nodeName + "] is not a JSON array");
		}
		JSONArray array = new JSONArray();
		for (JsonNode element : node) {
			array.put(toJSONValue(element));
		}
		return array;
	}

	/**
	 * The org.json value of a tree node: JSONObject, JSONArray, String, Boolean, a Number,
	 * JSONObject.NULL, or Base64 text for binary (Smile) data.
	 */
	private Object toJSONValue(JsonNode node) {
		// Null and missing nodes become JSONObject.NULL rather than Java null, so the member stays
		// in the JSONObject as an explicit null instead of being dropped by put.
		if (node == null || node.isNull() || node.isMissingNode()) {
			return JSONObject.NULL;
		}
		if (node.isObject()) {
			return convertJsonNodeObject(node);
		}
		if (node.isArray()) {
			return convertJsonNodeArray("array", node);
		}
		if (node.isTextual()) {
			return node.textValue();
		}
		if (node.isBoolean()) {
			return node.booleanValue();
		}
		if (node.isNumber()) {
			// Keeps the Java type the parser chose: 7 comes back as an Integer, 12345678901 as a
			// Long, and 2.5 as a Double under the mapper's default settings.
			return node.numberValue();
		}
		if (node.isBinary()) {
			try {
				// Binary nodes come from Smile input. For example, the bytes 1, 2, 3 become the
				// text "AQID".
				return Base64.getEncoder().encodeToString(node.binaryValue());
			} catch (IOException e) {
				throw new JSONException(e);
			}
		}
		// POJO and any other remaining node kinds are turned into text, so every node maps to some
		// org.json value.
		if (node.isPojo()) {
			return node.toString();
		}
		return node.asText();
	}

	// ---------------------------------------------------------------------------------------
	// Reading
	// ---------------------------------------------------------------------------------------

	private JsonNode readTree(JsonParser parser) throws IOException {
		// The parser is closed even when parsing fails. Empty input may come back as null or as a
		// missing node, and both callers treat either one as empty.
		try {
			return _mapper.readTree(parser);
		} finally {
			parser.close();
		}
	}

	private static JSONException toJSONException(IOException e) {
		// Keeps the parser's message and attaches the IOException as the cause.
		return new JSONException(e.getMessage(), e);
	}

	private JSONObject toJSONObject(JsonNode node) {
		// Empty input and a JSON null give {}; a top-level array such as [1] throws.
		if (node == null || node.isMissingNode() || node.isNull()) {
			return new JSONObject();
		}
		if (!node.isObject()) {
			throw new JSONException("JSON content is not an object");
		}
		return convertJsonNodeObject(node);
	}

	/**
	 * A top-level object such as {} throws "[content] is not a JSON array".
	 */
	private JSONArray toJSONArray(JsonNode node) {
		if (node == null || node.isMissingNode() || node.isNull()) {
			return new JSONArray();
		}
		return convertJsonNodeArray("content", node);
	}

	/**
	 * Only the first token is read, so malformed content like "[1, oops" still gives TRUE. The
	 * parser is closed on every path.
	 */
	private boolean isJSONArray(JsonParser parser) {
		try {
			return parser.nextToken() == JsonToken.START_ARRAY;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				parser.close();
			} catch (IOException e) {
				// nothing more to release
			}
		}
	}

	/**
	 * @return TRUE if the content starts as an array; unreadable content gives FALSE.
	 */
	public boolean isJSONArray(String content) {
		// Blank content gives FALSE without creating a parser.
		if (StringUtilities.isBlank(content)) {
			return false;
		}
		try {
			return isJSONArray(_factory.createParser(content));
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reading the first token pulls bytes from the stream into the parser's buffer. The stream is
	 * left open but not rewound, so it cannot be read again from the start unless the caller marks
	 * and resets it.
	 */
	public boolean isJSONArray(InputStream jsonStream) {
		try {
			return isJSONArray(_factory.createParser(jsonStream));
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The same rule applies to the reader: it is consumed past the first token and left open.
	 */
	public boolean isJSONArray(Reader jsonReader) {
		try {
			return isJSONArray(_factory.createParser(jsonReader));
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Parses a JSON object. Null or blank content gives an empty object.
	 *
	 * @throws JSONException if the content is not a JSON object.
	 */
	public JSONObject readJSON(String content) {
		// Blank content short-circuits to an empty object instead of going through the parser.
		if (StringUtilities.isBlank(content)) {
			return new JSONObject();
		}
		try {
			return toJSONObject(readTree(_factory.createParser(content)));
		} catch (IOException e) {
			throw toJSONException(e);
		}
	}

	/**
	 * The stream is not closed here; the caller still owns it.
	 */
	public JSONObject readJSON(InputStream jsonStream) {
		try {
			return toJSONObject(readTree(_factory.createParser(jsonStream)));
		} catch (IOException e) {
			throw toJSONException(e);
		}
	}

	public JSONObject readJSON(Reader jsonReader) {
		try {
			return toJSONObject(readTree(_factory.createParser(jsonReader)));
		} catch (IOException e) {
			throw toJSONException(e);
		}
	}

	/**
	 * Parses a JSON array. Null or blank content gives an empty array.
	 *
	 * @throws JSONException if the content is not a JSON array.
	 */
	public JSONArray readJSONArray(String content) {
		// Blank content short-circuits to an empty array instead of going through the parser.
		if (StringUtilities.isBlank(content)) {
			return new JSONArray();
		}
		try {
			return toJSONArray(readTree(_factory.createParser(content)));
		} catch (IOException e) {
			throw toJSONException(e);
		}
	}

	public JSONArray readJSONArray(InputStream jsonStream) {
		try {
			return toJSONArray(readTree(_factory.createParser(jsonStream)));
		} catch (IOException e) {
			throw toJSONException(e);
		}
	}

	public JSONArray readJSONArray(Reader jsonReader) {
		try {
			return toJSONArray(readTree(_factory.createParser(jsonReader)));
		} catch (IOException e) {
			throw toJSONException(e);
		}
	}

	/**
	 * Wraps an array in an object, under {@link JSONUtilities#ARRAY_PROPERTY}.
	 */
	public JSONObject wrapJSONArray(JSONArray value) throws JSONException {
		// The result has a single member; for example, [1,2] gives an object holding [1,2] under
		// ARRAY_PROPERTY.
		JSONObject json = new JSONObject();
		json.put(JSONUtilities.ARRAY_PROPERTY, value);
		return json;
	}

	// ---------------------------------------------------------------------------------------
	// Writing org.json values to generators
	// ---------------------------------------------------------------------------------------

	public void writeJSONFieldToGenerator(String name, Object value, JsonGenerator generator) throws Exception {
		// The generator must be inside an object when this is called, because Jackson allows a
		// field name only in an object context.
		generator.writeFieldName(name);
		writeValue(value, generator);
	}

	/**
	 * This and the three wrappers below neither flush nor close the generator; the caller keeps
	 * ownership of it.
	 */
	public void writeJSONValueToGenerator(Object value, JsonGenerator generator) throws Exception {
		writeValue(value, generator);
	}

	public void writeJSONObjectToGenerator(JSONObject jo, JsonGenerator generator) throws Exception {
		writeObject(jo, generator);
	}

	public void writeJSONArrayToGenerator(JSONArray ja, JsonGenerator generator) throws Exception {
		writeArray(ja, generator);
	}

	/**
	 * Keys are written in the order jo.keySet() returns them; writeJSONSorted is the way to get
	 * sorted keys.
	 */
	private void writeObject(JSONObject jo, JsonGenerator generator) throws IOException {
		generator.writeStartObject();
		for (String key : jo.keySet()) {
			generator.writeFieldName(key);
			writeValue(jo.opt(key), generator);
		}
		generator.writeEndObject();
	}

	private void writeArray(JSONArray ja, JsonGenerator generator) throws IOException {
		generator.writeStartArray();
		// Each element goes through writeValue, so a null element is written as JSON null.
		for (int i = 0; i < ja.length(); i++) {
			writeValue(ja.opt(i), generator);
		}
		generator.writeEndArray();
	}

	/**
	 * Writes a value the way org.json would: objects, arrays, maps, collections and Java arrays
	 * as structures, numbers, booleans and null as such, anything else as its string.
	 */
	@SuppressWarnings("rawtypes")
	private void writeValue(Object value, JsonGenerator generator) throws IOException {
		// The order of the checks matters. Short and Byte are widened to int, and byte[] is caught
		// before the general array case so it is written as binary, which is Base64 text in JSON.
		// Any other Number goes through double; for example, an AtomicLong holding
		// 9007199254740993 is written as 9007199254740992. A JSONString is inserted raw, so its
		// toJSONString must already be valid in the output format.
		if (value == null || value == JSONObject.NULL) {
			generator.writeNull();
		} else if (value instanceof JSONObject) {
			writeObject((JSONObject) value, generator);
		} else if (value instanceof JSONArray) {
			writeArray((JSONArray) value, generator);
		} else if (value instanceof String) {
			generator.writeString((String) value);
		} else if (value instanceof Boolean) {
			generator.writeBoolean((Boolean) value);
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			generator.writeNumber(((Number) value).intValue());
		} else if (value instanceof Long) {
			generator.writeNumber((Long) value);
		} else if (value instanceof Double) {
			generator.writeNumber((Double) value);
		} else if (value instanceof Float) {
			generator.writeNumber((Float) value);
		} else if (value instanceof BigDecimal) {
			generator.writeNumber((BigDecimal) value);
		} else if (value instanceof BigInteger) {
			generator.writeNumber((BigInteger) value);
		} else if (value instanceof Number) {
			generator.writeNumber(((Number) value).doubleValue());
		} else if (value instanceof JSONString) {
			generator.writeRawValue(((JSONString) value).toJSONString());
		} else if (value instanceof Map) {
			generator.writeStartObject();
			for (Object entry : ((Map) value).entrySet()) {
				generator.writeFieldName(String.valueOf(((Map.Entry) entry).getKey()));
				writeValue(((Map.Entry) entry).getValue(), generator);
			}
			generator.writeEndObject();
		} else if (value instanceof Collection) {
			generator.writeStartArray();
			for (Object element : (Collection) value) {
				writeValue(element, generator);
			}
			generator.writeEndArray();
		} else if (value instanceof byte[]) {
			generator.writeBinary((byte[]) value);
		} else if (value.getClass().isArray()) {
			generator.writeStartArray();
			for (int i = 0; i < Array.getLength(value); i++) {
				writeValue(Array.get(value, i), generator);
			}
			generator.writeEndArray();
		} else if (value instanceof Enum) {
			// Enums are written by name(), not by any overridden toString.
			generator.writeString(((Enum) value).name());
		} else {
			generator.writeString(value.toString());
		}
	}

	// ---------------------------------------------------------------------------------------
	// Writing org.json values as text or to streams
	// ---------------------------------------------------------------------------------------

	private String writeToString(JSONObject json, JSONArray array, boolean formatted) {
		// When json is not null it is written and array is ignored. The generator has to be closed
		// before reading sw, because closing is what flushes buffered output into the
		// StringWriter.
		try {
			StringWriter sw = new StringWriter();
			JsonGenerator generator = _factory.createGenerator(sw);
			if (formatted) {
				generator.useDefaultPrettyPrinter();
			}
			if (json != null) {
				writeObject(json, generator);
			} else {
				writeArray(array, generator);
			}
			generator.close();
			return sw.toString();
		} catch (IOException e) {
			throw toJSONException(e);
		}
	}

	/**
	 * The pretty printer must be set before any token is written. Closing the generator flushes it
	 * but leaves the target open.
	 */
	private void write(JSONObject json, JsonGenerator generator, boolean formatted) throws IOException {
		if (formatted) {
			generator.useDefaultPrettyPrinter();
		}
		writeObject(json, generator);
		generator.close();
	}

	public String writeJSON(JSONObject json) {
		return writeToString(json, null, false);
	}

	public String writeJSONFormatted(JSONObject json) {
		return writeToString(json, null, true);
	}

	public String writeJSONArray(JSONArray json) {
		return writeToString(null, json, false);
	}

	/**
	 * @return the object as text with the keys of every object in sorted order.
	 */
	public String writeJSONSorted(JSONObject json) {
		// Does not use _factory or the generators; the text is whatever SortedJSONObject's
		// toString returns.
		return new com.brilabex.json.SortedJSONObject(json).toString();
	}

	/**
	 * The generator is left open and unflushed for the caller.
	 */
	public void writeJSON(JSONObject json, JsonGenerator generator) throws Exception {
		writeObject(json, generator);
	}

	public void writeJSON(JSONObject json, OutputStream stream) throws Exception {
		write(json, _factory.createGenerator(stream), false);
	}

	public void writeJSONFormatted(JSONObject json, OutputStream stream) throws Exception {
		write(json, _factory.createGenerator(stream), true);
	}

	public void writeJSONFormatted(JSONObject json, Writer w) throws Exception {
		write(json, _factory.createGenerator(w), true);
	}

	public void printJSON(PrintWriter pw, JSONObject json) throws Exception {
		write(json, _factory.createGenerator(pw), false);
	}

	public void printJSONFormatted(PrintWriter pw, JSONObject json) throws Exception {
		write(json, _factory.createGenerator(pw), true);
	}

	/**
	 * Parsers and generators from these factory methods carry the disabled auto-close features;
	 * the caller must close them, and doing so does not close the underlying source or target.
	 */
	public JsonGenerator createGenerator(Writer writer) throws Exception {
		return _factory.createGenerator(writer);
	}

	public JsonGenerator createGenerator(OutputStream outstream) throws Exception {
		return _factory.createGenerator(outstream);
	}

	public JsonParser createParser(Reader reader) throws Exception {
		return _factory.createParser(reader);
	}

	public JsonParser createParser(InputStream stream) throws Exception {
		return _factory.createParser(stream);
	}

	public JsonParser createParser(String string) throws Exception {
		return _factory.createParser(string);
	}

	// ---------------------------------------------------------------------------------------
	// InfoTables and value collections
	// ---------------------------------------------------------------------------------------

	/**
	 * Writes a table in the form of InfoTable.toJSON: its "dataShape" and its "rows" (always
	 * present), one row at a time.
	 */
	public void writeInfoTableToGenerator(JsonGenerator generator, InfoTable table) throws Exception {
		// The shape is read once and used both for "dataShape" and to type every row. For example,
		// a table with two rows gives {"dataShape":{…},"rows":[{…},{…}]}, and a table with no rows
		// still writes "rows":[].
		DataShapeDefinition shape = table.getDataShape();
		generator.writeStartObject();
		generator.writeFieldName("dataShape");
		writeObject(shape.toJSON(), generator);
		generator.writeFieldName("rows");
		generator.writeStartArray();
		for (ValueCollection row : table.getRows()) {
			writeObject(row.toJSONTyped(shape), generator);
		}
		generator.writeEndArray();
		generator.writeEndObject();
	}

	/**
	 * Writes a table in the compressed layout: the "dataShape" as usual, and "rows" as arrays of
	 * values (null where a row has none) in the ordinal order of the fields.
	 */
	public void writeCompressedInfoTableToGenerator(JsonGenerator generator, InfoTable table) throws Exception {
		DataShapeDefinition shape = table.getDataShape();
		// Position i in every row array matches the i-th field in ordinal order, so a reader must
		// use the same ordinal order to map positions back to names.
		List<FieldDefinition> fields = shape.getFields().getOrderedFieldsByOrdinal();
		generator.writeStartObject();
		generator.writeFieldName("dataShape");
		writeObject(shape.toJSON(), generator);
		generator.writeFieldName("rows");
		generator.writeStartArray();
		for (ValueCollection row : table.getRows()) {
			generator.writeStartArray();
			for (FieldDefinition field : fields) {
				// Whatever getJSONSerializedValue returns follows the writeValue rules, so a null
				// value is written as a JSON null in its position.
				writeValue(row.getJSONSerializedValue(field.getName()), generator);
			}
			generator.writeEndArray();
		}
		generator.writeEndArray();
		generator.writeEndObject();
	}

	/**
	 * Closing the generator pushes its buffered output into the writer; the writer itself stays
	 * open.
	 */
	public void writeInfoTableToWriter(Writer writer, InfoTable table) throws Exception {
		JsonGenerator generator = _factory.createGenerator(writer);
		writeInfoTableToGenerator(generator, table);
		generator.close();
	}

	/**
	 * A PrintWriter is a Writer, so this behaves exactly like writeInfoTableToWriter.
	 */
	public void printInfoTableToWriter(PrintWriter output, InfoTable table) throws Exception {
		writeInfoTableToWriter(output, table);
	}

	/**
	 * The StringWriter is read only after writeInfoTableToWriter has closed its generator, so all
	 * of the output is present.
	 */
	public String writeInfoTableToString(InfoTable table) throws Exception {
		StringWriter sw = new StringWriter();
		writeInfoTableToWriter(sw, table);
		return sw.toString();
	}

	public void writeCompressedInfoTableToWriter(Writer writer, InfoTable table) throws Exception {
		JsonGenerator generator = _factory.createGenerator(writer);
		writeCompressedInfoTableToGenerator(generator, table);
		generator.close();
	}

	/**
	 * Writes the values of the fields of the shape as one object (as ValueCollection.toJSONTyped).
	 */
	public String writeValueCollectionToString(ValueCollection values, DataShapeDefinition valuesShape) throws Exception {
		// The output is compact, with no pretty printing, and uses the factory's format.
		return writeJSON(values.toJSONTyped(valuesShape));
	}

	public void writeValueCollectionToGenerator(JsonGenerator generator, ValueCollection values, DataShapeDefinition valuesShape) throws Exception {
		writeObject(values.toJSONTyped(valuesShape), generator);
	}

	/**
	 * Reads one object of values typed by the shape (as ValueCollection.fromJSONTyped).
	 */
	public ValueCollection readValueCollectionFromString(String serializedValues, DataShapeDefinition containerShape) throws Exception {
		// Blank input becomes an empty object before fromJSONTyped is called.
		return ValueCollection.fromJSONTyped(readJSON(serializedValues), containerShape);
	}

	/**
	 * Reads the next object of the parser as values typed by the shape. The parser stays open.
	 */
	public ValueCollection readValueCollectionFromParser(JsonParser parser, DataShapeDefinition containerShape) throws Exception {
		// Reads only the next value from the parser's current position and does not close the
		// parser, so further values can follow. If the parser is at the end, the result is an
		// empty object.
		JsonNode node = _mapper.readTree(parser);
		return ValueCollection.fromJSONTyped(toJSONObject(node), containerShape);
	}

	/**
	 * Reads only the named top-level members of a JSON object, skipping the others unparsed.
	 *
	 * @return The members found, as org.json values (JSONObject, JSONArray, String, Number...).
	 */
	public NamedValueCollection parseSubset(String jsonString, HashSet<String> fields) throws Exception {
		// Requested names that do not appear in the object are simply absent from the result.
		NamedValueCollection values = new NamedValueCollection();
		if (StringUtilities.isBlank(jsonString)) {
			return values;
		}
		try (JsonParser parser = _factory.createParser(jsonString)) {
			if (parser.nextToken() != JsonToken.START_OBJECT) {
				throw new JSONException("JSON content is not an object");
			}
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String name = parser.getCurrentName();
				// Moves the parser onto the value token, because both readTree and skipChildren
				// act on the current token.
				parser.nextToken();
				if (fields.contains(name)) {
					values.put(name, toJSONValue(_mapper.readTree(parser)));
				} else {
					// skipChildren jumps past a whole object or array without building a tree and
					// does nothing for a scalar. For example, with fields {a}, {"a":1,"b":{"c":2}}
					// gives only a=1.
					parser.skipChildren();
				}
			}
		}
		return values;
	}

	/**
	 * @return the member of the node with the given name, or null if it has none.
	 */
	public JsonNode getChildNodeByTagName(ObjectNode node, String tag) {
		// Jackson's get returns null when the object has no member with that name.
		return node.get(tag);
	}
}

/*
 * Wraps one JSON schema object and reads and writes its type, format, items and properties
 * directly on that object, with no copy. Changes therefore show up in toJSON and in every other
 * holder of the same JSONObject. Nested items and properties are wrapped again through
 * Schema.fromJSON or SchemaPropertiesMap on each read. getBaseType maps the type/format pair onto
 * a platform base type.
 */
package com.brilabex.connectors;

import com.brilabex.types.BaseTypes;

import org.json.JSONException;
import org.json.JSONObject;

public class SchemaDefinition implements Schema {
	JSONObject schema;

	private static final String TYPE = "type";
	private static final String FORMAT = "format";
	private static final String ITEMS = "items";
	private static final String PROPERTIES = "properties";
	private static final String ADDITIONAL_PROPERTIES = "additionalProperties";
	private static final String PATTERN_PROPERTIES = "patternProperties";

	public SchemaDefinition() {
		this.schema = new JSONObject();
	}

	public SchemaDefinition(JSONObject schema) {
		this.schema = schema;
	}

	public static SchemaDefinition fromJSON(JSONObject schema) {
		return new SchemaDefinition(schema);
	}

	public JSONObject toJSON() {
		return schema;
	}

	public void setType(String type) throws JSONException {
		this.schema.put(TYPE, type);
	}

	public String getType() {
		return schema.optString(TYPE);
	}

	public void setFormat(String format) throws JSONException {
		this.schema.put(FORMAT, format);
	}

	public String getFormat() {
		return schema.optString(FORMAT);
	}

	/**
	 * Stores the given schema's JSON object rather than the wrapper, so later edits to that object
	 * show here; a null argument throws NullPointerException.
	 */
	public void setItems(Schema items) throws JSONException {
		this.schema.put(ITEMS, items.toJSON());
	}

	/**
	 * Returns null when there is no items key or its value is not a JSON object, because
	 * optJSONObject gives null and Schema.fromJSON passes null through.
	 */
	public Schema getItems() {
		return Schema.fromJSON(schema.optJSONObject(ITEMS));
	}

	public boolean isArray() {
		return "array".equals(getType());
	}

	public boolean isObject() {
		return "object".equals(getType());
	}

	/**
	 * Any type other than array or object counts as primitive, including a missing or empty type.
	 */
	public boolean isPrimitive() {
		return !isArray() && !isObject();
	}
	
	/**
	 * True when either key holds a JSON object. Otherwise only a boolean true under
	 * additionalProperties counts; for example, patternProperties holding a non-object gives
	 * false, and so does additionalProperties: false.
	 */
	public boolean hasAdditionalProperties() {
		if (!this.schema.has(ADDITIONAL_PROPERTIES) && !this.schema.has(PATTERN_PROPERTIES)) {
			return false;
		}
		if (this.schema.optJSONObject(ADDITIONAL_PROPERTIES) != null || this.schema.optJSONObject(PATTERN_PROPERTIES) != null) {
			return true;
		}
		return this.schema.optBoolean(ADDITIONAL_PROPERTIES);
	}

	public void setSchemaPropertiesMap(SchemaPropertiesMap schemaPropertiesMap) throws JSONException {
		this.schema.put(PROPERTIES, schemaPropertiesMap.toJSON());
	}

	/**
	 * A missing properties key yields a fresh empty map that is not attached to this schema, so
	 * properties added to it are lost unless it is stored back with setSchemaPropertiesMap.
	 */
	public SchemaPropertiesMap getSchemaPropertiesMap() {
		if (!schema.has(PROPERTIES)) {
			return new SchemaPropertiesMap();
		}
		return SchemaPropertiesMap.fromJSON(schema.optJSONObject(PROPERTIES));
	}
	
	/**
	 * Both lookups use optString, so a missing type or format reads as an empty string. A missing
	 * type falls to the default and throws. A string with no format maps to STRING, while an
	 * integer or number with no format throws. For example, integer/int64 gives LONG, and
	 * number/int32 throws.
	 */
	public BaseTypes getBaseType() {
		switch (getType()) {
		case "string":
			switch (getFormat()) {
			case "byte":
				return BaseTypes.BLOB;
			case "binary":
				// Binary strings have no base type here and are rejected the same way as an
				// unknown type.
				throw new IllegalArgumentException("Illegal JSON Schema type/format " + getType() + "/" + getFormat());
			case "date":
				return BaseTypes.DATETIME;
			case "date-time":
				return BaseTypes.DATETIME;
			case "password":
				return BaseTypes.PASSWORD;
			case "hostname":
				return BaseTypes.STRING;
			case "ipv4":
				return BaseTypes.STRING;
			case "ipv6":
				return BaseTypes.STRING;
			case "uri":
				return BaseTypes.HYPERLINK;
			case "email":
				return BaseTypes.STRING;
			case "uriref":
				return BaseTypes.HYPERLINK;
			default:
				return BaseTypes.STRING;
			}
			
		case "integer":
			switch (getFormat()) {
			case "int32":
				return BaseTypes.INTEGER;
			case "int64":
				return BaseTypes.LONG;
			default:
				throw new IllegalArgumentException("Illegal JSON Schema type/format " + getType() + "/" + getFormat());
			}
			
		case "number":
			switch (getFormat()) {
			case "float":
				return BaseTypes.NUMBER;
			case "double":
				return BaseTypes.NUMBER;
			default:
				throw new IllegalArgumentException("Illegal JSON Schema type/format " + getType() + "/" + getFormat());
			}
			
		case "boolean":
			return BaseTypes.BOOLEAN;
			
		// Objects and arrays both become INFOTABLE; their property or item schemas are not
		// consulted.
		case "object":
			return BaseTypes.INFOTABLE;
			
		case "array":
			return BaseTypes.INFOTABLE;
			
		default:
			throw new IllegalArgumentException("Illegal JSON Schema type/format " + getType() + "/" + getFormat());	
			
		}
	}

}

/*
 * Keeps a schema's named properties in one JSON object, which a null input replaces with an empty
 * one, and wraps each entry back into a Schema on lookup.
 */
package com.brilabex.connectors;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SchemaPropertiesMap {
	private JSONObject propertiesJson;

	public SchemaPropertiesMap() {
		this.propertiesJson = new JSONObject();
	}

	public SchemaPropertiesMap(JSONObject propertiesJson) {
		if (propertiesJson == null) {
			propertiesJson = new JSONObject();
		}
		this.propertiesJson = propertiesJson;
	}

	public static SchemaPropertiesMap fromJSON(JSONObject propertiesJson) {
		return new SchemaPropertiesMap(propertiesJson);
	}

	/**
	 * @return the propertiesJson
	 */
	public JSONObject toJSON() {
		return propertiesJson;
	}

	public void addProperty(String name, Schema schema) throws JSONException {
		this.propertiesJson.put(name, schema.toJSON());
	}

	/**
	 * Iterates the keys of the backing JSON object itself, not a snapshot.
	 */
	public Iterator<String> propertyNames() {
		return this.propertiesJson.keys();
	}

	/**
	 * Unknown names give null. A known name whose value is not a JSON object also gives null,
	 * through Schema.fromJSON.
	 */
	public Schema getPropertySchema(String name) {
		if (!this.propertiesJson.has(name)) {
			return null;
		}
		return Schema.fromJSON(this.propertiesJson.optJSONObject(name));
	}
}

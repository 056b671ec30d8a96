/*
 * Holds named schema definitions in one JSON object keyed by name. Each SchemaDefinition's own
 * JSON is stored, so later edits to it show in the map.
 */
package com.brilabex.connectors;

import org.json.JSONException;
import org.json.JSONObject;

public class SchemaDefinitionMap {
	JSONObject definitionsJson;

	public SchemaDefinitionMap() {
		this.definitionsJson = new JSONObject();
	}

	public SchemaDefinitionMap(JSONObject definitionsJson) {
		this.definitionsJson = definitionsJson;
	}

	public JSONObject toJSON() {
		return definitionsJson;
	}

	public static SchemaDefinitionMap fromJSON(JSONObject definitionsJson) {
		return new SchemaDefinitionMap(definitionsJson);
	}

	/**
	 * Creates the backing object on first use, because the JSON constructor may have been given
	 * null.
	 */
	public void putDefinition(String name, SchemaDefinition schemaDefinition) throws JSONException {
		if (this.definitionsJson == null) {
			this.definitionsJson = new JSONObject();
		}
		this.definitionsJson.put(name, schemaDefinition.toJSON());
	}

	/**
	 * A missing or non-object entry returns a SchemaDefinition wrapping null rather than null
	 * itself; only a null backing object returns null.
	 */
	public SchemaDefinition getDefinition(String definitionName) {
		if (this.definitionsJson == null) {
			return null;
		}
		return SchemaDefinition.fromJSON(this.definitionsJson.optJSONObject(definitionName));
	}
}

/*
 * Wraps a JSON node that holds a "$ref" string and derives the referenced definition's name from
 * it.
 */
package com.brilabex.connectors;

import org.json.JSONException;
import org.json.JSONObject;

public class SchemaReference implements Schema {
	private JSONObject jsonRef;
	public static final String SCHEMA_REF = "$ref";

	public SchemaReference() {
		this.jsonRef = new JSONObject();
	}

	public SchemaReference(JSONObject jsonRef) {
		this.jsonRef = jsonRef;
	}

	public String getSchemaRef() {
		return this.jsonRef.optString(SCHEMA_REF);
	}

	/**
	 * Drops the first "#/definitions/".length() characters without checking the prefix, e.g.
	 * "#/definitions/Pet" gives "Pet"; a shorter ref throws StringIndexOutOfBoundsException.
	 */
	public String getSchemaName() {
		String ref = getSchemaRef();
		return ref.substring("#/definitions/".length());
	}

	public void setSchemaRef(String schemaRef) throws JSONException {
		this.jsonRef.put(SCHEMA_REF, schemaRef);
	}

	public static SchemaReference fromJSON(JSONObject jsonRef) {
		return new SchemaReference(jsonRef);
	}

	public JSONObject toJSON() {
		return this.jsonRef;
	}
}

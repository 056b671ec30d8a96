/*
 * Wraps a JSON schema node: null stays null, a node with a "$ref" key becomes a SchemaReference,
 * and any other node becomes a SchemaDefinition.
 */
package com.brilabex.connectors;

import org.json.JSONObject;

public interface Schema {
	
	static Schema fromJSON(JSONObject schema) {
		if (schema == null) {
			return null;
		}
		if (schema.has(SchemaReference.SCHEMA_REF)) {
			return SchemaReference.fromJSON(schema);
		}
		
		return SchemaDefinition.fromJSON(schema);
	}
	
	public JSONObject toJSON();

}

/*
 * Wraps one endpoint description as a JSONObject and exposes its fields through getters and
 * setters that read and write that object directly. No state is kept outside it, and toJSON hands
 * back the same object, not a copy. Static helpers convert between an object holding a list under
 * the array key and arrays of definitions, sort definitions by alias before export, and pick one
 * content type from a list. Nested parameters, schema definitions and the response schema are
 * rebuilt through ParameterDefinition, SchemaDefinitionMap and Schema on every get.
 */
package com.brilabex.connectors;

import com.brilabex.logging.LogUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class EndpointDefinition {

	private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(EndpointDefinition.class);

	public static final String ARRAY = "array";
	public static final String ID = "id";
	public static final String ALIAS = "alias";
	public static final String INTENDED_SERVICE_NAME = "intendedServiceName";
	public static final String DESCRIPTION = "description";
	public static final String PARAMETERS = "parameters";
	public static final String DEFINITIONS = "definitions";
	public static final String RESPONSE = "response";
	public static final String CONSUMES = "consumes";
	public static final String PRODUCES = "produces";
	public static final String IS_REVIEWED = "isReviewed";
	public static final String IS_NEW = "isNew";
	public static final String TAGS = "tags";

	private JSONObject endpointDefinitionJson;

	public EndpointDefinition() {
		endpointDefinitionJson = new JSONObject();
	}

	public EndpointDefinition(JSONObject endpointDefinitionJson) {
		// Stores the given object itself, so later changes through either reference are seen by
		// both; with a null argument the string getters return null, and isNew and isReviewed
		// return false.
		this.endpointDefinitionJson = endpointDefinitionJson;
	}

	public static EndpointDefinition fromJSON(JSONObject endpointDefinitionJSON) throws JSONException {
		return new EndpointDefinition(endpointDefinitionJSON);
	}

	public static EndpointDefinition[] fromJSONArrayObject(JSONObject endpointsArrayObjectJson)
			throws Exception {
		// The input must hold an array under the array key; entries that are not JSON objects
		// become definitions wrapping null, since optJSONObject returns null for them.
		JSONArray arrayJson = endpointsArrayObjectJson.optJSONArray(ARRAY);
		EndpointDefinition[] endpointDefinitions = new EndpointDefinition[arrayJson.length()];
		for (int i = 0; i < arrayJson.length(); i++) {
			JSONObject endpointDefinitionJson = arrayJson.optJSONObject(i);
			endpointDefinitions[i] = new EndpointDefinition(endpointDefinitionJson);
		}
		return endpointDefinitions;
	}

	/**
	 * Sorts the caller's list in place, so its order stays changed after the call returns.
	 */
	public static JSONObject toSortedJSONArrayObject(List<EndpointDefinition> endpointDefinitions) throws Exception {
		// sort by alias
		Collections.sort(endpointDefinitions, new Comparator<EndpointDefinition>() {
			@Override
			public int compare(EndpointDefinition o1, EndpointDefinition o2) {
				int compareValue = 0;

				try {
					String alias1 = o1.getAlias();
					String alias2 = o2.getAlias();

					// optString yields the empty string for a missing alias, so definitions
					// without one sort first; any exception is logged and the pair is treated as
					// equal.
					compareValue = alias1.compareTo(alias2);
				} catch (Exception e) {
					LOG.warn("Unable to compare and sort an alias properly.", e);
				}

				return compareValue;
			}
		});

		return toJSONArrayObject(endpointDefinitions.toArray(new EndpointDefinition[endpointDefinitions.size()]));
	}

	public static JSONObject toJSONArrayObject(EndpointDefinition[] endpointDefinitions) throws Exception {
		JSONObject endpointsArrayObjectJson = new JSONObject();
		// Seeding an empty array makes accumulate append to it, so the key always holds an array,
		// even for a single definition, and an empty input gives an empty array.
		endpointsArrayObjectJson.put(ARRAY, new JSONArray());
		for (EndpointDefinition endpointDefinition : endpointDefinitions) {
			JSONObject endpointDefinitionJson = endpointDefinition.toJSON();
			endpointsArrayObjectJson.accumulate(ARRAY, endpointDefinitionJson);
		}
		return endpointsArrayObjectJson;
	}

	public static String selectContentType(List<String> contentTypes) {
		String selectedContentType = "application/json";
		// Null or empty input falls back to application/json, and a single entry is returned as
		// is. With several entries the checks run in the order json, xml, form-urlencoded,
		// multipart, and otherwise the first entry wins, so text/plain and application/xml yield
		// application/xml.
		if (contentTypes != null && !contentTypes.isEmpty()) {
			// if only 1 return that one, other wise see if the more common
			// ones match,
			// if not just return the first one in the list
			if (contentTypes.size() == 1) {
				selectedContentType = contentTypes.get(0);
			} else {
				if (contentTypes.contains("application/json")) {
					return "application/json";
				} else if (contentTypes.contains("application/xml")) {
					return "application/xml";
				} else if (contentTypes.contains("application/x-www-form-urlencoded")) {
					return "application/x-www-form-urlencoded";
				} else if (contentTypes.contains("multipart/form-data")) {
					return "multipart/form-data";
				} else {
					return contentTypes.get(0);
				}
			}
		}
		return selectedContentType;
	}

	public String getId() throws JSONException {
		// optString returns the empty string when the key is absent, so null comes back only when
		// no JSON object is wrapped.
		return endpointDefinitionJson != null ? endpointDefinitionJson.optString(ID) : null;
	}

	public void setId(String alias) throws JSONException {
		endpointDefinitionJson.put(ID, alias);
	}

	public String getAlias() throws JSONException {
		return endpointDefinitionJson != null ? endpointDefinitionJson.optString(ALIAS) : null;
	}

	public void setAlias(String alias) throws JSONException {
		endpointDefinitionJson.put(ALIAS, alias);
	}

	public String getIntendedServiceName() throws JSONException {
		return endpointDefinitionJson != null ? endpointDefinitionJson.optString(INTENDED_SERVICE_NAME) : null;
	}

	public void setIntendedServiceName(String serviceName) throws JSONException {
		endpointDefinitionJson.put(INTENDED_SERVICE_NAME, serviceName);
	}

	public String getDescription() throws JSONException {
		return endpointDefinitionJson != null ? endpointDefinitionJson.optString(DESCRIPTION) : null;
	}

	public void setDescription(String description) throws JSONException {
		endpointDefinitionJson.put(DESCRIPTION, description);
	}

	public List<ParameterDefinition> getParameters() throws JSONException {
		List<ParameterDefinition> parameters = new ArrayList<ParameterDefinition>();
		JSONArray parametersArrayJson = endpointDefinitionJson.optJSONArray(PARAMETERS);
		if (parametersArrayJson != null) {
			for (int i = 0; i < parametersArrayJson.length(); i++) {
				// Each entry is cast to JSONObject and turned into a ParameterDefinition; entries
				// that opt returns as null are skipped.
				JSONObject objInArray = (JSONObject) parametersArrayJson.opt(i);
				if (objInArray != null) {
					parameters.add(ParameterDefinition.fromJSON(objInArray));
				}
			}
		}
		return parameters;
	}

	public void setParameters(List<ParameterDefinition> parameters) throws JSONException {
		// Replaces any existing parameters with a newly built array rather than merging with them.
		JSONArray parametersArrayJson = new JSONArray();
		for (ParameterDefinition parameter : parameters) {
			parametersArrayJson.put(parameter.toJSON());
		}
		endpointDefinitionJson.put(PARAMETERS, parametersArrayJson);
	}

	public SchemaDefinitionMap getSchemaDefinitionMap() {
		// When definitions is absent, null is passed to SchemaDefinitionMap.fromJSON.
		return SchemaDefinitionMap.fromJSON(endpointDefinitionJson.optJSONObject(DEFINITIONS));
	}

	public void setSchemaDefinitionMap(SchemaDefinitionMap schemaDefinitionMap) throws JSONException {
		endpointDefinitionJson.put(DEFINITIONS, schemaDefinitionMap.toJSON());
	}

	public String getConsumes() throws JSONException {
		if (endpointDefinitionJson == null) {
			return null;
		}

		return endpointDefinitionJson.optString(CONSUMES);
	}

	public void setConsumes(String consumes) throws JSONException {
		endpointDefinitionJson.put(CONSUMES, consumes);
	}

	public String getProduces() {
		if (endpointDefinitionJson == null) {
			return null;
		}

		return endpointDefinitionJson.optString(PRODUCES);
	}

	public void setTags(List<String> tags) throws JSONException {
		if (tags == null) {
			// A null list removes the key entirely, while an empty list stores an empty array,
			// using the same seed-then-accumulate step as toJSONArrayObject.
			endpointDefinitionJson.remove(TAGS);
		} else {
			endpointDefinitionJson.put(TAGS, new JSONArray());
			for (String tag : tags) {
				endpointDefinitionJson.accumulate(TAGS, tag);
			}
		}
	}

	public List<String> getTags() throws JSONException {
		List<String> tags = new ArrayList<String>();
		JSONArray tagsArrayJson = endpointDefinitionJson.optJSONArray(TAGS);
		if (tagsArrayJson != null) {
			for (int i = 0; i < tagsArrayJson.length(); i++) {
				// Entries are cast to String, and those that opt returns as null are skipped.
				String tag = (String) tagsArrayJson.opt(i);
				if (tag != null) {
					tags.add(tag);
				}
			}
		}
		return tags;
	}

	public void setProduces(String produces) throws JSONException {
		endpointDefinitionJson.put(PRODUCES, produces);
	}

	public void setIsNew(boolean isNew) throws JSONException {
		endpointDefinitionJson.put(IS_NEW, isNew);
	}

	public boolean isNew() throws JSONException {
		boolean isNew = false;
		if (endpointDefinitionJson != null) {
			// optBoolean gives false when the flag is missing.
			isNew = endpointDefinitionJson.optBoolean(IS_NEW);
		}
		return isNew;
	}

	public void setReviewed(boolean isReviewed) throws JSONException {
		endpointDefinitionJson.put(IS_REVIEWED, isReviewed);
	}

	public boolean isReviewed() throws JSONException {
		boolean isReviewed = false;
		if (endpointDefinitionJson != null) {
			isReviewed = endpointDefinitionJson.optBoolean(IS_REVIEWED);
		}
		return isReviewed;
	}

	public Schema getResponseSchema() {
		return Schema.fromJSON(endpointDefinitionJson.optJSONObject(RESPONSE));
	}

	public void setResponseSchema(Schema schema) throws JSONException {
		endpointDefinitionJson.put(RESPONSE, schema.toJSON());
	}

	public JSONObject toJSON() throws JSONException {
		// Returns the wrapped object itself, so edits to the result change this definition.
		return endpointDefinitionJson;
	}
}

package com.brilabex.connectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * ParameterDefinition represents the definition of a parameter exposed via an
 * OpenAPI service. Refer to OpenAPI Specification for more information on API
 * Service Definitions.
 * 
 *
 */
public class ParameterDefinition {
	/**
	 * The values below are the JSON keys of an OpenAPI parameter object. Keys starting with "x-"
	 * are vendor extensions that standard OpenAPI tooling ignores.
	 */
	private static final String NAME = "name";
	private static final String IN = "in";
	private static final String DESCRIPTION = "description";
	private static final String EXAMPLE = "example";
	private static final String REQUIRED = "required";
	private static final String TYPE = "type";
	private static final String FORMAT = "format";
	private static final String TRANSFORMER = "x-transformer";
	private static final String TWX_DATASHAPE = "x-twx-datashape";
	private static final String TWX_BASETYPE = "x-twx-basetype";
	
	/**
	 * These keys are matched case-sensitively exactly as written. A source document must use these
	 * spellings or the getters return empty strings.
	 */
	private static final String COLLECTION_FORMAT = "collectionFormat";
	private static final String ARRAY_ITEM_TYPE = "itemType";
	private static final String ITEM_FORMAT = "itemFormat";

	/**
	 * These are instance fields, not constants, so reading them needs an In instance. Nothing in
	 * this class checks setIn against them.
	 */
	public static class In {
		public String QUERY = "query";
		public String FORMDATA = "formData";
		public String HEADER = "header";
		public String BODY = "body";
		public String PATH = "path";
	}
	

	/**
	 * The single store for every property. Setters write straight into it, and toJSON hands out
	 * this same object, so edits through either side are visible to both.
	 */
	JSONObject parameterJson;

	/**
	 * Wraps the given object without copying it and is reached only through fromJSON. A null
	 * argument makes every getter and setter throw NullPointerException.
	 */
	private ParameterDefinition(JSONObject parameterJson) {
		this.parameterJson = parameterJson;
	}

	public ParameterDefinition() {
		this.parameterJson = new JSONObject();
	}
	
	/**
	 * Get the itemFormat that will be applied to the items to be parsed.
	 * 
	 * @return The item format.
	 */
	public String getItemFormat() throws JSONException {
		// Like every optString getter here, an absent key yields an empty string, never null.
		return parameterJson.optString(ITEM_FORMAT);
	}

	/**
	 * Set the ITEM_FORMAT to determine how to parse the given items.
	 * 
	 * @param name
	 *            The given ITEM_FORMAT.
	 */
	public void setItemFormat(String name) throws JSONException {
		// With org.json, putting a null value removes the key, so passing null clears the item
		// format.
		parameterJson.put(ITEM_FORMAT, name);
	}
	
	/**
	 * Get the Collection Format to determine how to handle an array used in the items.
	 * 
	 * @return The collection format.
	 */
	public String getCollectionFormat() throws JSONException {
		return parameterJson.optString(COLLECTION_FORMAT);
	}

	/**
	 * Set the Collection Format to determine how to handle an array used in the items.
	 * 
	 * @param name
	 *            The given Collection Format.
	 */
	public void setCollectionFormat(String name) throws JSONException {
		parameterJson.put(COLLECTION_FORMAT, name);
	}
	
	/**
	 * Get the ArrayItemType to determine primitive type of array used in the items.
	 * 
	 * @return The values to determine the primitive type of array.
	 */
	public String getArrayItemType() throws JSONException {
		return parameterJson.optString(ARRAY_ITEM_TYPE);
	}

	/**
	 * Set the ArrayItemType to determine primitive type of array used in the items.
	 * 
	 * @param name
	 *            The given ArrayItemType.
	 */
	public void setArrayItemType(String name) throws JSONException {
		parameterJson.put(ARRAY_ITEM_TYPE, name);
	}

	/**
	 * Get the Parameter Name.
	 * 
	 * @return The Parameter Name
	 */
	public String getName() throws JSONException {
		return parameterJson.optString(NAME);
	}

	/**
	 * Set the Parameter Name
	 * 
	 * @param name
	 *            The given name of the parameter.
	 */
	public void setName(String name) throws JSONException {
		parameterJson.put(NAME, name);
	}

	/**
	 * Get the parameter example value
	 * 
	 * @return The example value for the given parameter.
	 */
	public String getExample() throws JSONException {
		return parameterJson.optString(EXAMPLE);
	}

	/**
	 * Set the example value for the given parameter
	 * 
	 * @param example
	 */
	public void setExample(String example) throws JSONException {
		parameterJson.put(EXAMPLE, example);
	}

	/**
	 * Get the description for this parameter.
	 * 
	 * @return The parameter description
	 */
	public String getDescription() throws JSONException {
		return parameterJson.optString(DESCRIPTION);
	}

	/**
	 * Set the description for this parameter.
	 * 
	 * @param description
	 */
	public void setDescription(String description) throws JSONException {
		parameterJson.put(DESCRIPTION, description);
	}

	/**
	 * The Boolean representing whether this parameter is required/optional.
	 * 
	 * @return True if this parameter is set to required.
	 */
	public boolean isRequired() throws JSONException {
		// An absent key yields false. The string "true" is also read as true by optBoolean.
		return parameterJson.optBoolean(REQUIRED);
	}

	/**
	 * Setter for the Boolean representing whether this parameter is
	 * required/optional.
	 * 
	 * @param required
	 */
	public void setRequired(boolean required) throws JSONException {
		parameterJson.put(REQUIRED, required);
	}

	/**
	 * Get the schema type of this endpoint parameter.
	 * 
	 * @return The schema type for this endpoint parameter
	 */
	public String getType() throws JSONException {
		return parameterJson.optString(TYPE);
	}

	/**
	 * Set the schema type of this endpoint parameter.
	 * 
	 * @param type
	 */
	public void setType(String type) throws JSONException {
		parameterJson.put(TYPE, type);
	}

	/**
	 * Get the location of the parameter.
	 * 
	 * @return The value must be one of "header", "query", "path", "formData",
	 *         or "body". This determines the location of the parameter in the
	 *         HTTP request.
	 */
	public String getIn() throws JSONException {
		// Returns the stored text as is. Nothing checks that it is one of the In values.
		return parameterJson.optString(IN);
	}

	/**
	 * Set the http parameter location.
	 * 
	 * @param location
	 *            Must be on of "header", "query", "path", "formData", or
	 *            "body". This determines the location of the parameter in the
	 *            HTTP request.
	 */
	public void setIn(String location) throws JSONException {
		parameterJson.put(IN, location);
	}

	/**
	 * Details the parameter format
	 * 
	 * @return The parameter format
	 */
	public String getFormat() throws JSONException {
		return parameterJson.optString(FORMAT);
	}

	/**
	 * Set the parameter format
	 * 
	 * @param format
	 *            Details the parameter format
	 */
	public void setFormat(String format) throws JSONException {
		parameterJson.put(FORMAT, format);
	}

	/**
	 * Set the transformer function to be applied to the parameter value in
	 * Platform or Matrix Script.
	 * 
	 * @param transformer
	 *            Ex. JSON.stringify or toISOString
	 */
	public void setTransformer(String transformer) throws JSONException {
		parameterJson.put(TRANSFORMER, transformer);
	}

	/**
	 * Returns the function to be applied to the parameter in Platform
	 * 
	 * @return The function to be applied to the parameter value
	 */
	public String getTransformer() {
		return parameterJson.optString(TRANSFORMER);
	}

	public String getTwxBasetype() {
		return parameterJson.optString(TWX_BASETYPE);
	}
	
	public void setTwxBasetype(String baseType) throws JSONException {
		parameterJson.put(TWX_BASETYPE, baseType);
	}
	
	public String getTwxDatashape() {
		return parameterJson.optString(TWX_DATASHAPE);
	}
	
	public void setTwxDatashape(String datashape) throws JSONException {
		parameterJson.put(TWX_DATASHAPE, datashape);
	}

	/**
	 * Creates a {@link ParameterDefinition} from the given endpoint parameter
	 * JSON Object.
	 * 
	 * @param parameterJson
	 *            The endpoint parameter JSON
	 * @return The {@link ParameterDefinition} Object from the given JSON
	 */
	public static ParameterDefinition fromJSON(JSONObject parameterJson) {
		// The returned definition mutates the caller's JSONObject on every setter call.
		return new ParameterDefinition(parameterJson);
	}

	/**
	 * Returns the JSONObject for this endpoint parameter
	 * 
	 * @return the JSON representation of this endpoint parameter
	 */
	public JSONObject toJSON() {
		// Returns the live backing object, not a copy.
		return this.parameterJson;
	}

}

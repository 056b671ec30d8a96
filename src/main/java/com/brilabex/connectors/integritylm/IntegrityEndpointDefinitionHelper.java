/*
 * Loads the Integrity endpoint specification from integritySpec.json once, at construction, and
 * serves it two ways: full definitions looked up by id, and a sorted summary list of alias,
 * description and id. The constructor parses the resource and passes its "endpoints" array to
 * setEndpointDefinitions, which fills both fields; the two getters only read them afterward.
 */
package com.brilabex.connectors.integritylm;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.connectors.EndpointDefinition;
import com.brilabex.logging.LogUtilities;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

public class IntegrityEndpointDefinitionHelper {
	
	private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(
			IntegrityEndpointDefinitionHelper.class);
	private static final String INTEGRITY_SPEC = "integritySpec.json";
	private HashMap<String, EndpointDefinition> endpointDefinitionMap;
	private JSONObject endpointList;

	public IntegrityEndpointDefinitionHelper() {
		// Any failure while reading or parsing is logged and swallowed, so construction still
		// completes but both fields stay null.
		try {
			// A relative resource name, so it resolves in this class's package.
			InputStream is = getClass().getResourceAsStream(INTEGRITY_SPEC);
			JSONObject integritySpec = JSONUtilities.readJSON(is);
			JSONArray endpointDefinitions = integritySpec.getJSONArray("endpoints");
			setEndpointDefinitions(endpointDefinitions);
		} catch (Exception e) {
			LOG.error("Could not initialize Integrity LM endpoint definition helper class.");
		}
	}

	private void setEndpointDefinitions(JSONArray endpoints) throws Exception {
		// Both collections are built locally and assigned only at the end, so an exception midway
		// leaves the fields unset rather than half filled.
		HashMap<String, EndpointDefinition> endpointDefinitionMap = new HashMap<String, EndpointDefinition>();
		List<EndpointDefinition> endpointList = new ArrayList<EndpointDefinition>();
		for (int i = 0; i < endpoints.length(); i++) {
			JSONObject endpoint = endpoints.getJSONObject(i);

			// Add the full endpoint definition list
			EndpointDefinition endpointDef = EndpointDefinition.fromJSON(endpoint);
			// A later entry with the same id replaces the earlier one here, while the summary list
			// keeps both.
			endpointDefinitionMap.put(endpointDef.getId(), endpointDef);
			
			// Add the endpoint definition list w/o params
			endpointDef = new EndpointDefinition();
			// optString gives an empty string for a missing key, so summary entries do not fail on
			// an absent alias, description or id.
			endpointDef.setAlias(endpoint.optString("alias"));
			endpointDef.setDescription(endpoint.optString("description"));
			endpointDef.setId(endpoint.optString("id"));
			endpointList.add(endpointDef);
		}
		
		this.endpointList = EndpointDefinition.toSortedJSONArrayObject(endpointList);
		this.endpointDefinitionMap = endpointDefinitionMap;
	}

	public JSONObject getEndpointDefinition(String endpointId) throws Exception {
		EndpointDefinition endpoint = endpointDefinitionMap.get(endpointId);
		if (endpoint == null) {
			LOG.warn("Integrity endpoint id [" + endpointId + "] does not exist.");
			return null;
		}
		return endpoint.toJSON();
	}
	
	public JSONObject getEndpointList() throws Exception {
		// Null here means the spec did not load; it is logged and then returned as null.
		if (endpointList == null) {
			LOG.error("Integrity endpoint list is empty.");
		}
		
		return endpointList;
	}
}

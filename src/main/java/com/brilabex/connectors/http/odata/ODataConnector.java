package com.brilabex.connectors.http.odata;

import ch.qos.logback.classic.Logger;

import com.brilabex.connectors.ConnectorCache;
import com.brilabex.connectors.EndpointDefinition;
import com.brilabex.connectors.http.HTTPConnector;
import com.brilabex.connectors.http.SwaggerEndpointDefinitionHelper;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exposes OData services as HTTP connector endpoints. Endpoints come from Swagger specs that a
 * route derives from the service roots in ODATA_CONFIGURATION_TABLE_NAME, plus an optional
 * SwaggerJSON spec.
 */
@BrilabexConfigurationTableDefinitions(tables = { @BrilabexConfigurationTableDefinition(
		name = ODataConnector.ODATA_CONFIGURATION_TABLE_NAME, description = "OData Connector Connection Settings",
		ordinal = 3, isMultiRow = true, dataShape = @BrilabexDataShapeDefinition(
				fields = { @BrilabexFieldDefinition(name = ODataConnector.SERVICE_ROOT_RELATIVE_URL,
						description = "Relative URL OData service root", baseType = "STRING",
						aspects = { "friendlyName:ServiceRootRelativeURL" }) })) })
@BrilabexPropertyDefinitions(
		properties = { @BrilabexPropertyDefinition(name = "SwaggerJSON",
				description = "Property to provide a JSON swagger specification", category = "System Connector",
				baseType = "JSON", aspects = { "isPersistent:true" }),
				@BrilabexPropertyDefinition(name = ODataConnector.OVERRIDE_ENDPOINTS,
						description = "Property to allow endpoints defined in the swaggerSpec set for the "
								+ "SwaggerJSON property override endpoints derived from pasrsing the OData spec",
						category = "System Connector", baseType = "BOOLEAN", aspects = { "isPersistent:true" }) })
@BrilabexBaseTemplateDefinition(name = "HTTPConnector")
public class ODataConnector extends HTTPConnector {
	private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(ODataConnector.class);

	/**
	 * Multi-row configuration table storing one or more OData service root URLs relative to the Base URL.
	 */
	public static final String ODATA_CONFIGURATION_TABLE_NAME = "ODataConnectorConnectionSettings";

	/**
	 * Field in the configuration table referenced by {@link #ODATA_CONFIGURATION_TABLE_NAME} storing an OData service root relative URL.
	 */
	public static final String SERVICE_ROOT_RELATIVE_URL = "ServiceRootRelativeURL";

	/**
	 * Property to allow endpoints defined in the {@code SwaggerJSON} property to override endpoints derived from pasrsing the OData spec.
	 */
	public static final String OVERRIDE_ENDPOINTS = "AllowEndpointOverride";

	// Specs are kept per instance until clearCacheDependencies resets them. GetEndpointDefinition
	// reuses them, while GetEndpointList always fetches them again.
	private JSONObject swaggerSpecs = null;

	@Override
	public JSONObject GetEndpointDefinition(
			@BrilabexServiceParameter(name = "endpointId", baseType = "STRING") String endpointId) throws Exception {
		// The cast unboxes to long, so a null setting raises a NullPointerException here.
		long refreshInterval = (Long) getConfigurationSetting("GenericConnectorConnectionSettings",
				"RefreshIntervalInMinutes");
		String cacheKey = getName();
		ConnectorCache swaggerConnectorCache = ConnectorCache.getConnectorCacheInstance(cacheKey, refreshInterval);
		ConcurrentHashMap<String, EndpointDefinition> endpointListCache = swaggerConnectorCache
				.getConnectorEndpointListCache(swaggerConnectorCache);

		// A cached entry is only returned if it has parameters. Entries with an empty parameter
		// list fall through and are rebuilt from the specs.
		if (endpointListCache.containsKey(endpointId) && !endpointListCache.get(endpointId).getParameters().isEmpty()) {
			return endpointListCache.get(endpointId).toJSON();
		} else {
			// Specs are fetched at most once here. The field stays set until the cache
			// dependencies are cleared or GetEndpointList replaces it.
			if (swaggerSpecs == null) {
				swaggerSpecs = getSwaggerSpecs();
			}
			// The route found no metadata, so there is nothing to parse.
			if (swaggerSpecs == null) {
				return null;
			} else {
				SwaggerEndpointDefinitionHelper helper = new SwaggerEndpointDefinitionHelper(swaggerSpecs, getName(),
						refreshInterval);
				// This uses the same alias builder and override flag as GetEndpointList, so an id
				// taken from the list resolves to the same endpoint here.
				helper.setAliasBuilder(new SwaggerEndpointDefinitionHelper.OperationWithPathAliasBuilder());

				helper.setAllowEndpointOverride(
						(Boolean) getPropertyValue(ODataConnector.OVERRIDE_ENDPOINTS, BaseTypes.BOOLEAN));

				// Get the endpoint definition from parsed swagger specs
				return helper.getEndpointDefinition(endpointId);
			}
		}
	}

	@Override
	public JSONObject GetEndpointList() throws Exception {
		String cacheKey = getName();

		long refreshInterval = (Long) getConfigurationSetting("GenericConnectorConnectionSettings",
				"RefreshIntervalInMinutes");

		ConnectorCache swaggerConnectorCache = ConnectorCache.getConnectorCacheInstance(cacheKey, refreshInterval);

		ConcurrentHashMap<String, EndpointDefinition> endpointListCache = swaggerConnectorCache
				.getConnectorEndpointListCache(swaggerConnectorCache);

		// A non-empty cache short-circuits parsing. Only an empty cache triggers a new spec fetch.
		if (!endpointListCache.isEmpty()) {
			List<EndpointDefinition> endpointDefinitions = new ArrayList<EndpointDefinition>();
			endpointDefinitions.addAll(endpointListCache.values());

			return EndpointDefinition.toSortedJSONArrayObject(endpointDefinitions);
		}

		// This always refetches and stores the result, so later GetEndpointDefinition calls reuse
		// these specs.
		this.swaggerSpecs = getSwaggerSpecs();
		if (this.swaggerSpecs == null) {
			return null;
		} else {
			SwaggerEndpointDefinitionHelper helper = new SwaggerEndpointDefinitionHelper(this.swaggerSpecs, cacheKey,
					refreshInterval);
			helper.setAliasBuilder(new SwaggerEndpointDefinitionHelper.OperationWithPathAliasBuilder());

			helper.setAllowEndpointOverride(
					(Boolean) getPropertyValue(ODataConnector.OVERRIDE_ENDPOINTS, BaseTypes.BOOLEAN));
			return helper.getEndpointList();
		}
	}

	/**
	 * Retrieves the Swagger specifications for the OData services configured in the {@link #ODATA_CONFIGURATION_TABLE_NAME}
	 * configuration table. The specs are collected in the {@code array} entry of the returned object; a non-empty
	 * {@code SwaggerJSON} property value is appended to that array.
	 * 
	 * @return the Swagger specs or {@code null} if none were found
	 * @throws Exception if the Swagger specs could not be retrieved
	 */
	protected JSONObject getSwaggerSpecs() throws Exception {
		String relativeUrl = getStringConfigurationSetting("HTTPConnectorConnectionSettings", "RelativeUrl");

		InfoTable serviceRelativePaths = getConfigurationTable(ODATA_CONFIGURATION_TABLE_NAME);

		// The standard lookup passes lenient as false; only the SAP catalog lookup uses true.
		JSONObject swaggerSpecs = getSwaggerSpecs(relativeUrl, serviceRelativePaths, false);
		if (swaggerSpecs == null) {
			return null;
		}
		JSONArray array = null;
		// A single spec without an "array" entry becomes element 0 of a new array. Extra specs are
		// then appended after it.
		if (!swaggerSpecs.has("array")) {
			array = new JSONArray();
			array.put(0, swaggerSpecs);
			swaggerSpecs = new JSONObject();
		} else {
			array = swaggerSpecs.getJSONArray("array");
		}

		// Get property values for swagger specs
		JSONObject swaggerSpec = (JSONObject) getPropertyValue("SwaggerJSON", BaseTypes.JSON);
		// An empty object or empty text counts as no SwaggerJSON value and is not added.
		if (swaggerSpec != null && !"{}".equals(swaggerSpec.toString()) && !"".equals(swaggerSpec.toString())) {
			array.put(swaggerSpec);
		}

		swaggerSpecs.put("array", array);

		return swaggerSpecs;
	}

	/**
	 * Retrieves the Swagger specification for the OData services by invoking the {@code direct:GetODataSwaggerSpecs} route with
	 * the connection settings and the header parameters.
	 * 
	 * @param relativeUrl relative URL of the OData service
	 * @param serviceRelativePaths service root paths relative to the Base URL
	 * @param lenient whether the route should be lenient when parsing the metadata
	 * @return a Swagger spec for the OData service or {@code null} if the route returned no result
	 * @throws Exception if the route fails or returns an empty spec
	 */
	protected JSONObject getSwaggerSpecs(String relativeUrl, InfoTable serviceRelativePaths, boolean lenient)
			throws Exception {
		// The route receives the connector name, the service root table, the Base URL, the
		// relative URL and the lenient flag.
		ValueCollection routeParams = new ValueCollection();
		routeParams.put("connector", new StringPrimitive(getName()));
		routeParams.put(ODATA_CONFIGURATION_TABLE_NAME, new InfoTablePrimitive(serviceRelativePaths));
		routeParams.put("BaseURL",
				new StringPrimitive(
						getStringConfigurationSetting("HTTPConnectorConnectionSettings", "BaseURL")));
		routeParams.put("RelativeUrl", new StringPrimitive(relativeUrl));
		routeParams.put("lenient", new BooleanPrimitive(lenient));

		// Only the first header row is sent, with the authorization header added to it.
		ValueCollection headerParams = GetHeaderParameters().getFirstRow();
		addAuthorizationToHeader(headerParams);

		InfoTable routeResult = getIntegrationSubsystem().Invoke("direct:GetODataSwaggerSpecs", routeParams.toInfoTable(),
				headerParams.toInfoTable(), null, BaseTypes.JSON.name(), Boolean.FALSE);

		// A missing result row is logged and gives null. A result that is present but null, "{}"
		// or empty text throws instead.
		if (!routeResult.isEmpty() && routeResult.getFirstRow().containsKey("result")) {
			Object result = routeResult.getFirstRow().getValue("result");
			if (result != null && !"{}".equals(result.toString()) && !"".equals(result.toString())) {
				return (JSONObject) result;
			} else {
				throw new RuntimeException("Could not get Swagger Spec for " + getName());
			}
		} else {
			// No swagger spec can be found for the OData connector.
			LOG.error("No OData Metadata is available for connector {}", getName());
			return null;
		}
	}

	@Override
	protected void clearCacheDependencies() {
		super.clearCacheDependencies();
		// The parent caches are cleared first, then the stored specs are dropped so the next
		// lookup fetches them again.
		swaggerSpecs = null;
	}
}

/*
 * Supplies an HTTP connector's endpoint catalogue from a Swagger JSON specification.
 * getSwaggerSpec uses the persistent SwaggerJSON property only when no relative spec URL is
 * configured and the property holds real content. Otherwise it fetches the spec by invoking a
 * direct endpoint through the integration subsystem, sending the connector name, header parameters
 * with authorization added, and connection parameters. GetEndpointList and GetEndpointDefinition
 * first check a per-connector cache keyed by the connector name and built with the configured
 * refresh interval. Only on a cache miss do they fetch the spec and hand it to
 * SwaggerEndpointDefinitionHelper.
 */
package com.brilabex.connectors.http.swagger;

import com.brilabex.common.utils.StringUtilities;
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
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Adds a single-row configuration table holding the spec's relative URL and a persistent JSON
 * property for supplying the spec directly; both are read by getSwaggerSpec.
 */
@BrilabexConfigurationTableDefinitions(
        tables = {
                @BrilabexConfigurationTableDefinition(
                        name = "SwaggerConnectorConnectionSettings",
                        description = "Swagger Connector Connection Settings",
                        ordinal = 3,
                        isMultiRow = false,
                        dataShape = @BrilabexDataShapeDefinition(
                                fields = {
                                        @BrilabexFieldDefinition(
                                                name = "RelativeUrlOfSwaggerSpec",
                                                description = "Relative URL to the location of Swagger Specification on the connected system",
                                                baseType = "STRING",
                                                aspects = {
                                                        "friendlyName:RelativeUrlOfSwaggerSpec"
                                                }
                                        )
                                }
                        )
                )
        }
)
@BrilabexBaseTemplateDefinition(name = "HTTPConnector")
@BrilabexPropertyDefinitions(properties = {
        @BrilabexPropertyDefinition(
                name = SwaggerConnector.SWAGGER_SPEC_PROPERTY,
                description = "Property to provide a JSON swagger specification",
                category = "System Connector",
                baseType = "JSON",
                aspects = {
                        "isPersistent:true"
                }
        )
})
public class SwaggerConnector extends HTTPConnector {

    //
    // Define logger
    //
    public static final String SWAGGER_CONFIGURATION_TABLE_NAME = "SwaggerConnectorConnectionSettings";
    // Must match the field name declared in the configuration table annotation, since it is used
    // both to read the setting and as the key added to the connection parameters.
    public static final String RELATIVE_URL_OF_SWAGGER_SPEC = "RelativeUrlOfSwaggerSpec";
    // Referenced by the property annotation, so the declared property and the lookup in
    // getSwaggerSpec share one name.
    public static final String SWAGGER_SPEC_PROPERTY = "SwaggerJSON";
    private static final long serialVersionUID = -11848340251727497L;
    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(SwaggerConnector.class);
    /*
      DIRECT_SWAGGER_SPEC: direct endpoint used to retrieve the swagger specification from the relative uri
      of swagger spec specified on the config settings of this connector.
    */
    private static final String DIRECT_SWAGGER_SPEC = "direct:swaggerSpec";

    // Returns null when the invocation result is empty or lacks a "result" column. It throws when
    // the fetch fails or returns empty content. A configured URL takes precedence: with
    // RelativeUrlOfSwaggerSpec set, the SwaggerJSON property is never read. With no URL and a
    // property of "{}", the code still falls through to the fetch.
    protected JSONObject getSwaggerSpec() throws Exception {
        // get config settings
        String swaggerUrl = (String) this.getConfigurationSetting(SWAGGER_CONFIGURATION_TABLE_NAME, RELATIVE_URL_OF_SWAGGER_SPEC);

        // check if a relative uri of swagger spec is not provided
        if (StringUtilities.isNullOrEmpty(swaggerUrl)) {
            // try to get the swagger spec from the swagger specification property i.e. SWAGGER_SPEC_PROPERTY
            JSONObject swaggerSpec = (JSONObject) this.getPropertyValue(SWAGGER_SPEC_PROPERTY, BaseTypes.JSON);

            // return the swaggerSpec if found, otherwise will continue and attempt to get it through the configuration settings
            if (swaggerSpec == null || "{}".equals(swaggerSpec.toString()) || "".equals(swaggerSpec.toString())) {
                // continue: to get the swagger specification via the provided configuration settings
            } else {
                // the swagger spec was provided by the swagger specification property i.e. SWAGGER_SPEC_PROPERTY
                return swaggerSpec;
            }
        }

        // define the parameters used to call the direct endpoint call
        ValueCollection params = new ValueCollection();
        // The direct endpoint URI selects the route that retrieves the spec, instead of a path
        // taken from a Swagger operation.
        params.put("endpointUri", new StringPrimitive(DIRECT_SWAGGER_SPEC));

        // add connector to the param table
        ValueCollection exchangeProps = new ValueCollection();
        // Passes the connector's name so the invoked route can find this connector instance.
        exchangeProps.put("connector", new StringPrimitive(this.getName()));
        // The connector name travels as a one-row InfoTable under "paramsTable".
        params.put("paramsTable", new InfoTablePrimitive(exchangeProps.toInfoTable()));

        // set defaults for the resultType
        params.put("resultType", new StringPrimitive(BaseTypes.JSON.name()));

        // get the first row of the header parameters
        ValueCollection headerParams = GetHeaderParameters().getFirstRow();

        // call method to add Authorization information to header parameters:
        addAuthorizationToHeader(headerParams);

        // put headerParams back into params
        params.put("headerParams", new InfoTablePrimitive(headerParams.toInfoTable()));

        // The overridden GetConnectionParameters below adds RelativeUrlOfSwaggerSpec, so the
        // configured relative URL is sent with the request.
        params.put("connectionParams", new InfoTablePrimitive(GetConnectionParameters()));

        // process request
        InfoTable resultInfoTable = null;
        try {
            resultInfoTable = this.getIntegrationSubsystem().processServiceRequestDirect("Invoke", params);
        } catch (Exception e) {
            // Logs the endpoint URI with the cause, then rethrows so callers receive the original
            // exception unchanged.
            LOG.error("Unable to retrieve the swagger specification using: " + DIRECT_SWAGGER_SPEC, e);
            throw e;
        }

        // get result from result info table
        if (!resultInfoTable.isEmpty() && resultInfoTable.getFirstRow().containsKey("result")) {
            Object result = resultInfoTable.getFirstRow().getValue("result");
            // Treats a null, "{}" or "" result as a failed fetch and raises an error naming the
            // configured URL, rather than returning an empty spec.
            if (result == null || "{}".equals(result.toString()) || "".equals(result.toString())) {
                String errorMsg = "The returned swagger specification from the given swagger url [" + swaggerUrl + "] has " +
                        "no content. Please verify that both the configured relative url and the content it provides are valid.";
                LOG.error(errorMsg);
                throw new Exception(errorMsg);
            }
            // return the returned result
            return (JSONObject) result;
        }

        // return null value
        return null;
    }

    // A non-empty cache is returned directly, sorted, without fetching the spec. Otherwise the
    // spec is fetched and parsed. This returns null when no spec could be obtained.
    @Override
    public JSONObject GetEndpointList() throws Exception {
        String cacheKey = this.getName();
        // The setting is cast to Long and unboxed, so it must be present; a null value throws
        // NullPointerException here.
        long refreshInterval = (Long) this.getConfigurationSetting("GenericConnectorConnectionSettings", "RefreshIntervalInMinutes");

        // The connector name is the cache key, so each connector instance has its own cache entry.
        ConnectorCache swaggerConnectorCache = ConnectorCache.getConnectorCacheInstance(cacheKey, refreshInterval);
        ConcurrentHashMap<String, EndpointDefinition> endpointListCache =
                swaggerConnectorCache.getConnectorEndpointListCache(swaggerConnectorCache);

        // Any cached entry counts as a hit here, even one with no parameters.
        if (endpointListCache.size() > 0) {
            List<EndpointDefinition> endpointDefinitions = new ArrayList<EndpointDefinition>();

            for (EndpointDefinition endpointDefinition : endpointListCache.values()) {
                endpointDefinitions.add(endpointDefinition);
            }
            // Copies the cache values into a list because the sorting helper takes a List, not the
            // map's value view.
            return EndpointDefinition.toSortedJSONArrayObject(endpointDefinitions);
        }

        JSONObject swaggerSpec = getSwaggerSpec();
        if (swaggerSpec == null) {
            return null;
        }

        // The helper receives the same cache key and refresh interval used for the lookup above.
        SwaggerEndpointDefinitionHelper helper = new SwaggerEndpointDefinitionHelper(swaggerSpec, cacheKey, refreshInterval);
        // Endpoint aliases are built from the operation together with its path.
        helper.setAliasBuilder(new SwaggerEndpointDefinitionHelper.OperationWithPathAliasBuilder());

        return helper.getEndpointList();
    }

    // Unlike the list, a cached entry serves this call only if it has at least one parameter. An
    // unknown id, or a cached entry with an empty parameter list, triggers a fresh spec fetch and
    // parse.
    @Override
    public JSONObject GetEndpointDefinition(@BrilabexServiceParameter(name = "endpointId", baseType = "STRING") String endpointId) throws Exception {
        long refreshInterval = (Long) this.getConfigurationSetting("GenericConnectorConnectionSettings", "RefreshIntervalInMinutes");
        String cacheKey = this.getName();
        ConnectorCache swaggerConnectorCache = ConnectorCache.getConnectorCacheInstance(cacheKey, refreshInterval);
        ConcurrentHashMap<String, EndpointDefinition> endpointListCache = swaggerConnectorCache.getConnectorEndpointListCache(swaggerConnectorCache);

        // The parameter-count check makes entries without parameters a cache miss, so the full
        // definition is rebuilt from the spec.
        if (endpointListCache.containsKey(endpointId) && endpointListCache.get(endpointId).getParameters().size() > 0) {
            return endpointListCache.get(endpointId).toJSON();
        }

        JSONObject swaggerSpec = getSwaggerSpec();
        if (swaggerSpec == null) {
            return null;
        }

        SwaggerEndpointDefinitionHelper helper = new SwaggerEndpointDefinitionHelper(swaggerSpec, cacheKey, refreshInterval);
        helper.setAliasBuilder(new SwaggerEndpointDefinitionHelper.OperationWithPathAliasBuilder());

        return helper.getEndpointDefinition(endpointId);
    }

    // Returns a one-row table holding the parent's connection parameters plus
    // RelativeUrlOfSwaggerSpec.
    @Override
    public InfoTable GetConnectionParameters() throws Exception {
        InfoTable connectionParameters = super.GetConnectionParameters();

        // When the parent returns no rows, the method starts from an empty collection so the spec
        // URL is still included. Rows after the first are dropped.
        ValueCollection vc = connectionParameters.getRowCount().intValue() > 0 ? connectionParameters.getFirstRow() : new ValueCollection();

        String swaggerSpecUrl = this.getStringConfigurationSetting(SWAGGER_CONFIGURATION_TABLE_NAME, RELATIVE_URL_OF_SWAGGER_SPEC);

        // The URL is stored even if it is null or empty, so the key is always present in the
        // result.
        vc.put(RELATIVE_URL_OF_SWAGGER_SPEC, new StringPrimitive(swaggerSpecUrl));
        return vc.toInfoTable();
    }

}

package com.brilabex.connectors.http.sap;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.connectors.http.odata.ODataConnector;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * OData connector that can also take its service roots from the SAP gateway catalog service when
 * RelativeUrl points to it.
 */
@BrilabexBaseTemplateDefinition(name = "ODataConnector")
public class SAPODataConnector extends ODataConnector {
	private static final long serialVersionUID = -11848340251727497L;

	private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(SAPODataConnector.class);

	private static final String METADATA_URL = "MetadataUrl";
	private static final String METADATA_URL_PATH_END = "/$metadata";

	private static final String SAP_SERVICE_CATALOG_ENDPOINT_URI = "direct:SAPServiceCatalog"; // Apache Camel endpoint URI for
																								// getting the SAP service catalog
	private static final String CATALOG_SERVICE_NAME = "/iwfnd/CATALOGSERVICE"; // The SAP gateway service name for the catalogue
																				// of services
	private static final String CATALOG_SERVICE_ENDPOINT = "ServiceCollection"; // The name of the service endpoint within the
																				// service catalog service

	/**
	 * If the relative URL points to the SAP catalog service collection, the relative URL in the returned parameters is replaced
	 * by the path preceding "/iwfnd/CATALOGSERVICE".
	 * 
	 * @see #getCatalogOfServicesRelativeUrl()
	 */
	@Override
	public InfoTable GetConnectionParameters() throws Exception {
		// Only the returned parameters change; the RelativeUrl configuration setting keeps its
		// value.
		InfoTable connectionParameters = super.GetConnectionParameters();

		String catalogOfServicesRelativeUrl = getCatalogOfServicesRelativeUrl();
		if (catalogOfServicesRelativeUrl != null) {
			// Replace the relative URL with the parsed relative URL of the SAP catalog service
			ValueCollection vc = connectionParameters.getFirstRow();
			vc.put("RelativeUrl", new StringPrimitive(catalogOfServicesRelativeUrl));
		}

		return connectionParameters;
	}

	/**
	 * When the relative URL points to the SAP catalog service ({@code .../iwfnd/CATALOGSERVICE/ServiceCollection}), the services
	 * listed by the catalog whose metadata path lies below the base path are used as service root paths. Otherwise the standard
	 * ODataConnector lookup is performed.
	 * 
	 * @see com.brilabex.connectors.http.odata.ODataConnector#getSwaggerSpecs()
	 * @see com.brilabex.connectors.http.odata.ODataConnector#getSwaggerSpecs(String, InfoTable, boolean)
	 * @see #getCatalogOfServices()
	 * @return the Swagger Specs for the SAP service or {@code null} if they do not exist.
	 * @throws Exception
	 */
	@Override
	protected JSONObject getSwaggerSpecs() throws Exception {
		JSONObject swaggerSpecs = null;

		// Determine location of catalog of services
		// If the SAP catalog was not used to configure the connector, then bail out to super class and
		// perform the standard ODataConnector endpoint lookup
		String catalogOfServicesRelativeUrl = getCatalogOfServicesRelativeUrl();
		if (catalogOfServicesRelativeUrl == null) {
			LOG.info("Using standard ODataConnector lookup");
			swaggerSpecs = super.getSwaggerSpecs();
		} else {
			String baseUrl = getStringConfigurationSetting("HTTPConnectorConnectionSettings", "BaseURL");
			// catalogOfServicesRelativeUrl always starts with "/", so a trailing slash here would
			// double it in the joined URI.
			if (baseUrl.endsWith("/")) {
				baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
			}
			URI baseUri = new URI(baseUrl + catalogOfServicesRelativeUrl);
			// basePath is the Base URL path plus the catalog prefix, e.g. "/sap/opu/odata".
			String basePath = baseUri.getPath();

			LOG.info("Using SAP service catalog to lookup all services relative to {} from path {}",
					catalogOfServicesRelativeUrl, basePath);

			// When getting endpoints from the catalog of services, it is necessary to match the metadata
			// URI from the catalog to the base service URI
			JSONArray services = getCatalogOfServices();
			if (services != null) {
				InfoTable serviceRelativePaths = new InfoTable();
				serviceRelativePaths.addField(new FieldDefinition(SERVICE_ROOT_RELATIVE_URL, BaseTypes.STRING));

				for (int i = 0; i < services.length(); i++) {
					JSONObject service = services.getJSONObject(i);

					// Only services whose metadata URI path lies below the base path are used
					URI metadataUri = new URI(service.getString(METADATA_URL));
					String metadataUriPath = metadataUri.getPath();
					// For example, basePath "/sap/opu/odata" and metadata path
					// "/sap/opu/odata/sap/ZSRV/$metadata" give the service path "/sap/ZSRV".
					if (metadataUriPath.startsWith(basePath) && metadataUriPath.endsWith(METADATA_URL_PATH_END)) {
						// Remove the base path and the trailing "/$metadata" and add the result to the service paths
						String serviceRelativePath = metadataUriPath.substring(basePath.length(),
								metadataUriPath.length() - METADATA_URL_PATH_END.length());

						LOG.debug("Adding SAP service {} to request for services", serviceRelativePath);
						ValueCollection row = new ValueCollection();
						row.SetStringValue(SERVICE_ROOT_RELATIVE_URL, serviceRelativePath);
						serviceRelativePaths.addRow(row);
					} else {
						LOG.debug("Skipping SAP service for metadata URI path {} that does not match Base URL", metadataUriPath);
					}
				}

				// With no matching services, null is returned and the spec route is never invoked.
				if (serviceRelativePaths.getRowCount() == 0) {
					LOG.warn("SAP Catalog request found no valid services");
				} else {
					// Invoke the Integration Pack to get the Swagger Specs for the OData services
					swaggerSpecs = getSwaggerSpecs(catalogOfServicesRelativeUrl, serviceRelativePaths, true);
				}
			}
		}

		return swaggerSpecs;
	}

	/**
	 * Returns the relative URL to the SAP Gateway's catalog service if the relative URL setting is configured to point
	 * to that service.
	 * 
	 * @return the catalog of services URL or {@code null} if it isn't set
	 */
	private String getCatalogOfServicesRelativeUrl() {
		// RelativeUrl must end with "ServiceCollection" and contain "/iwfnd/CATALOGSERVICE". For
		// example, "sap/opu/odata/iwfnd/CATALOGSERVICE/ServiceCollection" gives "/sap/opu/odata".
		// A URL starting with the catalog name gives "/". Anything else gives null.
		int catalogServiceUrlIndex = -1;
		String relativeUrl = getStringConfigurationSetting("HTTPConnectorConnectionSettings", "RelativeUrl");
		if (StringUtilities.isNonEmpty(relativeUrl) && relativeUrl.endsWith(CATALOG_SERVICE_ENDPOINT)) {
			catalogServiceUrlIndex = relativeUrl.indexOf(CATALOG_SERVICE_NAME);
		}

		String catalogOfServicesRelativeUrl = null;
		if (catalogServiceUrlIndex >= 0) {
			catalogOfServicesRelativeUrl = relativeUrl.substring(0, catalogServiceUrlIndex);
			if (!catalogOfServicesRelativeUrl.startsWith("/")) {
				catalogOfServicesRelativeUrl = "/" + catalogOfServicesRelativeUrl;
			}
		}

		return catalogOfServicesRelativeUrl;
	}

	/**
	 * Retrieves a list of the available services from the SAP gateway.
	 * 
	 * @return a JSON array with the service records found in the service catalog
	 * 
	 * @throws Exception
	 */
	private JSONArray getCatalogOfServices() throws Exception {
		InfoTable headerParams = GetHeaderParameters();
		// Calling super bypasses this class's override, so the catalog route receives the
		// configured catalog URL rather than the rewritten prefix.
		InfoTable connectionParams = super.GetConnectionParameters();

		InfoTable resultInfoTable = null;

		try {
			resultInfoTable = getIntegrationSubsystem().Invoke(SAP_SERVICE_CATALOG_ENDPOINT_URI, null, headerParams,
					connectionParams, BaseTypes.JSON.name(), Boolean.FALSE);
		} catch (Exception e) {
			// The failure is logged and rethrown, so the spec lookup fails too.
			LOG.error("Unable to retrieve the SAP service catalog using: " + SAP_SERVICE_CATALOG_ENDPOINT_URI, e);
			throw e;
		}

		JSONArray sapRootArray = null;
		// The response is expected as {"d": {"results": [...]}}. A missing "d" or "results"
		// throws, while a missing result row gives null.
		if (!resultInfoTable.isEmpty() && resultInfoTable.getFirstRow().containsKey("result")) {
			JSONObject sapResponseJson = (JSONObject) resultInfoTable.getFirstRow().getValue("result");
			JSONObject sapDataJson = sapResponseJson.getJSONObject("d");
			sapRootArray = sapDataJson.getJSONArray("results");
		}

		return sapRootArray;
	}
}

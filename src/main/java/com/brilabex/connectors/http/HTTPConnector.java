/*
 * Extends the generic connector with HTTP settings: it declares configuration tables for
 * credentials, URLs and CSRF options, and builds an Authorization value from the configured
 * authentication type. That header and the URL settings are merged into the parameter tables the
 * superclass supplies. ValidateConnection packs those tables into a request to the integration
 * subsystem's Invoke service. It returns either that result, tagged with the template name, or a
 * failure table.
 */
package com.brilabex.connectors.http;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.connectors.GenericConnector;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.security.sso.ISSOContext;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * 
 * The HTTP Connector Base Class. Implements standard username and password
 * authentication to the HTTP endpoint.
 * 
 *
 */

@BrilabexConfigurationTableDefinitions(tables = {
		@BrilabexConfigurationTableDefinition(name = HTTPConnector.HTTP_CONFIGURATION_TABLE_NAME, description = "HTTP Connector Connection Settings", ordinal = 3, isMultiRow = false, dataShape = @BrilabexDataShapeDefinition(fields = {
				@BrilabexFieldDefinition(name = HTTPConnector.AUTH_USERNAME, description = "Username to authenticate against connected system", baseType = "STRING", aspects = {
						"friendlyName:" + HTTPConnector.AUTH_USERNAME }, ordinal = 1),
				@BrilabexFieldDefinition(name = HTTPConnector.AUTH_PASSWORD, description = "Password to authenticate against the connected system", baseType = "PASSWORD", aspects = {
						"friendlyName:" + HTTPConnector.AUTH_PASSWORD }, ordinal = 2),
				@BrilabexFieldDefinition(name = "BaseURL", description = "Base URL of the connected system", baseType = "STRING", aspects = {
						"friendlyName:BaseURL" }, ordinal = 3),
				@BrilabexFieldDefinition(name = "RelativeUrl", description = "Relative URL to the location of connected system", baseType = "STRING", aspects = {
						"friendlyName:RelativeUrl" }, ordinal = 4),
				@BrilabexFieldDefinition(name = "ConnectionUrl", description = "Connection Validation URL to the connected system", baseType = "STRING", aspects = {
						"friendlyName:ConnectionUrl" }, ordinal = 5) })),
		@BrilabexConfigurationTableDefinition(name = "CSRFSettings", description = "Configuration options required to get csrf token", ordinal = 2, isMultiRow = false, dataShape = @BrilabexDataShapeDefinition(fields = {
				@BrilabexFieldDefinition(name = "RelativeUrlForCSRFGetRequest", description = "Relative url against which to make the GET request so the csrf token can be retrieved from the response", baseType = "STRING", aspects = {
						"friendlyName:RelativeUrlForCSRFGetRequest" }, ordinal = 1),
				@BrilabexFieldDefinition(name = "CSRFTokenName", description = "The name of the token that the back-end system will return the token value with", baseType = "STRING", aspects = {
						"friendlyName:CSRFTokenName" }, ordinal = 2) }))})
@BrilabexBaseTemplateDefinition(name = "GenericConnector") 
public class HTTPConnector extends GenericConnector {


	// These names must match the annotation above, because settings are read back through
	// getStringConfigurationSetting by these exact strings.
	public static final String HTTP_CONFIGURATION_TABLE_NAME = "HTTPConnectorConnectionSettings";
	public static final String AUTH_USERNAME = "AuthUsername";
	public static final String AUTH_PASSWORD = "AuthPassword";
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(HTTPConnector.class);
	private static final String READ_HEADERS_SERVICE_NAME = "ReadHeadersFromResponse";
	
	// Configs for CSRF token
	public static final String CSRF_TOKEN_CONFIGURATION_TABLE = "CSRFSettings";
	// These must stay equal to the literals in the CSRFSettings annotation, which spells the names
	// out instead of using these constants.
	public static final String RELATIVE_URL_FOR_CSRF_GET_REQUEST = "RelativeUrlForCSRFGetRequest";
	public static final String CSRF_TOKEN_NAME = "CSRFTokenName";
	public static final String GET_CSRF_SERVICE_NAME = "GetCsrfToken";
	public static final String ADDITIONAL_HEADERS = "AdditionalHeaders";
	
	

	protected JSONObject populateAuthorizationHeaders() {
		return null;
	}

	// Sends a direct validateConnection/http request carrying the connector name, the header row
	// with Authorization, and the connection settings, each wrapped as an infotable. An exception
	// anywhere in the try block, including from a null result, is logged and replaced by a failure
	// table.
	@Override
	public InfoTable ValidateConnection() {
	    InfoTable resultInfoTable = null;
	    try {
	    	ValueCollection vc = new ValueCollection();
	        vc.SetStringValue("connector", this.getName());
	    	ValueCollection params = new ValueCollection();
	    	
	    	params.put("endpointUri", new StringPrimitive("direct:validateConnection/http"));
	    	params.put("paramsTable", new InfoTablePrimitive(vc.toInfoTable()));
	    	params.put("resultType", new StringPrimitive(BaseTypes.INFOTABLE.name()));
	    	
	    	// Only the first row of the header table is passed on.
	    	ValueCollection headerParams = this.GetHeaderParameters().getFirstRow();
	    	addAuthorizationToHeader(headerParams);
	    	
	    	params.put("headerParams", new InfoTablePrimitive(headerParams.toInfoTable()));
	    	params.put("connectionParams", new InfoTablePrimitive(this.GetConnectionParameters()));
	    	
	        resultInfoTable = this.getIntegrationSubsystem().processServiceRequestDirect("Invoke", params);
	        // Assumes the result has at least one row; a null result or one with no rows raises an
	        // exception, and the catch turns it into the failure table.
	        resultInfoTable.addField(new FieldDefinition("ConnectorTemplate", BaseTypes.STRING));
            resultInfoTable.getFirstRow().SetStringValue("ConnectorTemplate", this.getThingTemplateName());
	    } catch (Exception e) {
	        // Only the exception text is logged, at debug level, while the caller gets a generic
	        // message.
	        LOG.debug("Failed to validate connection: " + e);
	        resultInfoTable = this.getInfoTableForValidateConnectionFailure("Check logs for more details");
	    }
	    
	    return resultInfoTable;
	}
	
	// The header value is chosen by AuthenticationType in GenericConnectorConnectionSettings:
	// "Fixed" gives Basic credentials, "SSO" gives a Bearer token, and any other value gives null.
	@Override
	public String getAuthorization() throws Exception 
	{
		String authorization = null;
		StringBuilder authBuilder = new StringBuilder();
		String username = this.getStringConfigurationSetting(HTTPConnector.HTTP_CONFIGURATION_TABLE_NAME,HTTPConnector.AUTH_USERNAME);
		String password = this.getStringConfigurationSetting(HTTPConnector.HTTP_CONFIGURATION_TABLE_NAME,HTTPConnector.AUTH_PASSWORD);
		
		// get the authentication type
		String authType = this.getStringConfigurationSetting("GenericConnectorConnectionSettings", "AuthenticationType");
		
		// A null authentication type throws NullPointerException here, because switching on a null
		// String does so.
		switch (authType) {
			case "Fixed":
				authBuilder.append("Basic ");
				// Encodes "username:password" as UTF-8 and then Base64; user "a" and password "b"
				// give "Basic YTpi". A null username or password is concatenated as the text
				// "null".
				String userPass64 = Base64.encodeBase64String((username + ":" + password).getBytes("utf-8"));
				authBuilder.append(userPass64);
				authorization = authBuilder.toString();
				break;
				
			case "SSO":
				// get the SSO context associated with the current thread of execution
				ISSOContext ssoContext = ThreadLocalContext.getSSOContext();
				// With no SSO context on the current thread, SSO disabled, or a blank token,
				// authorization stays null and no header is added.
				if (ssoContext != null && ssoContext.isSSOEnabled()) {
					String accessToken = ssoContext.getAccessToken(this.getResourceProviderId());
					
					if (StringUtilities.isNotBlank(accessToken)) {
						authorization = "Bearer " + accessToken;
					}
				}
				break;
				
			default:
				break;
		}	
		return authorization;
	}
	
	// Leaves headerParams untouched when getAuthorization returns null or blank text, so an
	// Authorization entry already present is kept.
	public void addAuthorizationToHeader(ValueCollection headerParams) throws Exception {
		String authorizationHeader = getAuthorization();
		if (StringUtilities.isNotBlank(authorizationHeader)) {
			headerParams.put("Authorization", new StringPrimitive(authorizationHeader));
		}
	}
	
	// Copies the superclass's first header row, or starts empty when there are none, adds
	// Authorization, and returns that row as a new infotable; any further rows are dropped.
	@Override
	public InfoTable GetHeaderParameters() throws Exception {
		InfoTable headerParameters = super.GetHeaderParameters();
		ValueCollection vc = headerParameters.getRowCount() > 0 ? headerParameters.getFirstRow() : new ValueCollection();
		addAuthorizationToHeader(vc);
    	return vc.toInfoTable();
	}
	
	// Keeps the superclass's first row, or starts empty, and overwrites BaseURL, RelativeUrl and
	// ConnectionUrl with the HTTP table settings, so the configured values replace any the
	// superclass supplied.
	@Override
	public InfoTable GetConnectionParameters() throws Exception {
    	InfoTable connectionParameters = super.GetConnectionParameters();
		ValueCollection vc = connectionParameters.getRowCount() > 0 ? connectionParameters.getFirstRow() : new ValueCollection();
		String baseUrl = this.getStringConfigurationSetting(HTTPConnector.HTTP_CONFIGURATION_TABLE_NAME, "BaseURL");
		String relativeUrl = this.getStringConfigurationSetting(HTTPConnector.HTTP_CONFIGURATION_TABLE_NAME, "RelativeUrl");
		String validateConnectionURL = this.getStringConfigurationSetting(HTTPConnector.HTTP_CONFIGURATION_TABLE_NAME, "ConnectionUrl");
		vc.put("BaseURL", new StringPrimitive(baseUrl));
		vc.put("RelativeUrl", new StringPrimitive(relativeUrl));
		vc.put("ConnectionUrl", new StringPrimitive(validateConnectionURL));
    	
    	return vc.toInfoTable();
	}
	
	@Override
	public String getRouteId() throws Exception {
		// Fixed route for HTTP invocations; ValidateConnection uses its own direct endpoint
		// instead.
		return "invoke/http";
	}
	
}

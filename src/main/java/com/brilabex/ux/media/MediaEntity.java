/*
 * Serves one media item either as stored bytes or, when dynamic, as a proxy that streams content
 * from an external origin server, and also moves files between a file repository thing and that
 * origin. Every outbound call follows the same path: read the configuration tables, fetch flow
 * connector credentials when orchestration is enabled and a connector name is set, build a target
 * URL that must stay under the base URL, then create an HTTP client with matching authentication
 * and SSL context. Validation runs on initialize, import and configuration table edits, and it can
 * clear the dynamic flag instead of failing. Serialization carries the stored bytes as Base64, and
 * successful proxied responses feed per-entity usage metrics.
 */
package com.brilabex.ux.media;

import com.codahale.metrics.MetricRegistry;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.ContentTypeException;
import com.brilabex.common.exceptions.InvalidConfigurationRequestException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.Base64Decoder;
import com.brilabex.common.utils.Base64Encoder;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.HttpUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricInfoWithSubCategories;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.metrics.collection.MetricCollector;
import com.brilabex.metrics.mapper.MediaEntityMetricMapper;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.sso.ISSOContext;
import com.brilabex.security.sso.ISSOResourceProvider;
import com.brilabex.security.sso.SSOException;
import com.brilabex.security.sso.SSOResourceProviderException;
import com.brilabex.security.sso.SSOResourceProviderInfo;
import com.brilabex.system.ContextType;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.subsystems.flow.FlowUtilities;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.things.repository.FileRepositoryThing;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Declares five configuration tables at ordinals 0 to 4, and their column names are the constants
 * below, so lookups and declarations stay in step. IGNORE_SSL_ERRORS appears in both the flow
 * connector table and the connection table; createHttpClient reads the flow one only when flow
 * credentials were resolved. The authentication selectOptions values must equal the
 * AUTHENTICATION_TYPE_* constants, because the isUse* checks compare with equals. The scope table
 * is the only multi-row table, and each row contributes one scope to getResourceProviderInfo.
 */
@BrilabexConfigurationTableDefinitions(
		tables =
		{
				@BrilabexConfigurationTableDefinition(
						name =  MediaEntity.FLOW_CONNECTOR_CONFIGURATION,
						description = "Use Existing Flow Configuration",
						ordinal = 0,
						isMultiRow = false,
						dataShape = @BrilabexDataShapeDefinition(
								fields =
								{
										@BrilabexFieldDefinition(
												aspects = {"friendlyName:Connector Name"},
												name =  MediaEntity.FLOW_CONNECTION_NAME,
												description = "Connector Name",
												ordinal = 0,
												baseType = "STRING"
										),
										@BrilabexFieldDefinition(
												aspects = {"friendlyName:Ignore SSL Errors"},
												ordinal = 1,
												name = MediaEntity.IGNORE_SSL_ERRORS,
												description = "Ignore SSL errors",
												baseType = "BOOLEAN"
										)
								}
						)
				),
				@BrilabexConfigurationTableDefinition(
						name = MediaEntity.CONFIG_TABLE_CONTENT_SOURCE_CONNECTION_INFO,
						description = "Content Source Connection information",
						isMultiRow = false,
						ordinal = 1,
						dataShape = @BrilabexDataShapeDefinition(
								fields = {
										@BrilabexFieldDefinition(
												ordinal = 0,
												aspects = {"friendlyName:Dynamic Content"},
												name =  MediaEntity.DYNAMIC_CONTENT,
												description = "Display dynamic content from external URL",
												baseType = "BOOLEAN"
										),
										@BrilabexFieldDefinition(
												ordinal = 1,
												aspects = {"friendlyName:URL"},
												name = MediaEntity.URL,
												description = "The URL to the content source",
												baseType = "STRING"
										),
										@BrilabexFieldDefinition(
												ordinal = 2,
												aspects = {"friendlyName:Ignore SSL Errors"},
												name = MediaEntity.IGNORE_SSL_ERRORS,
												description = "Ignore SSL errors",
												baseType = "BOOLEAN"
										),
										@BrilabexFieldDefinition(
												ordinal = 3,
												aspects = {"friendlyName:Timeout", "defaultValue:60"},
												name = MediaEntity.TIMEOUT,
												description = "Timeout",
												baseType = "NUMBER"
										),
										@BrilabexFieldDefinition(
												ordinal = 4,
												aspects = {"friendlyName:AuthenticationType", "selectOptions:none:none|basic:basic|SSO:SSO|SessionUser:SessionUser", "defaultValue:none"},
												name = MediaEntity.AUTHENTICATION_TYPE,
												description = "Authentication type",
												baseType = "STRING"
										),
										@BrilabexFieldDefinition(
												ordinal = 5,
												aspects = {"friendlyName:AuthUsername"},
												name = MediaEntity.USER_ID,
												description = "Username for basic authentication",
												baseType = "STRING"
										),
										@BrilabexFieldDefinition(
												ordinal = 6,
												aspects = {"friendlyName:AuthPassword"},
												name = MediaEntity.PASSWORD,
												description = "Password for basic authentication",
												baseType = "PASSWORD"
										),
										@BrilabexFieldDefinition(
												ordinal = 7,
												aspects = {"friendlyName:AuthorizationServerID"},
												name = MediaEntity.AUTHORIZATION_SERVER_ID,
												description = "Authorization Server ID",
												baseType = "STRING"
										),
										@BrilabexFieldDefinition(
												ordinal = 8,
												aspects = {"friendlyName:TestConnectionURL"},
												name = MediaEntity.TEST_URL,
												description = "The URL to test the connection",
												baseType = "STRING"
										)
								}
						)
				),

				@BrilabexConfigurationTableDefinition(
						name = MediaEntity.CONFIGURATION_SCOPE_TABLE_NAME,
						description = "List of authorization server scopes",
						ordinal = 2,
						isMultiRow = true,
						dataShape = @BrilabexDataShapeDefinition(
								fields =
								{
										@BrilabexFieldDefinition(
												name = "scope",
												description = "A single scope for the authorization server.",
												baseType = "STRING"
										)
								}
						)
				),
				@BrilabexConfigurationTableDefinition(
						name = MediaEntity.SSL_CONFIG_TABLE,
						description = "SSL Connection Configuration",
						ordinal = 3,
						isMultiRow = false,
						dataShape = @BrilabexDataShapeDefinition(
								fields = {@BrilabexFieldDefinition(
												name = MediaEntity.SSL_KEYSTORE_PATH,
												baseType = "STRING",
												description = "Absolute path to the client SSL keystore",
												ordinal = 1,
												aspects = {"friendlyName:SSLKeyStorePath"}
										),
										@BrilabexFieldDefinition(
												ordinal = 2,
												aspects = {"friendlyName:SSLKeyStorePassword"},
												name = MediaEntity.SSL_KEYSTORE_PASSWORD,
												description = "SSL Keystore Password",
												baseType = "PASSWORD"
										),
										@BrilabexFieldDefinition(
												ordinal = 3,
												aspects = {"friendlyName:SSLTrustStorePath"},
												name = MediaEntity.SSL_TRUSTSTORE_PATH,
												description = "Absolute path to the SSL client truststore",
												baseType = "STRING"
										),
										@BrilabexFieldDefinition(
												ordinal = 4,
												aspects = {"friendlyName:SSLTrustStorePassword"},
												name = MediaEntity.SSL_TRUSTSTORE_PASSWORD,
												description = "SSL Truststore Password",
												baseType = "PASSWORD"
										)
								}
						)
				),
				@BrilabexConfigurationTableDefinition(
						name =  MediaEntity.SESSION_USER_CONFIGURATION_TABLE,
						description = "Session User Configuration",
						ordinal = 4,
						isMultiRow = false,
						dataShape = @BrilabexDataShapeDefinition(
								fields =
								{
										@BrilabexFieldDefinition(
												aspects = {"friendlyName:SessionUserQueryParameter"},
												name =  MediaEntity.SESSION_USER_QUERY_PARAMETER,
												description = "Session User Query Parameter",
												ordinal = 1,
												baseType = "STRING"
										)
								}
						)
				)
		}
)
@BrilabexExtensionApiClass(since =  {6, 6}, canInstantiate = true)
public class MediaEntity extends ServiceProviderEntity implements ISSOResourceProvider {
	
	private byte[] _content = new byte[0];

	public static Logger logger = LogUtilities.getInstance().getApplicationLogger(MediaEntity.class);

	// Dynamic Content Properties
	public static final String CONFIG_TABLE_CONTENT_SOURCE_CONNECTION_INFO = "ContentSourceConnectionInformation";
	// Column names in the connection table. createHttpClient looks up the literals "userId" and
	// "password" rather than USER_ID and PASSWORD, so renaming either constant also means changing
	// those literals.
	public static final String DYNAMIC_CONTENT = "dynamicContent";
	public static final String URL = "url";
    public static final String TEST_URL = "testUrl";
	public static final String IGNORE_SSL_ERRORS = "ignoreSSLErrors";
    public static final String SSL_CONFIG_TABLE = "SSLConnectionConfiguration";
    public static final String SSL_KEYSTORE_PATH = "SSLKeyStorePath";
    public static final String SSL_KEYSTORE_PASSWORD = "SSLKeyStorePassword";
    public static final String SSL_TRUSTSTORE_PATH = "SSLTrustStorePath";
    public static final String SSL_TRUSTSTORE_PASSWORD = "SSLTrustStorePassword";
	public static final String SESSION_USER_QUERY_PARAMETER = "SessionUserQueryParameter";
	public static final String SESSION_USER_CONFIGURATION_TABLE  = "SessionUserConfigurationTable";
	public static final String TIMEOUT = "timeout";
	public static final String USER_ID = "userId";
	public static final String PASSWORD = "password";
	public static final String AUTHORIZATION_SERVER_ID = "authorizationServerId";

	// Values stored in the authentication column and produced by getMediaAuthType for flow
	// connectors. A missing value counts as none in isUseNone, while each of the other checks
	// requires an exact, case-sensitive match.
	public static final String AUTHENTICATION_TYPE = "authenticationType";
	public static final String AUTHENTICATION_TYPE_NONE = "none";
	public static final String AUTHENTICATION_TYPE_BASIC = "basic";
	public static final String AUTHENTICATION_TYPE_SSO = "SSO";
	public static final String AUTHENTICATION_TYPE_SESSION_USER = "SessionUser";



	public static final String CONFIGURATION_SCOPE_TABLE_NAME = "AuthorizationServerScopesSettings";
	public static final String FLOW_CONNECTOR_CONFIGURATION = "UseExistingFlowConfiguration";
	public static final String FLOW_CONNECTION_NAME = "connectorName";
	public static final String SCOPE = "scope";
	// Query parameter that proxyUrl appends when the caller asked to follow redirects itself;
	// streamContent reads it back from the incoming request to turn off redirect handling in the
	// outbound client.
	private static final String CLIENT_FOLLOW_REDIRECT = "twxME_ClientFollowRedirect";
	// Guards the one-time build of _sslContext. Within this class it is never reset, so later
	// changes to the SSL tables do not reach an instance that has already connected.
	// preValidateConfigurationTable works on a fresh instance, so validation of edited tables
	// still builds a new context.
	private boolean _initializeSSLContextInvoked = false;
    private SSLContext _sslContext;
    // SSL context built from flow connector credentials on the first session-user flow request and
    // reused for every later request of this instance, even if the connector's store settings
    // change.
    private SSLContext flowSSLContext;

	// Table structure is updated first so the reads below find the tables. Flow connector and
	// static entities skip URL normalization. A malformed base URL does not abort initialization:
	// getEncodedUri returns null in this mode, errorHandling clears the dynamic flag in memory
	// without persisting or throwing, and the stored URL is replaced with an empty string.
	@Override
	public void initializeEntity(ContextType contextType) throws Exception {
		updateConfigurationTableStructure(contextType);
		if (isDynamicContent() && !isUseFlowConnector()) {
			String baseUrl = getBaseUrl(null);
			URI encodedUri = getEncodedUri(baseUrl, true);
			String encodedUriString = encodedUri != null ? encodedUri.toString() : "";
			if (encodedUri == null) {
				logger.error("Failure initializing media: " + getName() + ".  Has invalid baseUrl: " + baseUrl
						+ " and will need to be fixed before use.");
				errorHandling("",  true,false);
			}
			setBaseUrl(encodedUriString);
		}
		super.initializeEntity(contextType);
	}
	
	// Builds the SSL context from the connection table's ignore flag, which is null when that
	// table is missing, and from the keystore and truststore paths and passwords when the SSL
	// table exists. Absent tables give nulls to HttpUtilities.createSslContext. The flag makes
	// this run once per instance.
	private void initializeSslContext() throws Exception {
	    if (!_initializeSSLContextInvoked) {

            ConfigurationTableCollection configuration = getConfigurationData();
            ConfigurationTable info = configuration.getConfigurationTable(CONFIG_TABLE_CONTENT_SOURCE_CONNECTION_INFO);
            Boolean ignoreSSLErrors = info != null ? (Boolean) info.getRowValue(IGNORE_SSL_ERRORS).getValue() : null;
            String keyStorePath = null;
            String keyStorePassword = null;
            String trustStorePath = null;
            String trustStorePassword = null;
            ConfigurationTable sslInfo = configuration.getConfigurationTable(SSL_CONFIG_TABLE);
            if (sslInfo != null) {
                keyStorePath = (String) sslInfo.getRowValue(SSL_KEYSTORE_PATH).getValue();
                keyStorePassword = (String) sslInfo.getRowValue(SSL_KEYSTORE_PASSWORD).getValue();
                trustStorePath = (String) sslInfo.getRowValue(SSL_TRUSTSTORE_PATH).getValue();
                trustStorePassword = (String) sslInfo.getRowValue(SSL_TRUSTSTORE_PASSWORD).getValue();
            }

            _sslContext = HttpUtilities.createSslContext(keyStorePath, keyStorePassword, trustStorePath,
                                                         trustStorePassword, ignoreSSLErrors);
            _initializeSSLContextInvoked = true;
        }
    }

	// During an import, isImportActive is true, so a failed check clears and persists the dynamic
	// flag instead of throwing. Outside an import the same failure throws and rejects the
	// configuration.
	@Override
    public void validateConfiguration(ImportedEntityCollection importedEntityCollections) throws Exception {

    	super.validateConfiguration(importedEntityCollections);
        validateDynamicContent(ThreadLocalContext.isImportActive(), true);
    }
	
	// Flow connector entities are checked only through FlowUtilities, and only while a session
	// exists; without a session the check is skipped with a warning. Static entities return at
	// once. With authentication none, no connection test runs at all. Otherwise the checks run in
	// order: connector name set while orchestration is off, a missing session user parameter, then
	// a live request to the test URL. Only the first failure is reported.
	public void validateDynamicContent(boolean resetDynamicContentFlag, boolean persist, boolean isMigration) throws Exception {
		if(isUseFlowConnector()) {
			try {
				if(ThreadLocalContext.getSession() != null) {
					FlowUtilities.validateConnector(getFlowConnectorName());
				}
				else {
					logger.warn("Flow can't validate connector in case there is no active session.");
				}
			}
			catch (Exception e) {
				logger.error("",e);
				errorHandling("Connection failed. Verify that the configuration of MediaEntity '" + getName() + "' including the Test Connection URL is valid",
						resetDynamicContentFlag ,persist);
			}
			return;
		}

		if (!isDynamicContent())
		return;

		String baseUrl = getBaseUrl(null);
		// Outside migration, a malformed base URL throws InvalidRequestException right here,
		// whatever resetDynamicContentFlag says, because getEncodedUri only returns null in
		// migration or initialize mode.
		URI uri = getEncodedUri(baseUrl, isMigration);
		if (isMigration && uri == null) {
			errorHandling("Error migrating media: " + getName() + ".  Has invalid baseUrl: " + baseUrl
					+ " and will need to be fixed before use.",  true,false);
			return;
		}
		if (!isUseNone(null)) {
			// isUseFlowConnector was false to reach this point, so a non-blank connector name here
			// means orchestration is disabled.
			if (StringUtilities.isNotBlank(getFlowConnectorName()) && !PlatformSettings.getInstance()
					.getOrchestrationSettings().isEnabled()) {
				errorHandling(
						"Invalid Configuration, Flow connector cannot be used if Orchestration is not enabled.", resetDynamicContentFlag, persist);
			} else if (isUseSessionUserAuth(null) && StringUtilities
					.isBlank(getSessionUserQueryParameterName(null))) {
				errorHandling("Invalid Configuration, Session User Query Parameter is missing for Authentication Type - Session User.",
						resetDynamicContentFlag, persist);
			} else if (!verifyConnection()) {
				errorHandling("Connection failed. Verify that the configuration of MediaEntity '" + getName()
								+ "' including the Test Connection URL is "
								+ "valid", resetDynamicContentFlag,
						persist);
			}
		}
	}

	// Non-migration form; a malformed base URL throws instead of clearing the flag.
	public void validateDynamicContent(boolean resetDynamicContentFlag, boolean persist) throws Exception {
		validateDynamicContent(resetDynamicContentFlag, persist, false);
	}

	// Normalizes the URL by splitting it with java.net.URL and rebuilding it with the
	// multi-argument URI constructor, which percent-encodes illegal characters and drops any
	// fragment. Parse failures throw a 400 InvalidRequestException unless isMigrationOrInitialize
	// is true, in which case the result is null.
	private URI getEncodedUri(String baseUrl, boolean isMigrationOrInitialize) throws InvalidRequestException {
		try {
			URL url = new URL(baseUrl);
			return new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), null);
		} catch (MalformedURLException | URISyntaxException e) {
			logger.info("Failed attempt to set base URL on Media Entity '{}' to: {}", getName(), baseUrl, e);
			if (!isMigrationOrInitialize) {
				throw new InvalidRequestException("The Base URL is invalid.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
			} else {
				return null;
			}
		}
	}

	
	// Either rejects the operation by throwing an Exception that carries msg, or, when
	// resetDynamicContentFlag is true, sets the dynamic flag to false in memory and writes the
	// tables only if persist is true. Callers pick the mode: imports and initialization reset,
	// while interactive edits throw.
	private void errorHandling(String msg, boolean resetDynamicContentFlag,boolean persist) throws Exception {
		logger.error(msg);
		if(!resetDynamicContentFlag) {
			throw new Exception(msg);
		}
		else {
			logger.error("Setting '{}' Media Entity's isDynamic flag to false because a valid connection could not be established using the provided configuration. "
					+ "Verify that the configuration including the Test Connection URL is valid before resetting the isDynamic flag to true",getName());
			setConfigurationSetting(CONFIG_TABLE_CONTENT_SOURCE_CONNECTION_INFO,DYNAMIC_CONTENT,Boolean.FALSE);
			if (persist) {
				persistConfigurationTables();
			}
		}
	}
	
	// Runs the dynamic content checks against the proposed rows on a throwaway copy, so this
	// entity's live tables are untouched. The cloned collection is required because setRows would
	// otherwise change the live table. With reset and persist both false, any problem throws and
	// the edit is refused. The named table must exist in the configuration.
	@Override
	protected void preValidateConfigurationTable(String tableName, InfoTable configurationTable) throws Exception {
		MediaEntity media = new MediaEntity();
		media.setName(getName());
		media.setConfigurationData(getConfigurationData().clone());
		media.getConfigurationData().getConfigurationTable(tableName).setRows(configurationTable.getRows());
		
		media.validateDynamicContent( false, false);
	}
	
	

    // Turns the test URL into this entity's proxy path and replays it through the normal request
    // path, so base URL confinement, session user and authentication all apply. A blank test URL,
    // a test URL not under the base URL, any exception, or any status other than 200 gives false;
    // a 204 or a redirect also counts as failure.
    private boolean verifyConnection() {
        try {
			String testUrl = getTestURL();
			if(!StringUtilities.isNotBlank(testUrl)){
				return false;
			}

			String targetUrl = GetProxyUrl(testUrl, true, false);
			// Splits the proxy path into path and query. For "/…/Content/health?x=1" this gives
			// "/…/Content/health" and "x=1". Text after a second "?" is dropped.
			String[] urltokens = targetUrl.split("\\?");
			String requestUri = urltokens.length > 0 && urltokens[0] != null ? urltokens[0] : targetUrl;
			String queryString = urltokens.length > 1 && urltokens[1] != null ? urltokens[1] : null;
			CloseableHttpResponse response = executeHttpClientRequest(requestUri,queryString);
			StatusLine statusLine = response.getStatusLine();
			return statusLine.getStatusCode() == 200;
		}
        catch (Exception e) {
        	logger.error("",e);
			return false;
		}
    }

	// Passes a null flow connector, so the base URL, credentials and SSL context all come from
	// this entity's own tables; verifyConnection is reached only when no flow connector is in use.
	// prepareTargetUrl still adds the session user parameter when that authentication type is set.
	private CloseableHttpResponse executeHttpClientRequest(String requestURI, String queryString) throws Exception {
		FlowConnectorInfo flowConnectorInfo = null;


		String targetUrl = prepareTargetUrl(requestURI, queryString, flowConnectorInfo);
		HttpGet get = prepareHttpGet(targetUrl, flowConnectorInfo);
		CloseableHttpClient client = createHttpClient(flowConnectorInfo);
		CloseableHttpResponse response ;
		try
		{
			response = client.execute(get);
		}
		finally {
			try{ // we release here to permit connection pooling
				get.reset();
				client.close();
			}
			catch(Exception eRelease)
			{
				logger.info("Get Content ERROR, exception caught resetting HttpGet: {}",eRelease.getMessage());
			}
		}
		return response;
	}


	@BrilabexExtensionApiMethod(since = {6, 6})
	public ImagePrimitive getImage() throws Exception {
		// Wraps the stored bytes, not any remote content, even when the entity is dynamic.
		return new ImagePrimitive(getContent());
	}

    // Dynamic entities write the origin response straight to the HTTP response and return null, so
    // callers must treat null as already answered. Static entities return the stored bytes as an
    // image.
    public Object getContent(HttpExecutionContext context) throws Exception  {
        logger.trace("getContent()");
        
        if(isDynamicContent()){
            logger.debug("Streaming dynamic content...");
            streamContent(context);
            return null;
        }
        else {
            logger.debug("Providing static content response.");
            return new ImagePrimitive(getContent());
        }	
    }

    // Loads the persisted bytes by entity ID from the model provider. The bytes set through
    // setImportedContent during deserialization are a separate value.
    public byte[] getContent() throws Exception {
        return PlatformSubsystem.getModelProvider().getMediaEntityModelProvider().getContent(getID());
    }
    
    // Flow connector information wins over the table. Without it, the connection table must exist,
    // because its URL column is read directly.
    private String getBaseUrl(FlowConnectorInfo flowConnectorInfo) {
		if (flowConnectorInfo != null) {
			return flowConnectorInfo.getUrl();
		} else {
			ConfigurationTableCollection configuration = getConfigurationData();
			ConfigurationTable info = configuration.getConfigurationTable(CONFIG_TABLE_CONTENT_SOURCE_CONNECTION_INFO);
			return info.getRowValue(URL).getStringValue();
		}
	}
    
    private void setBaseUrl(String url) throws Exception {
    	setConfigurationSetting(CONFIG_TABLE_CONTENT_SOURCE_CONNECTION_INFO, URL,url);
    }

	// For flow connectors the name comes from the credentials' "sessionQueryParameter" key;
	// org.json optString yields an empty string when the key is absent. Otherwise it comes from
	// the session user table, and null is returned when that table is missing.
	private String getSessionUserQueryParameterName(JSONObject flowCredentails) {
    	if(isUseFlowConnector()) {
    		if(flowCredentails == null) {
    			logger.debug("Flow Connector {} credentials data is null:",getFlowConnectorName());
    		    return  null;
			}
    		String param = flowCredentails.optString("sessionQueryParameter");
			logger.debug("Session user Query Parameter name: {}",param);
			return param;
    	}
		ConfigurationTableCollection configuration = getConfigurationData();
		ConfigurationTable paramTable = configuration.getConfigurationTable(SESSION_USER_CONFIGURATION_TABLE);
		if(paramTable == null) {
			logger.debug("Configuration table {} is null",SESSION_USER_CONFIGURATION_TABLE);
			return null;	
		}
		String param = paramTable.getRowValue(SESSION_USER_QUERY_PARAMETER).getStringValue();
		logger.debug("Session user Query Parameter name: {}",param);
		return param;
    }
    
	// Appends name=value, where the value is the current security context's user name and both
	// parts are URL-encoded as UTF-8. For example, query "w=200", parameter "user" and session
	// user "a b" give "w=200&user=a+b", and an empty query gives "user=a+b". A blank parameter
	// name returns the query unchanged.
	private String includeSessionUserQueryParameter(String queryString, String sessionUserParam) throws Exception {
		logger.debug("QueryString: {}", queryString);
		if(StringUtilities.isBlank(sessionUserParam)) {
			return queryString;
		}
		logger.debug("sessionUserParam {}", sessionUserParam);
		StringBuffer queryBuffer = null;
		if (StringUtilities.isBlank(queryString)) {
			queryBuffer = new StringBuffer();
		} else {
			queryBuffer = new StringBuffer(queryString);
			queryBuffer.append("&");
		}

		String paramValue = ThreadLocalContext.getSecurityContext().getName();
		queryBuffer.append(URLEncoder.encode(sessionUserParam, "UTF-8") + "=" + URLEncoder.encode(paramValue, "UTF-8"));
		return queryBuffer.toString();
	}
    
    
    // Buffer size used when copying an origin response into a repository file.
    private static final int STREAM_CHUNK_SIZE = 1024;
    
    // Proxies one incoming request. The request URI and query are mapped onto the base URL, sent
    // with the configured authentication, and the origin's status, headers and body are copied to
    // the response. Timings taken around the call feed the metrics on a 200 response. Any failure
    // other than ContentTypeException reaches the client as an InvalidRequestException with status
    // 500.
    public void streamContent(HttpExecutionContext context) throws InvalidRequestException, ContentTypeException {
    	logger.trace("streamContent()");
    	String requestURI = context.getRequest().getRequestURI();
        String queryString = context.getRequest().getQueryString();
        // Stays false unless the parameter is present; Boolean.valueOf treats any value other than
        // "true" in any case as false.
        Boolean clientFollowsRedirect = false; 
        try {
        	String clientFollowsRedirectParam = context.getRequest().getParameter(CLIENT_FOLLOW_REDIRECT);
        	if(clientFollowsRedirectParam != null) {
        		clientFollowsRedirect = Boolean.valueOf(clientFollowsRedirectParam);
        	}

        	FlowConnectorInfo flowConnectorInfo = null;
        	// Credentials are fetched again on every request, so changes to the connector take
        	// effect without restarting the entity.
        	if (isUseFlowConnector()) {
				flowConnectorInfo = getFlowCredentials();
			}

			String targetUrl = prepareTargetUrl(requestURI, queryString, flowConnectorInfo);
			HttpGet get = prepareHttpGet(targetUrl, flowConnectorInfo);
        	CloseableHttpClient client = createHttpClient(flowConnectorInfo);
        	// HttpClient follows redirects by default. Turning that off passes a 3xx response,
        	// with its Location header, through to the client so the client follows it.
        	if(clientFollowsRedirect) {
		   	     RequestConfig config = RequestConfig.custom()
		   	     .setRedirectsEnabled(false)
		   	     .build();
		   	 	get.setConfig(config);
        	}

        	long t0;
			StatusLine statusLine;
			long t1;
			Header[] originHeaders;
			try
            {
			 // t0 is taken before the request and t1 once the status line is available, which
			 // gives the origin response time. t2 is taken after the body has been written and the
			 // connection released, which gives the proxy time.
			 t0 = now();
			 CloseableHttpResponse response = client.execute(get);
			 statusLine = response.getStatusLine();
			 logger.debug("Status: {} for {}", statusLine, requestURI);

			 t1 = now();
			 // A 4xx or 5xx status stops the stream before anything is written. The session user
			 // parameter is removed from the URL in the message so the user name does not appear
			 // in logs or errors, and the outer catch turns this into a 500.
			 if (isUnexpectedHttpStatus(statusLine))
			 {
				 String sessionUserQueryParam = getSessionUserQueryParameterName(
						 flowConnectorInfo != null ? flowConnectorInfo.getFlowCredentials() : null);
				 throw convertToRuntimeException(statusLine, removeQueryParameter(targetUrl, sessionUserQueryParam));
			 }
			 // For redirect status code, response will not contain Content-Type header.
			 // Validation for supported content type can be skipped as response will not have any content.
			 boolean isContentTypeSupportedMediatype = true;
			 // The supported media type check is skipped only for a 3xx that the client will
			 // follow, because such a response carries no content.
			 if (!isRedirectedHttpStatus(statusLine) || !clientFollowsRedirect)
			 {
				 isContentTypeSupportedMediatype = HttpUtilities.isContentTypeSupportedMediaType(response);
			 }
			 originHeaders = response.getAllHeaders();
			 boolean isContentDispositionWithAttachmentPresent = false;
			 // An unsupported type still passes through untouched if the origin already marks it
			 // as an attachment.
			 if (!isContentTypeSupportedMediatype)
			 {
				 isContentDispositionWithAttachmentPresent = HttpUtilities.isContentDispositionWithAttachmentPresent(originHeaders);
			 }
			 // Each header value is validated and only valid headers are set in response
			 // Headers with invalid value(such as it contains New Line character) are ignored
			 for (Header header : originHeaders)
			 {
				 String headerName = header.getName();
				 String headerValue = header.getValue();
				 // Values containing CR or LF are dropped, so an origin header cannot split the
				 // proxied response.
				 if (isValidHeader(headerValue))
				 {
					 context.getResponse().setHeader(headerName, headerValue);
				 }
			 }

			 // Forces a download for unsupported media types, so the browser does not render them
			 // inline.
			 if (!isContentTypeSupportedMediatype && !isContentDispositionWithAttachmentPresent)
			 {
				 context.getResponse().setHeader("Content-Disposition", "attachment");
			 }


			 try{
				 // status must be set before writing to stream
				 context.getResponse().setStatus(statusLine.getStatusCode());
				 response.getEntity().writeTo(context.getResponse().getOutputStream());
			 }
			 finally{
				 // Closing here, inside the outer try, makes sure the response is released before
				 // the request is reset and the client is closed in the finally block below.
				 response.close();
			 }
         }
         finally
         {
		     // we release here to permit connection pooling
             try {
            	 flowConnectorInfo = null;
				 get.reset();
				 client.close();
			 }
             catch(Exception eRelease)
             {
                 logger.info("Get Content ERROR, exception caught resetting HttpGet: {}",eRelease.getMessage());
             }
         }
			 long t2 = now();
         // Metrics are recorded only for a 200 response to a request whose URI holds
         // "<double-encoded name>/Content". The proxy path form counts, while other request forms
         // are excluded even when they succeed.
         if (is200Status(statusLine) && requestURI.contains(StringUtilities.doubleEncode(getName()) + "/Content"))
         {
             // only collect metrics if we are not in redirect mode and the origin response was success(200 is Ok).
			 registerAndUpdateMetrics(t0,t1, t2, originHeaders);
         }
			 if (isUnexpectedHttpStatus(statusLine))
			 {
				 logger.warn(format(statusLine, targetUrl));
			 }
			 else if (logger.isDebugEnabled())
			 {
				 logger.debug(format(statusLine, targetUrl));
			 }

			 if (logger.isTraceEnabled())
			 {
				 for (Header header : originHeaders)
				 {
					 logger.trace(String.format("proxy [%s] HTTP header: %s : %s", getName(), header.getName(), header.getValue()));
				 }
			 }
        } catch (ContentTypeException e) {
        	throw e;
		} catch (Exception e) {
        	logger.error("Could not stream MediaEntity [{}]: {}", getName(), e.getMessage(),e);
        	LogUtilities.logExceptionDetails(this.getClass(), e);
			throw new InvalidRequestException("Could not provide media", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
		}
    }


	// With SSO, the bearer token comes from the flow credentials when a connector is in use, and
	// from the platform SSO context otherwise.
	private HttpGet prepareHttpGet(String targetUrl, FlowConnectorInfo flowConnectorInfo) throws SSOException {

    	HttpGet get = new HttpGet(targetUrl);
		if (isUseSSO(flowConnectorInfo))
		{
			get.addHeader("Authorization",
				"Bearer " + getSSOAccessToken(flowConnectorInfo != null ? flowConnectorInfo.getFlowCredentials() : null));
		}
    	return get;
	}

	// Builds a client for one request. Basic credentials come from the flow credentials'
	// "userName" and "password" when a connector supplied them, and from the table otherwise. The
	// SSL error flag comes from the flow table when flow information is given, while the timeout
	// is always read from the connection table as a Double. For session-user flow connectors, the
	// SSL context is built from the credentials' store keys; in every other case it is the one
	// from the SSL table.
	private CloseableHttpClient createHttpClient(FlowConnectorInfo flowConnectorInfo ) throws Exception {
        ConfigurationTable info = getConfigurationData().getConfigurationTable(CONFIG_TABLE_CONTENT_SOURCE_CONNECTION_INFO);
		String username = null;
		byte[] password = null;
		JSONObject authHeaders = null;


		if (flowConnectorInfo != null) {
			authHeaders = flowConnectorInfo.getFlowCredentials();
		}

		if (isUseBasicAuth(flowConnectorInfo)) {
			if (isUseFlowConnector() && authHeaders != null) {
				username = authHeaders.optString("userName");
				password = StringUtilities.stringToByteArray(authHeaders.optString("password"));
			} else {
				username = info.getRowValue("userId").getStringValue();
				password = StringUtilities.stringToByteArray(info.getRowValue("password").getStringValue() );
			}
		}
        // The initial value is overwritten on both branches below.
        Boolean ignoreSSLErrors = true;
        if(flowConnectorInfo != null) {
        	ConfigurationTable flowConfig = getConfigurationData().getConfigurationTable(FLOW_CONNECTOR_CONFIGURATION);
        	ignoreSSLErrors = (Boolean) flowConfig.getRowValue(IGNORE_SSL_ERRORS).getValue();
        }
        else {
        	ignoreSSLErrors = (Boolean) info.getRowValue(IGNORE_SSL_ERRORS).getValue();
        }
        Double timeout = (Double) info.getRowValue(TIMEOUT).getValue();

		SSLContext sslContext = null;
		//Create SSLContext using keyStorePath, trustStorePath, and other properties using Flow connector authHeader parameters
		if (isUseSessionUserAuth(flowConnectorInfo) && isUseFlowConnector() && authHeaders != null) {
			JSONObject obj = flowConnectorInfo.getFlowCredentials();
			// org.json get throws JSONException when a key is missing, so session-user flow
			// credentials must carry all four store keys.
			String keyStorePath = (String) obj.get("keyStorePath");
			String keyStorePassword = (String) obj.get("keyStorePassword");
			String trustStorePath = (String) obj.get("trustStorePath");
			String trustStorePassword = (String) obj.get("trustStorePassword");
			// the flow connector SSLContext is created once and reused
			SSLContext context = flowSSLContext == null
					? flowSSLContext = HttpUtilities
					.createSslContext(keyStorePath, keyStorePassword, trustStorePath,
							trustStorePassword, ignoreSSLErrors)
					: flowSSLContext;
			if (context != null) {
				sslContext = context;
			}
		}
        //Use SSL context from SSL  configurations table
		if (sslContext == null) {
			initializeSslContext();
			sslContext = _sslContext;
		}
        
        return HttpUtilities.createHttpClient(username, password, ignoreSSLErrors, timeout, null, null, null, null, null, null, null,sslContext);
	}

	// Maps a flow connector's auth_type by substring, and the order of the checks matters.
	// "2way-ssl-basic" maps to SessionUser because that check comes first, "basic" maps to basic,
	// "oauth2" maps to SSO, and anything else, including an empty string, maps to none.
	private String getMediaAuthType(String flowAuthType) {
		if(flowAuthType.contains("2way-ssl")) {
			return AUTHENTICATION_TYPE_SESSION_USER;
		}
		if(flowAuthType.contains("basic")) {
			return AUTHENTICATION_TYPE_BASIC;
		}
		if(flowAuthType.contains("oauth")) {
			return AUTHENTICATION_TYPE_SSO;
		}

		return AUTHENTICATION_TYPE_NONE;
	}

	// Prefers "url" and falls back to "resource_uri". If both are missing, the result is an empty
	// string, and proxyUrl and targetUrl later reject it as blank.
	private String getConnectionURL(JSONObject flowCredentails) {
		String connectionURL = flowCredentails.optString("url");
		if(StringUtilities.isNullOrEmpty(connectionURL)) {
			connectionURL = flowCredentails.optString("resource_uri");
		}
		return  connectionURL;
	}

	// For session-user authentication, the user parameter is added by the server and must not come
	// from the caller. Any incoming query that contains the parameter name as a substring is
	// refused with 400, so with the name "user" the query "username=x" is also refused. The
	// resulting query is then mapped onto the base URL by targetUrl.
	private String prepareTargetUrl(String requestURI, String queryString, FlowConnectorInfo flowConnectorInfo)
			throws Exception, InvalidConfigurationRequestException {
		if (isUseSessionUserAuth(flowConnectorInfo)) {
			String sessionUserParam = getSessionUserQueryParameterName(
					flowConnectorInfo != null ? flowConnectorInfo.getFlowCredentials() : null);
			if (queryString != null && queryString.contains(sessionUserParam)) {
				String msg = "Invalid Request, contains secured information. Contact Administrator.";
				logger.error(msg);
				throw new InvalidConfigurationRequestException(msg, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
			} else {
				queryString = includeSessionUserQueryParameter(queryString, sessionUserParam);
			}
		}

		String targetUrl =
				targetUrl(requestURI, queryString, getName(), getBaseUrl(flowConnectorInfo));

		return targetUrl;
	}

	private String removeQueryParameter(String url, String  parameterName) throws URISyntaxException {

		logger.debug(parameterName);
		if(StringUtilities.isNotBlank(url) && StringUtilities.isNotBlank(parameterName)) {
			URIBuilder uriBuilder = new URIBuilder(url);
			List<NameValuePair> queryParameters = uriBuilder.getQueryParams();
			if(CollectionUtilities.isNonEmpty(queryParameters)) {
				Iterator<NameValuePair> queryParameterItr = queryParameters.iterator();
				while(queryParameterItr.hasNext()) {
					NameValuePair queryParameter = queryParameterItr.next();
					if(queryParameter.getName().equals(parameterName)) {
						queryParameterItr.remove();
					}
				}
				uriBuilder.setParameters(queryParameters);
			}
			url = uriBuilder.build().toString();
		}
		logger.debug("URL after removing parameter : {}", url);
		return url;
	}

	
	// Builds a message such as "HTTP operation failed calling [url] with status [404 - Not
	// Found]", or with empty brackets when statusLine is null. The exception is returned, not
	// thrown, so the caller decides where to throw it.
	private Exception convertToRuntimeException(StatusLine statusLine, String url)
    {
        StringBuilder errorMessage = new StringBuilder().append("HTTP operation failed calling [")
                                                        .append(url)
                                                        .append("] with status [");
        if(statusLine != null)
        {
            errorMessage.append(statusLine.getStatusCode())
                        .append(" - ")
                        .append(statusLine.getReasonPhrase());
        }
        errorMessage.append("]");
        logger.error(errorMessage.toString());
        return new RuntimeException(errorMessage.toString());
    }
	
	// True only for status codes 300 to 399; a null status line gives false.
	private static boolean isRedirectedHttpStatus(StatusLine statusLine)
	{
		boolean isRedirectedStatusCode = false;
		if(statusLine != null)
		{
			int status = statusLine.getStatusCode();
			isRedirectedStatusCode = status >= 300 && status < 400;
		}
		return isRedirectedStatusCode;
	}
	
	// True only for status codes 400 to 599; a null status line gives false.
	private static boolean isUnexpectedHttpStatus(StatusLine statusLine)
	{
		boolean isUnexpectedStatusCode = false;
		if(statusLine != null)
		{
			int status = statusLine.getStatusCode();
			isUnexpectedStatusCode = status >= 400 && status < 600;
		}
		return isUnexpectedStatusCode;
	}
	
	private static boolean is200Status(StatusLine statusLine)
	{
	    return statusLine == null ? false : statusLine.getStatusCode() == 200;
	}
	
	// Returns an empty string for a null status line, so the log calls never fail on it.
	private String format(StatusLine statusLine, String url)
    {
        return statusLine == null ? "" : String.format("proxy [%s]: %s %s", getName(), statusLine.toString(), url);
    }
	
	// System.nanoTime is monotonic and only differences between two readings are meaningful; the
	// metrics use only such differences.
	private static final long now()
	{
	    return System.nanoTime();
	}
	
	// Records counters and histograms per entity and per content type. The header scan keeps the
	// last Content-Type and Content-Length it finds. Without a content type nothing is recorded.
	// Content-Length must fit an int; a parse failure is logged at debug level after the count and
	// last use metrics have already been updated, so the size and timing histograms are skipped
	// for that response.
	private void registerAndUpdateMetrics(long time, long timeToFirstByte, long timeToService, Header[] originHeaders)
    {
        String contentType = null;
        String contentSize = null;
        try
        {
            for (Header header : originHeaders)
            {
                String name = header.getName();
                if ("Content-Type".equalsIgnoreCase(name))
                     contentType = header.getValue();

                else if ("Content-Length".equalsIgnoreCase(name))
                     contentSize = header.getValue();
            }

            if (!StringUtilities.isNullOrEmpty(contentType))
            {
                MetricsStateManager.addOrGetCounter(new MetricInfoWithSubCategories("Platform.Usage.MediaEntity", getName(), new String[]{contentType}, MetricInfo.MetricLevel.SERVER, "count", "count")).inc();
                MetricsStateManager.addOrGetHistogram(new MetricInfoWithSubCategories("Platform.Usage.MediaEntity", getName(), new String[]{contentType}, MetricInfo.MetricLevel.SERVER, "lastUse", "lastUse")).update(System.currentTimeMillis());
                if (contentSize != null)
                    MetricsStateManager.addOrGetHistogram(new MetricInfoWithSubCategories("Platform.Usage.MediaEntity", getName(), new String[]{contentType}, MetricInfo.MetricLevel.SERVER, "size", "size")).update(Integer.parseInt(contentSize));
                MetricsStateManager.addOrGetHistogram(new MetricInfoWithSubCategories("Platform.Usage.MediaEntity", getName(), new String[]{contentType}, MetricInfo.MetricLevel.SERVER, "originServerResponseTime", "originServerResponseTime")).update(elapsedms(time, timeToFirstByte));
                MetricsStateManager.addOrGetHistogram(new MetricInfoWithSubCategories("Platform.Usage.MediaEntity", getName(), new String[]{contentType}, MetricInfo.MetricLevel.SERVER, "proxyTime", "proxyTime")).update(elapsedms(timeToFirstByte,  timeToService));
            }
            else logger.debug("Could not register metrics because ContentType was null or empty");
        }
        catch (Exception e)
        {
            logger.debug("Failed to register metrics", e);
        }
    }
	
	// Converts a nanosecond interval to whole milliseconds by truncation; 2,500,000 ns gives 2.
	// The assert only runs when assertions are enabled.
	private static int elapsedms(long ns0, long ns1)
	{
	    assert ns0 <= ns1;
	    return (int)((ns1 - ns0) / 1E6);
	}
	
	public static String proxyUrl(String targetUrl,
			String baseUrl,
			String entityName,
			boolean isAbsoluteTargetUrl,
			boolean clientFollowsRedirect)
	{
		if (entityName == null)
			throw new IllegalArgumentException("entity name is null");

		if (baseUrl == null || baseUrl.trim().length() == 0)
			throw new IllegalStateException("Media Entity URL not configured");

		if (isAbsoluteTargetUrl)
		{
			if (targetUrl == null || targetUrl.trim().length() == 0)
				throw new IllegalArgumentException("target URL not provided");

			validateStartsWith(baseUrl, targetUrl);
		}

		String trailingUrl;
		if (isAbsoluteTargetUrl)
			trailingUrl = targetUrl.substring(baseUrl.length());
		else
			trailingUrl = targetUrl;

		String urlRelativeToTwxHost = "/Brilabex/MediaEntities/%s/Content/%s";
		if(clientFollowsRedirect)
		{
			// The redirect flag joins with "&" when the trailing part already has a query, so the
			// example above ends in "?w=2&" followed by the parameter.
			String appendChar = trailingUrl.indexOf("?") != -1 ? "&" : "?"; 
			urlRelativeToTwxHost = urlRelativeToTwxHost + appendChar +CLIENT_FOLLOW_REDIRECT +"=true";
		}
		return String.format(urlRelativeToTwxHost, StringUtilities.doubleEncode(entityName), trailingUrl);
	}

	// A plain string prefix test with no normalization, so a target that differs only in case or
	// encoding is refused.
	private static void validateStartsWith(String baseUrl, String targetUrl)
	{
		if (!targetUrl.startsWith(baseUrl))
			throw new IllegalArgumentException("base does not include target");
	}

	static String targetUrl(final String requestUri, final String queryString, final String entityName, final String baseUrl)
	{
		ArgumentValidator.checkNotBlank(requestUri, "requestUri can not be null or empty");
		ArgumentValidator.checkNotBlank(baseUrl, "baseUrl can not be null or empty");
		ArgumentValidator.checkNotBlank(entityName, "entityName can not be null or empty");

		String result = baseUrl.concat(requestUri.replaceFirst("/Brilabex/MediaEntities/" + StringUtilities.doubleEncode(entityName) + "(?:/Content/)?", ""));
		if(queryString != null && !queryString.isEmpty())
		{
			result = result.concat ("?" + queryString);
		}
		
		return requireWithinBase(result, baseUrl);
	}

	private static String requireWithinBase(String targetUrl, String baseUrl)
	{
		URI base = URI.create(baseUrl).normalize();
		URI target = URI.create(targetUrl).normalize();
		String basePath = base.getRawPath() != null ? base.getRawPath() : "";
		String targetPath = target.getRawPath() != null ? target.getRawPath() : "";
		if (!String.valueOf(base.getScheme()).equalsIgnoreCase(String.valueOf(target.getScheme()))
				|| !String.valueOf(base.getRawAuthority()).equalsIgnoreCase(String.valueOf(target.getRawAuthority()))
				|| !targetPath.startsWith(basePath)
				|| targetPath.equals("/..") || targetPath.startsWith("/../"))
		{
			throw new IllegalArgumentException("base does not include target");
		}
		return target.toString();
	}
    
    @BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(
			name="GetImage",
			description="Get the content as an image",
			category="Images"
			)
	@BrilabexServiceResult(
			name="result",
			description="Image content",
			baseType="IMAGE"
			)
	public byte[] GetImage() throws Exception {
    	// Returns the stored bytes even for a dynamic entity.
    	return getContent();
	}
    
    @BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(
			name="GetMimeType",
			description="Get the mime type",
			category="Images"
			)
	@BrilabexServiceResult(
			name="result",
			description="Image mime type",
			baseType="STRING"
			)
	public String GetMimeType() throws Exception {
    	// The MIME type is taken from the stored bytes through ImagePrimitive.
    	return getImage().getMimeType();
	}

	@Override
	@BrilabexExtensionApiMethod(since = {6, 6})
	public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.MediaEntity;
	}
	
	@BrilabexExtensionApiMethod(since = {7, 4}, deprecatedSince = {8,5})
    @Deprecated()
	public String GetProxyUrl(String targetUrl, Boolean isAbsoluteTargetUrl) throws Exception {
		// Keeps the older two-argument service behaviour: the client never follows redirects
		// itself.
		return GetProxyUrl(targetUrl, isAbsoluteTargetUrl, false);
	}

	@BrilabexServiceDefinition(
            name="GetProxyUrl",
            description="Get a URL to proxy content relative to the configured origin server",
            category="Images"
            )
    @BrilabexServiceResult(
            name="result",
            description="proxy URL to remote content",
            baseType="STRING"
            )
	@BrilabexExtensionApiMethod(since = {8,5})
	public String GetProxyUrl(

            @BrilabexServiceParameter(name = "targetUrl",
                    baseType = "STRING",
                    description = "Actual URL of content to stream.  " +
                            "Must be under the configured origin server") String targetUrl,
            
            @BrilabexServiceParameter(name = "isAbsoluteTargetUrl",
            baseType = "BOOLEAN", aspects = { "defaultValue:false" },
            description = "Is the provided target URL an absolute URL or relative.") Boolean isAbsoluteTargetUrl,

			@BrilabexServiceParameter(name = "clientFollowsRedirect",
					baseType = "BOOLEAN", aspects = { "defaultValue:false" },
					description = "If the response of the proxied URL is of redirect type, then whether the client should call the redirected url or media entity.Set this flag value to true if client should follow the redirect rather than Media Entity") Boolean clientFollowsRedirect
			
						
            ) throws Exception {

        // Static entities get the entity path without "/Content", and the target URL is ignored.
        // Dynamic entities use the flow connector's URL or the configured base URL, and proxyUrl
        // may throw IllegalArgumentException or IllegalStateException when the target or base URL
        // is unusable.
        logger.trace("GetProxyUrl()");
        String name = getName();

        String result = null;
        if (!isDynamicContent())
        {
        	//return static MediaEntity URL
        	result = "/Brilabex/MediaEntities/" + StringUtilities.doubleEncode(name);
        	logger.debug("Static Content Proxy Url: {}", result);
			return result;
		}
        FlowConnectorInfo flowConnectorInfo = null;

		if (isUseFlowConnector()) {
			flowConnectorInfo = getFlowCredentials();
		}

		String baseUrl = getBaseUrl(flowConnectorInfo);

		result = proxyUrl(targetUrl, baseUrl, name, isAbsoluteTargetUrl, clientFollowsRedirect);
		logger.debug("Dynamic Content Proxy Url: {}", result);
		return result;
    }



    @BrilabexServiceDefinition(name="StreamFromFileRepository", description="Stream a file",
            category="Files")
    @BrilabexServiceResult(name="result", description="Stream the specified file from FileRepositoryThing ", baseType="JSON")
    public JSONObject StreamFromFileRepository(
            @BrilabexServiceParameter(name = "relativeURL", baseType = "STRING", description = "Relative URL of backend server to stream content to") String relativeURL,
            @BrilabexServiceParameter(name = "fileRepositoryThing", baseType = "THINGNAME", description = "FileRepositoryThing which manages the file to be streamed") String fileRepositoryThing,
            @BrilabexServiceParameter(name = "filePath", baseType = "STRING", description = "Path on repository to file") String filePath,
            @BrilabexServiceParameter(name = "headers", baseType = "JSON", description = "Custom headers needed to stream to backend server ") JSONObject headers
    ) throws Exception {

        // The JSON key "method" chooses PUT, ignoring case, and every other value gives POST.
        // setupHttpOperation sends every key of headers as an HTTP header, so this key is sent to
        // the origin too.
        boolean isPut = headers != null && "PUT".equalsIgnoreCase(headers.optString("method"));
        String httpMethod = isPut ? "PUT" : "POST";
       return processHttpOperation( relativeURL,  fileRepositoryThing,  filePath,  headers,  httpMethod, true);

    }

    @BrilabexServiceDefinition(name="StreamToFileRepository", description="Stream a file",
            category="Files")
    @BrilabexServiceResult(name="result", description="Stream files from the specified backend system to the specified file in FileRepositoryThing ", baseType="JSON")
    public JSONObject StreamToFileRepository(
            @BrilabexServiceParameter(name = "relativeURL", baseType = "STRING", description = "Relative URL of backend server to stream content from") String relativeURL,
            @BrilabexServiceParameter(name = "fileRepositoryThing", baseType = "THINGNAME", description = "FileRepositoryThing which manages the file that's streamed into it") String fileRepositoryThing,
            @BrilabexServiceParameter(name = "filePath", baseType = "STRING", description = "Path on repository to file") String filePath,
            @BrilabexServiceParameter(name = "headers", baseType = "JSON", description = "Custom headers needed to stream from backend server ") JSONObject headers
    ) throws Exception {
        // Downloads from the origin into the repository; a 2xx response is written to filePath
        // instead of being parsed as JSON.
        String httpMethod = "GET";
        return processHttpOperation(relativeURL,  fileRepositoryThing,  filePath,  headers,  httpMethod, false);
    }

	// Validates the inputs, resolves credentials, builds the target URL under the base URL,
	// attaches the file and headers, and runs the request. Each blank argument, a path with no
	// file name such as "docs/", and an unknown repository give 400. A query is split at the first
	// "?", so "files/a.pdf?v=1" becomes path "files/a.pdf" and query "v=1", to which the session
	// user parameter may be added. The response is closed by try-with-resources, and the client is
	// closed in finally.
	private JSONObject processHttpOperation(String relativeURL, String fileRepositoryThing, String filePath, JSONObject headers, String httpMethod, boolean readResponseContentAsJSON)
			throws InvalidRequestException, Exception, IOException {
		if (StringUtilities.isNullOrEmpty(relativeURL)) {
			throw new InvalidRequestException("Relative URL parameter cannot be blank",
					RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		if (StringUtilities.isNullOrEmpty(fileRepositoryThing)) {
			throw new InvalidRequestException("Invalid fileRepositoryThing",
					RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		if (StringUtilities.isNullOrEmpty(filePath)) {
			throw new InvalidRequestException("Invalid filePath",
					RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		String fileName = FilenameUtils.getName(filePath);
		if (StringUtilities.isNullOrEmpty(fileName)) {
			throw new InvalidRequestException("Filename could not be found in path: [" + filePath + "]",
					RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		FileRepositoryThing repoThing = (FileRepositoryThing) ThingUtilities.findThing(fileRepositoryThing);

		if (repoThing == null) {
			throw new InvalidRequestException("File Repository [" + fileRepositoryThing + "] does not exist",
					RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		FlowConnectorInfo flowConnectorInfo = null;
		if (isUseFlowConnector()) {
			flowConnectorInfo = getFlowCredentials();
		}

		CloseableHttpClient client = createHttpClient(flowConnectorInfo);
		String baseUrl = getBaseUrl(flowConnectorInfo);
		String queryString = null;
		if (relativeURL.indexOf('?') > -1) {
			queryString = relativeURL.substring(relativeURL.indexOf('?') + 1, relativeURL.length());
		}

		String updatedQueryString = getSessionUserQueryParam(queryString, flowConnectorInfo);
		String relativeURLWithoutQueryString =
				queryString != null ? relativeURL.substring(0, relativeURL.indexOf('?')) : relativeURL;
		// The repository thing name is passed as the entity name; it only affects prefix
		// stripping, which normally matches nothing for these relative URLs.
		String targetUrl = targetUrl(relativeURLWithoutQueryString, updatedQueryString, fileRepositoryThing, baseUrl);
		HttpRequestBase httpOperation = getHttpOperation(httpMethod, targetUrl);

		setupHttpOperation(httpOperation, filePath, fileName, repoThing, headers, flowConnectorInfo);
		JSONObject result = JSONUtilities.createJSON();

		try (CloseableHttpResponse response = client.execute(httpOperation)) {
			result = postProcessHttpOperationResponse(response, repoThing, filePath, readResponseContentAsJSON);
		} finally {
			try {
				// we release here to permit connection pooling
				httpOperation.reset();
			} catch (Exception eRelease) {
				logger.info(httpOperation.getMethod() + " ERROR, exception caught resetting " + httpOperation.getMethod()
						+ ": {}", eRelease.getMessage());
			}
			client.close();
		}
		return result;
	}

	// Only "POST", "PUT" and "GET" are accepted, matched case-sensitively against HttpClient's
	// method names; anything else gives 400.
	private HttpRequestBase getHttpOperation(String httpMethod, String targetUrl) throws InvalidRequestException {

		HttpRequestBase httpOperation = null;
		switch (httpMethod) {
			case HttpPost.METHOD_NAME:
				httpOperation = new HttpPost(targetUrl);
				break;
			case HttpPut.METHOD_NAME:
				httpOperation = new HttpPut(targetUrl);
				break;
			case HttpGet.METHOD_NAME:
				httpOperation = new HttpGet(targetUrl);
				break;
			default:
				throw new InvalidRequestException("Unsupported HTTP operation",
				RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		return httpOperation;
	}

	// A 2xx response in download mode is copied into the repository file in 1024-byte chunks, and
	// the result is that file's first listing row as JSON, or an empty row when the listing has
	// none. Every other case, meaning an upload or a non-2xx download, parses the body as JSON
	// under "result". "status" is always added.
	private JSONObject postProcessHttpOperationResponse(CloseableHttpResponse response, FileRepositoryThing fileRepo, String path,
			boolean readContentAsJSON)
			throws Exception {
		int statusCode = response.getStatusLine().getStatusCode();
		JSONObject result = JSONUtilities.createJSON();
		if (statusCode >= 200 && statusCode < 300 && !readContentAsJSON) {
			try (FileOutputStream outStream = fileRepo
					.openFileForWrite(path, FileRepositoryThing.FileMode.WRITE)) {

				byte[] streamBytes = new byte[STREAM_CHUNK_SIZE];
				int bytesRead;
				while ((bytesRead = response.getEntity().getContent().read(streamBytes, 0, STREAM_CHUNK_SIZE)) > 0) {
					outStream.write(streamBytes, 0, bytesRead);
				}
			} catch (Exception ex) {
				throw new Exception("Could not stream content to file" + ex.getMessage() );
			}


			InfoTable fileInfoTable = fileRepo.GetFileListingWithLinks(FilenameUtils.getPath(path), FilenameUtils.getName(path));
			ValueCollection fileInfoRow = fileInfoTable != null && fileInfoTable.getRowCount() > 0 ? fileInfoTable.getFirstRow() : new ValueCollection();
			result = fileInfoRow.toJSON(new SerializationOptions());
		} else {

			final String stringResult = StringUtilities.readFromStream(response.getEntity().getContent(), true);
			JSONObject content = JSONUtilities.readJSON(stringResult);
			result.put("result", content);
		}
		result.put("status", statusCode);
		return result;
	}


	// POST and PUT require the repository file to exist, and send it as a multipart part named
	// "file" with the file's name. Authorization is a bearer token for SSO, otherwise a Basic
	// header for basic authentication. Custom headers are added afterwards with addHeader, so a
	// custom Authorization is added alongside the generated one rather than replacing it. Header
	// values are sent as their toString form.
	private void setupHttpOperation(HttpRequestBase httpOperation, String filePath, String fileName, FileRepositoryThing repoThing, JSONObject headers, FlowConnectorInfo flowConnectorInfo)
			throws Exception {


		if (httpOperation instanceof HttpPost || httpOperation instanceof HttpPut) {
			HttpEntityEnclosingRequestBase httpEntityOperation = (HttpEntityEnclosingRequestBase) httpOperation;
			HttpEntity entity = null;

			if (repoThing.fileExists(filePath)) {
				try {
					FileInputStream inputStream = repoThing.openFileForRead(filePath);
					MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
					entityBuilder.addBinaryBody("file", inputStream, ContentType.MULTIPART_FORM_DATA, fileName);
					entity = entityBuilder.build();
				} catch (Exception e) {
					throw new InvalidRequestException("File [" + fileName + "] in repository [" + repoThing.getName()
							+ "] could not be opened for reading", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
				}
			} else {
				throw new InvalidRequestException(
						"File [" + fileName + "] does not exist in repository [" + repoThing.getName() + "]",
						RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
			}

			httpEntityOperation.setEntity(entity);

		}
		if (isUseSSO(flowConnectorInfo)) {
			httpOperation.addHeader("Authorization",
					"Bearer " + getSSOAccessToken(flowConnectorInfo != null ? flowConnectorInfo.getFlowCredentials() : null));
		} else if (isUseBasicAuth(flowConnectorInfo)) {
			String authHeader = getBasicAuthHeader(flowConnectorInfo != null ? flowConnectorInfo.getFlowCredentials() : null);
			httpOperation.addHeader("Authorization", authHeader);
		}
		if (headers != null) {
			Iterator<String> headersIterator = headers.keys();
			while (headersIterator.hasNext()) {
				String headerName = headersIterator.next();
				String headerValue = headers.get(headerName).toString();
				httpOperation.addHeader(headerName, headerValue);
			}
		}
	}

	// Encodes "user:password" as Base64 after "Basic ". For example, "ann" and "pw" give "Basic
	// YW5uOnB3". getBytes uses the platform default charset, so non-ASCII credentials depend on
	// that charset.
	private String getBasicAuthHeader(JSONObject flowCredentials) {
		String username = "";
		String password = "";
		if(isUseFlowConnector() && flowCredentials != null) {
			 username = flowCredentials.optString("userName");
			 password = flowCredentials.optString("password");
		}
		else {
			ConfigurationTableCollection configuration = getConfigurationData();
			ConfigurationTable info = configuration.getConfigurationTable(CONFIG_TABLE_CONTENT_SOURCE_CONNECTION_INFO);
			 username = info.getRowValue(USER_ID).getStringValue();
			 password = info.getRowValue(PASSWORD).getStringValue();
		}
		String auth = username + ":" + password;
		byte[] encodedAuth = Base64.encodeBase64(auth.getBytes());
		return "Basic " + new String(encodedAuth);
	}

	// Applies the same session user rule as prepareTargetUrl to the file repository services: a
	// caller-supplied parameter is refused, and otherwise the current user name is added.
	private String getSessionUserQueryParam(String queryString, FlowConnectorInfo flowConnectorInfo) throws Exception {
		if (isUseSessionUserAuth(flowConnectorInfo)) {
			String sessionUserParam = getSessionUserQueryParameterName(flowConnectorInfo != null ? flowConnectorInfo.getFlowCredentials() : null);
			if (queryString != null && queryString.contains(sessionUserParam)) {
				String msg = "Invalid Request, contains secured information. Contact Administrator.";
				logger.error(msg);
				throw new InvalidConfigurationRequestException(msg, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
			} else {
				queryString = includeSessionUserQueryParameter(queryString, sessionUserParam);
			}
		}
		return queryString;
	}

	// A flow connector always makes the entity dynamic. Otherwise the entity is dynamic only when
	// the connection table exists and its dynamic column holds true.
	private boolean isDynamicContent() throws Exception {
		if(isUseFlowConnector()) {
			return true;
		}

		ConfigurationTable info = getConfigurationData().getConfigurationTable(CONFIG_TABLE_CONTENT_SOURCE_CONNECTION_INFO);
		boolean dynamicContent = info != null && info.getRowValue(DYNAMIC_CONTENT) != null
				&& (Boolean) info.getRowValue(DYNAMIC_CONTENT).getValue();
		return dynamicContent;
	}

	// Returns null when the table or the column is missing; the stored value must be a String.
	private String getStringConfigurationProperty(String configTable, String propertyName) {
		ConfigurationTable info = getConfigurationData()
				.getConfigurationTable(configTable);
		return info != null && info.getRowValue(propertyName) != null ?
				(String) info.getRowValue(propertyName).getValue()
				: null;
	}

	private String getTestURL() {
		return getStringConfigurationProperty(CONFIG_TABLE_CONTENT_SOURCE_CONNECTION_INFO, TEST_URL);
	}
	// The auth type mapped from the flow credentials takes precedence over the table value.
	private String getAuthType(FlowConnectorInfo flowConnectorInfo) {
		if(flowConnectorInfo != null){
			return flowConnectorInfo.getAuthType();
		}
		return getStringConfigurationProperty(CONFIG_TABLE_CONTENT_SOURCE_CONNECTION_INFO, AUTHENTICATION_TYPE);
	}

	// A missing value counts as none, so an entity without an authentication column skips the
	// connection test in validateDynamicContent.
	private boolean isUseNone(FlowConnectorInfo flowConnectorInfo) throws Exception {
		String authType = getAuthType(flowConnectorInfo);
		return authType == null || AUTHENTICATION_TYPE_NONE.equals(authType);
	}

	private boolean isUseBasicAuth(FlowConnectorInfo flowConnectorInfo) throws Exception {
		String authType = getAuthType(flowConnectorInfo);
		return authType != null && AUTHENTICATION_TYPE_BASIC
				.equals(authType);
	}

	private boolean isUseSessionUserAuth(FlowConnectorInfo flowConnectorInfo) throws Exception {
		String authType = getAuthType(flowConnectorInfo);
		return authType != null && AUTHENTICATION_TYPE_SESSION_USER
				.equals(authType);
	}

	boolean isUseSSO(FlowConnectorInfo flowConnectorInfo) {
		String authType = getAuthType(flowConnectorInfo);
		return authType != null && AUTHENTICATION_TYPE_SSO
				.equals(authType);
	}

	// Rebuilds an entity from XML. The Base64 text of "content" is stored as imported content, and
	// a missing or empty element gives an empty array. Every failure, including a Base64 decoding
	// error, is returned as an exceptionally completed future rather than thrown.
	public static CompletableFuture<MediaEntity> fromXML(Element element, SerializationOptions options)
	{
		try
		{
			MediaEntity entity = new MediaEntity();
			entity.readRootEntityFromXML(element, options);

			String rawContent = XMLUtilities.getChildElementValueByTagNameWithNull(element, "content");
			byte[] content = new byte[0];

			if(StringUtilities.isNonEmpty(rawContent))
			{
				try
				{
					content = new Base64Decoder(rawContent).processBytes();
				}
				catch (Exception ex)
				{
					throw new Exception("Unable to decode media entity content: " + ex.getMessage());
				}
			}
			entity.setImportedContent(content);
			return CompletableFuture.completedFuture(entity);
		}
		catch (Exception e)
		{
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	private String getFlowConnectorName() {
		return getStringConfigurationProperty(FLOW_CONNECTOR_CONFIGURATION, FLOW_CONNECTION_NAME);
	}
	// Requires both enabled orchestration and a non-blank connector name. Any exception while
	// reading settings counts as no connector.
	boolean isUseFlowConnector() {
		try {
			return PlatformSettings.getInstance().getOrchestrationSettings().isEnabled()
					&& StringUtilities.isNotBlank(getFlowConnectorName());
		}
		catch (Exception e) {
			return false;
		}
	}

	@Deprecated()
	@BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {8,4})
	public static MediaEntity fromJSON(JSONObject jsonObject) throws Exception
	{
		// Blocks for up to 30 units of SerializationUtilities.DEFAULT_UNIT. A failed future
		// surfaces as an ExecutionException, and an expired wait as a TimeoutException.
		return fromJSON(jsonObject, new SerializationOptions()).get(30, SerializationUtilities.DEFAULT_UNIT);
	}

	public static CompletableFuture<MediaEntity> fromJSON(JSONObject jsonObject, SerializationOptions options)
	{
		try
		{

			MediaEntity entity = new MediaEntity();
			entity.readRootEntityFromJSON(jsonObject, options);

			// optString gives an empty string for a missing key, so a JSON object without content
			// yields an empty array.
			String rawContent = jsonObject.optString("content");
			byte[] content = new byte[0];

			if(StringUtilities.isNonEmpty(rawContent))
			{
				try
				{
					content = new Base64Decoder(rawContent).processBytes();
				}
				catch (Exception ex)
				{
					throw new Exception("Unable to decode media entity content: " + ex.getMessage());
				}
			}
			entity.setImportedContent(content);
			return CompletableFuture.completedFuture(entity);
		}
		catch (Exception e)
		{
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	@Override
	public final CompletableFuture<JSONObject> toJSON(SerializationOptions options)
	{
		ArgumentValidator.validateNotNull(options,  "Argument [options] can not be null.");
		try
		{
			JSONObject jsonObject = JSONUtilities.createJSON();


			writeRootEntityToJSON(jsonObject, options);

			// Serializes the stored bytes from the model provider as Base64. Configuration changes
			// are included only for exports.
			String content = new Base64Encoder(getContent()).processString();
			jsonObject.put("content", content);

			if(options.isExport())
				writeConfigurationChangesToJSON(jsonObject);

			return CompletableFuture.completedFuture(jsonObject);
		}
		catch (Exception e)
		{
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	@Override
	public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options)
	{
		ArgumentValidator.validateNotNull(doc,  "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name,  "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options,  "Argument [options] can not be null.");
		try
		{
			Element element = doc.createElement(name);

			writeRootEntityToXML(element, options);

			Element eContent = doc.createElement("content");
			// The Base64 text is wrapped in a CDATA section, and fromXML reads it back from the
			// same "content" element.
			CDATASection content = doc.createCDATASection(new Base64Encoder(getContent()).processString());
			eContent.appendChild(content);

			element.appendChild(eContent);

			if(options.isExport())
				writeConfigurationChangesToXML(element);

			return CompletableFuture.completedFuture(element);
		}
		catch (Exception e)
		{
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other)
	{
		// Compares this entity's stored bytes with the other entity's imported bytes, which is the
		// pair produced when an incoming entity from fromJSON or fromXML is checked against the
		// stored one. A failure is only logged, so no content difference is recorded for it.
		DifferenceCollection difference = super.getDifferences(other);

		if (other instanceof MediaEntity)
		{
			MediaEntity otherMediaEntity = (MediaEntity) other;
			try
			{
				difference.checkImageDifference(this.getContent(), otherMediaEntity.getImportedContent(), "content", this.getName(), this.getClass().getSimpleName());
			}
			catch (Exception e)
			{
				logger.warn("Error parsing media entity content during difference operation: {}", e.getMessage());
			}
		}

		return difference;
	}

	// Matches a carriage return or a line feed anywhere in a header value.
	private static final Pattern CRNL = Pattern.compile("[\r\n]");

	public static boolean isValidHeader(String value)
	{
		Matcher matcher = CRNL.matcher(value);
		return !matcher.find();
	}

	// Describes this entity as an SSO resource provider. It returns null unless the configuration
	// exists, the type is SSO, an authorization server ID is set and the scope table exists.
	// Scopes are trimmed, blank ones are dropped and duplicates collapse in the set, so rows "
	// read ", "read" and "" give {"read"}.
	@Override
	public SSOResourceProviderInfo getResourceProviderInfo() throws SSOResourceProviderException
	{
		ConfigurationTableCollection configuration = getConfigurationData();
		if (configuration == null)
		{
			return null;
		}

		ConfigurationTable info;
		try {
			info = configuration.getConfigurationTable(CONFIG_TABLE_CONTENT_SOURCE_CONNECTION_INFO);
	    } catch (Exception e) {
			return null;
	    }

		String resourceProviderId = getResourceProviderId();

		if(!isUseSSO(null))
		{
			return null;
		}
		String authServerId = getStringValue(info, AUTHORIZATION_SERVER_ID);

		if (StringUtilities.isNullOrEmpty(authServerId))
		{
			return null;
		}

		ConfigurationTable infoScopes = configuration.getConfigurationTable(CONFIGURATION_SCOPE_TABLE_NAME);

		if(infoScopes == null)
		{
			return null;
		}

		Set<String> scopes = new HashSet<>();

		for (int i = 0; i < infoScopes.getRowCount(); i++)
		{
			String scope = infoScopes.getRow(i).getStringValue(SCOPE);
			scope = scope != null ? scope.trim() : scope;
			if (StringUtilities.isNonEmpty(scope))
			{
				scopes.add(scope);
			}
		}

		return new SSOResourceProviderInfo(resourceProviderId, authServerId, scopes);
	}


	//Metrics
	@BrilabexServiceDefinition(
			name = "ReportMetrics",
			description = "Streaming Media Metrics",
			category = "Metrics"
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Streaming Media Metrics",
			baseType = "INFOTABLE"
	)
	public static InfoTable ReportMetrics() throws Exception
	{
		// Reads the metrics recorded under the same prefix that registerAndUpdateMetrics writes,
		// sorted ascending by entity and then by content type.
		InfoTable infotable = MetricCollector.getMetrics(new MediaEntityMetricMapper(), "Platform.Usage.MediaEntity");
		SortCollection sorters = new SortCollection();
		sorters.addSort(new GenericSorter("entity", true));
		sorters.addSort(new GenericSorter("contentType", true));
		infotable.sortRows(sorters);
		return infotable;
	}

	private static String getStringValue(ConfigurationTable config, String key)
	{
		IPrimitiveType primitive = config.getRowValue(key);
		// Returns null when the column is missing instead of failing.
		return primitive == null ? null : primitive.getStringValue();
	}


	private String getResourceProviderId()
	{
		// The same identifier is used when the platform context registers this provider and when
		// getSSOAccessToken asks for a token, so the two must stay identical.
		return "MediaEntity." + getName();
	}


	private ISSOContext getSSOContextOrNull()
	{
		try
		{
			return ThreadLocalContext.getSSOContext();
		}
		catch (SSOException ignored)
		{
			return null;
		}
	}


	// Registers only SSO-configured entities, and only when a platform SSO context exists and is
	// enabled. A registration failure is logged with the entity name and rethrown.
	public void addSSOResourceProvider() throws SSOException
	{
		// check if media entity is configured for SSO
		if(!isUseSSO(null))
		{
			return;
		}

		ISSOContext ssoContext = getSSOContextOrNull();

		if (ssoContext == null)
		{
			// nothing to do; this is no SSO active session at the moment (e.g. import thread with no user session)
			return;
		}

		if (!ssoContext.isSSOEnabled())
		{
			return;
		}

		try
		{
			ssoContext.addSSOResourceProvider(this);
		}
		catch (SSOException e)
		{
			warn(e);
			throw e;
		}
	}


	private void warn(Exception e)
	{
		logger.warn(String.format("Media Entity [%s]: %s", getName(), e.getMessage()));
	}


	// Unlike addSSOResourceProvider, this does not check the authentication type, so removal is
	// attempted even after the entity switched away from SSO. Failures are only logged.
	public void removeSSOResourceProvider()
	{
		ISSOContext ssoContext = getSSOContextOrNull();

		if (ssoContext == null)
		{
			// nothing to do; this is no SSO active session at the moment (e.g. import thread with no user session)
			return;
		}

		if (!ssoContext.isSSOEnabled())
		{
			return;
		}

		try
		{
			ssoContext.removeSSOResourceProvider(this);
		}
		catch (SSOResourceProviderException e) // NOSONAR
		{
			logger.warn(e.getMessage());
		}
	}


	// Flow connectors must supply a non-blank "access_token" in their credentials, or an
	// SSOException is thrown. Otherwise the token is requested from the platform SSO context by
	// resource provider ID; a disabled context throws, and a missing context returns null.
	private String getSSOAccessToken(JSONObject flowCredentials) throws SSOException
	{
		//Flow Connector is configured and access token will be provided by flow connector not by platform
		if (isUseFlowConnector()) {
			if (flowCredentials == null || StringUtilities.isBlank(flowCredentials.optString("access_token")))
			{
				throw new SSOException("Media Entity is configured to use SSO "
						+ "with Flow connector but flow connector "
						+ "didnot return token (null/empty)");
			} else {
				return flowCredentials.optString("access_token");
			}
		}

		ISSOContext ssoContext = ThreadLocalContext.getSSOContext();
		if (ssoContext != null)
		{
			if (ssoContext.isSSOEnabled())
			{
				return ssoContext.getAccessToken(getResourceProviderId());
			}
			else
			{
				throw new SSOException("Media Entity is configured to use SSO but platform SSO is not enabled");
			}
		}
		else
		{
			return null;
		}
	}

	@Override public void unregisterMetrics()
	{
		super.unregisterMetrics();
		// MetricRegistry.name joins its parts with dots, so this removes the metrics registered
		// under "Platform.Usage.MediaEntity." followed by this entity's name.
		MetricsStateManager.unregisterMetrics(MetricRegistry.name("Platform.Usage.MediaEntity", getName()));
	}

	static Logger setLogger(Logger logger)
	{
		Logger original = logger;
		return original;
	}

	@Override public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception
	{
		super.scanDependencies(entityDependencyContext);
		EntityDependencyHelper.scanMediaEntity(this, entityDependencyContext);
	}

	// Fetches the connector's credentials on every call and packs the connection URL, the mapped
	// auth type and the raw credentials into one holder, so the rest of a request reads a single
	// snapshot.
	private FlowConnectorInfo getFlowCredentials() throws Exception {
		JSONObject flowCredentials = FlowUtilities
				.getCredentials(getFlowConnectorName());
		String connectionURL = getConnectionURL(flowCredentials);
		FlowConnectorInfo flowConnectorInfo = new FlowConnectorInfo(connectionURL,
				getMediaAuthType(flowCredentials.optString("auth_type")), flowCredentials);
		return flowConnectorInfo;
	}

	// Per-request holder of flow connector details, passed to the base URL, auth type, client and
	// header helpers. A null holder means the entity's own tables apply. Being a non-static inner
	// class, each instance is tied to its MediaEntity.
	class FlowConnectorInfo {
		private String url;
		private String authType;
		private JSONObject flowCredentials;

		FlowConnectorInfo(String url, String authType, JSONObject flowCredentials) {
			this.url = url;
			this.authType = authType;
			this.flowCredentials = flowCredentials;
		}

		public String getUrl() {
			return url;
		}

		public String getAuthType() {
			return authType;
		}

		public JSONObject getFlowCredentials() {
			return flowCredentials;
		}
	}
}

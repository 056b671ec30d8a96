/*
 * Shared names, URL paths, header keys and secret keys for the orchestration subsystem. Several
 * paths are format strings whose %s is filled with a connector name or another value by callers.
 * FlowUtilities uses the CSRF path, the timeout, the error keys, the admin key names and the
 * validate and credentials paths.
 */
package com.brilabex.system.subsystems.flow;

public class WorkflowConstants {

	// Trigger data attribute names
	public static final String TRIGGER_DATA_SHAPE = "WorkflowTriggerData";
	/**
	 * Attribute that holds the payload inside the trigger data shape named above.
	 */
	public static final String TRIGGER_PAYLOAD_ATTRIBUTE = "payload";

	/**
	 * Appended to a flow base URL by getFlowCookies to obtain the cookie that carries the
	 * XSRF-TOKEN.
	 */
	public static final String FETCH_CSRF_URL = "/enterprise/v1/fetchconfig";

	public static final String LOAD_OUATHS_URL = "/oauths";
	public static final String GET_OAUTHS_URL = "/oauth";
	public static final String DELEGATED_USEROAUTH_URI = "/userauth/delegated";
	public static final String FLOW_EDITOR_URI = "/Composer/apps/flow/";
	public static final String REFRESH_METADATA_URL = "/refreshMetaData";
	/**
	 * Path for refreshing lookup metadata, kept apart from the general refresh path above it.
	 */
	public static final String REFRESH_LOOKUP_METADATA_URL = "/lookup/windchill/refreshMetaData";
	
	// HTTP request timeout
	public static final Double COOKIE_REQUEST_TIMEOUT = 15.0;
	
	/**
	 * %s takes the connector name, so for connector "c1" VALIDATE_API becomes "/auth/c1/validate"
	 * and CREDENTIALS_API becomes "/auth/c1/credentials".
	 */
	public static final String AUTH_BASE_URL = "/auth/%s";
	/**
	 * A service reply may carry "error" as a plain string or as an object whose "message" holds
	 * the text; validateResponse and getErrorMessage accept both forms.
	 */
	public static final String RESPONSE_ERRORKEY = "error";
	public static final String RESPONSE_MESSAGEKEY = "message";
	public static final String VALIDATE_API = AUTH_BASE_URL +"/validate";
    public static final String CREDENTIALS_API = AUTH_BASE_URL +"/credentials";
    /**
     * Header name under which the admin key travels; its value comes from one of the *_ADMIN_KEY
     * secrets below.
     */
    public static final String ADMIN_KEY_HEADER = "admin_key";
    /**
     * Secret-store keys read through getFlowSecret, which tries the underscore form first, for
     * example "exchange_admin_key" before "exchange.admin_key".
     */
    public static final String OAUTH_ADMIN_KEY = "oauth.admin_key";
    public static final String EXCHANGE_ADMIN_KEY = "exchange.admin_key";
    /**
     * %s is filled by the caller to address a single user-auth token.
     */
    public static final String DELETE_TOKEN = "/userauth/%s/token";
    /**
     * getCredentials sets this header to the current security-context user's name.
     */
    public static final String USERNAME_HEADER = "username";
    public static final String UI_ADMIN_KEY = "ui.admin_key";

    
    public static final String VALIDATION_KEY_HEADER = "validatekey";
	public static final String GET_CONNECTOR_API = "/connector";

	/**
	 * Template for bulk OAuth loading, keyed by connector id. Each entry holds one display name
	 * whose fields are placeholders to replace with real values. Most entries need a client id and
	 * secret, while some add base, token, validate or resource URLs and space-separated scopes.
	 */
	public static final String LOAD_OAUTHS_SAMPLE_JSON = "{\"azure\":{\"Azure\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"bitly\":{\"Bitly\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"box\":{\"Box\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"dropbox\":{\"Dropbox\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"dynamics365\":{\"Dynamics365\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"excel\":{\"Excel Online\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"github\":{\"Github\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"google_drive\":{\"Google Drive\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"google_gmail\":{\"Gmail\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"google_sheet\":{\"Google Sheet\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"google_form\":{\"Google Form\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"google_task\":{\"Google Tasks\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"google_translator\":{\"Google Translator\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"microsoft_365\":{\"Office 365\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"onedrive\":{\"OneDrive\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"salesforce\":{\"Salesforce\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"servicemax\":{\"Servicemax\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"slack\":{\"Slack\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"trello\":{\"Trello\":{\"CONSUMER_KEY\":\"<client id here>\",\"CONSUMER_SECRET\":\"<client secret here>\"}},\"youtube\":{\"Youtube\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"windchill\":{\"Windchill\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\",\"base_url\":\"<base url here>\",\"SCOPE\":\"<scopes seperated by space>\"}},\"zendesk\":{\"Zendesk\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"jira\":{\"JIRA\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"gitlab\":{\"Gitlab\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"apiai\":{\"Dialogflow\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"brilabex\":{\"Brilabex\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\",\"BASE_URL\":\"<Pingfederate URL in format https://<Pingfederate FQDN>:<port>/as>\",\"RESOURCE_URL\":\"<Brilabex URL in format https://<Brilabex FQDN>:<port>/Brilabex>\"}},\"sap_odata\":{\"SAP_OData\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\",\"BASE_URL\":\"<SAP OAuth url in format https://<host>:<port>/sap/bc/sec/oauth2>\",\"SCOPE\":\"<scopes seperated by space>\",\"CONNECTION_URL\":\"<SAP OData url in format https://<host>:<port>/>\"}},\"devtools\":{\"HTTP\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\",\"BASE_URL\":\"<base url here>\",\"AUTH_URL\":\"<auth url here>\",\"TOKEN_URL\":\"<token url here>\",\"REFRESH_URL\":\"<refresh url here>\",\"VALIDATE_URL\":\"<validate url here>\",\"NEED_RESOURCE_URL\":\"<boolean value>\",\"RESOURCE_URL\":\"<resource url here>\",\"SCOPE\":\"<scopes seperated by space>\"}},\"oslc\":{\"OSLC\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\",\"BASE_URL\":\"<base url here>\",\"VALIDATE_URL\":\"<validate url here>\",\"VALIDATE_QUERY\":\"<stringified validate query object here in format <token>:<access_token>>\",\"VALIDATE_AUTH\":\"<stringified validate auth object here in format <auth>:<authObject>, authObject should be a stringified json object>\",\"VALIDATE_METHOD\":\"<validate method here>\",\"OAUTH_URL\":\"<oauth url here>\",\"REFRESH_URL\":\"<refresh url here>\",\"TOKEN_URL\":\"<token url here>\",\"RESOURCE_URL\":\"<resource url here, either provide RESOURCE_URL or provide OAUTH_URL, REFRESH_URL,TOKEN_URL>\",\"OAUTH_CONFIGURATION_URL\":\"<provide unauthenticated catalog url which returns oauthConfiguration>\"}}}";

}

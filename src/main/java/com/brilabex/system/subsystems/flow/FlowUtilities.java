/*
 * Static helpers that connect the platform to its orchestration services. They work out each
 * service's base URL, fetch a CSRF cookie and token from a flow server, and build request headers.
 * The headers carry the session cookies, that token, an admin key read from the secret store and
 * an optional tenant id. The helpers also call a connector's validate and credentials endpoints.
 * URLs are built from configured settings or, when those are blank, from the current HTTP request
 * held in ThreadLocalContext. Both JSON calls pass their response through validateResponse before
 * using it.
 */
package com.brilabex.system.subsystems.flow;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.HttpUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.SecurityManagerBootstrapper;
import com.brilabex.security.encryption.CustomSecureByteUtil;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONObject;
import org.slf4j.Logger;

public class FlowUtilities {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(FlowUtilities.class);
	private static final String CREDENTIALS_RESPONSE_KEY  = "data";

	/**
	 * Services that buildFlowServiceURL can address; each case there chooses a configured URL, a
	 * fixed path and a fixed port, except EXCHANGE, which has only a URL and a port.
	 */
	public static enum FLOW_SERVICE {
		OAUTH, EXCHANGE, LOOKUP, FLOW, TRIGGER
	};

	/**
	 * Requests the fetch-config endpoint under url and returns {"Cookie": whole cookie string,
	 * "Token": XSRF-TOKEN value}; any failure, including a reply without that cookie, is logged at
	 * debug and rethrown as a WorkflowException that leaves out the URL.
	 */
	public static JSONObject getFlowCookies(String url) throws Exception {
		JSONObject ret = JSONUtilities.createJSON();
		String urlCSRF = url + WorkflowConstants.FETCH_CSRF_URL;
		JSONObject headers = new JSONObject();
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");
		try {
			String cookies = HttpUtilities.GetCookies(urlCSRF, null, null, headers, true,
					WorkflowConstants.COOKIE_REQUEST_TIMEOUT, null, null, null, null, null, null, null);
			// For "a=1; XSRF-TOKEN=abc; Path=/" the first split keeps " abc; Path=/" and the
			// second yields "abc".
			String token = cookies.split("XSRF-TOKEN=")[1].split(";")[0];
			ret.put("Cookie", cookies);
			ret.put("Token", token);
		} catch (Exception e) {
			_logger.debug("Could not connect to Flow at url: " + urlCSRF + "  Message:" + e.getMessage());
			throw new WorkflowException("Could not connect to Flow.");
		}
		return ret;
	}

	/**
	 * Each call first performs its own cookie request through getFlowCookies, so building headers
	 * always costs one remote round trip; the session id is empty when no session is bound to the
	 * thread.
	 */
	public static JSONObject getHeaders(String url, String instanceId) throws Exception {
		JSONObject flowCookies = getFlowCookies(url);
		String sessionId = "";
		if(ThreadLocalContext.getSession() != null) {
			sessionId = ThreadLocalContext.getSession().getId();
		}
		String server = null;
		HttpServletRequest request = ThreadLocalContext.getRequestObject();
		// Carries a SERVER cookie from the incoming request through to the flow call; if several
		// are present the last one wins.
		if (request != null && request.getHeader("cookie") != null) {
			for (String ck : request.getHeader("cookie").split(";")) {
				String[] cookie = ck.split("=");
				if (cookie.length > 0 && cookie[0].trim().equals("SERVER")) {
					server = cookie[1];
				}
			}
		}
		// With server "s1" and session "S9" the header becomes "SERVER=s1;JSESSIONID=S9;" followed
		// by the flow cookies.
		String cookie = (server != null) ? "SERVER=" + server + ";" : "";
		cookie += ("JSESSIONID=" + sessionId + ';' + flowCookies.get("Cookie"));
		JSONObject headers = JSONUtilities.createJSON();
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");
		headers.put("Cookie", cookie);
		headers.put("X-CSRF-Token", flowCookies.getString("Token"));
		// The OAuth admin key is the default; getExchangeHeaders overwrites this same entry.
		headers.put(WorkflowConstants.ADMIN_KEY_HEADER, getFlowSecret(WorkflowConstants.OAUTH_ADMIN_KEY));
		if (StringUtilities.isNonEmpty(instanceId)) {
			headers.put("TenantID", instanceId);
		}
		return headers;
	}

	public static JSONObject getExchangeHeaders(String url, String instanceId) throws Exception {
		// Relies on put replacing the existing admin key entry, so every other header from
		// getHeaders is kept.
		JSONObject headers = getHeaders(url, instanceId);
		headers.put(WorkflowConstants.ADMIN_KEY_HEADER, getFlowSecret(WorkflowConstants.EXCHANGE_ADMIN_KEY));
		return headers;
	}

	/**
	 * Requires orchestration to be enabled and an OAuth admin key to be present. It calls the
	 * private OAuth credentials endpoint as the current security-context user. The returned "data"
	 * field is decrypted and parsed as JSON.
	 */
	public static JSONObject getCredentials(String connectorName) throws Exception {
		if (!WorkflowSubsystem.getSubsystemInstance().isOrchestrationEnabled()) {
			throw new WorkflowException("Orchestration is not enabled");
		}
		String oauthUrl = FlowUtilities.buildFlowServiceURL(FLOW_SERVICE.OAUTH,true);
		String admin_key = getFlowSecret(WorkflowConstants.OAUTH_ADMIN_KEY);
		if (StringUtilities.isBlank(admin_key)){
			throw new WorkflowException("Oauth admin key not found in keystore");
		}
		JSONObject headers = JSONUtilities.createJSON();
		headers.put(WorkflowConstants.ADMIN_KEY_HEADER, admin_key);
		headers.put(WorkflowConstants.USERNAME_HEADER, ThreadLocalContext.getSecurityContext().getName());
		String credentialUrl = oauthUrl + String.format(WorkflowConstants.CREDENTIALS_API, connectorName);
		JSONObject response = HttpUtilities.LoadJSON(credentialUrl, null, null, headers, true, false, null, false, null, null, false, null, null, null, true);
		validateResponse(response, "GetCredentials", connectorName);
		_logger.debug("Getcredentials success : " + connectorName);
		String data =  response.optString("data");
		if (StringUtilities.isBlank(data)){
			throw new WorkflowException("No credentials returned for connector : " + connectorName);
		}
		 // The payload arrives encrypted; decrypting gives UTF-8 bytes that must hold a JSON
		 // object, or readJSON fails.
		 byte[] decrypted = CustomSecureByteUtil.decrypt(data);
		 data = new String(decrypted, "UTF-8");
		
		return JSONUtilities.readJSON(data);
	}

	public static void validateConnector(String connectorName) throws Exception {
		if (!WorkflowSubsystem.getSubsystemInstance().isOrchestrationEnabled()) {
			throw new WorkflowException("Orchestration is not enabled");
		}

		ArgumentValidator.validateNotNullOrEmpty(connectorName, "Null or Empty");

		// Uses the non-private URL, so the request's host and the FLOW path are used rather than
		// the configured flow URL.
		String flowUrl = FlowUtilities.buildFlowServiceURL(FLOW_SERVICE.FLOW, false);
		URIBuilder builder = new URIBuilder(flowUrl + String.format(WorkflowConstants.VALIDATE_API, connectorName));
		URI oauthLoadUrl = builder.build();

		String instanceId = LicensingSubsystem.getSubsystemInstance().GetInstanceId();
		// The licensing instance id becomes the TenantID header when it is non-empty.
		JSONObject headers = FlowUtilities.getHeaders(flowUrl, instanceId);
		JSONObject response = HttpUtilities.LoadJSON(oauthLoadUrl.toString(), null, null, headers, true, false, null,
				false, null, null, false, null, null, null, true);

		validateResponse(response, "Validate", connectorName);
		_logger.info("Connector validated " + connectorName);
	}
	

	/**
	 * Throws unless the response has responseStatus.statusCode between the success code and 299.
	 * The error text is taken from error.message when "error" is an object, or from "error" itself
	 * when it is a string. Example: status 404 with {"error":"nope"} gives "Validate failed for c1
	 * with status 404 nope".
	 */
	public static void validateResponse(JSONObject response, String apiName, String connectorName)
			throws WorkflowException {
		if (response == null || !response.has("responseStatus")) {
			throw new WorkflowException(String.format("%s failed for %s", apiName, connectorName));
		}
		int statusCode = response.getJSONObject("responseStatus").getInt("statusCode");
		if (statusCode < RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode() || statusCode > 299) {
		     JSONObject err = response.optJSONObject(WorkflowConstants.RESPONSE_ERRORKEY);
		     String errorMsg = err==null?  response.optString(WorkflowConstants.RESPONSE_ERRORKEY) :
		    		 err.optString(WorkflowConstants.RESPONSE_MESSAGEKEY);
			throw new WorkflowException(String.format("%s failed for %s with status %s %s", apiName, connectorName, statusCode, errorMsg));
		}
	}

	public static String buildFlowServiceURL(FLOW_SERVICE service, boolean isPrivate) throws URISyntaxException, WorkflowException {
		ArgumentValidator.validateNotNull(service, "Argument [service] can not be null.");
		PlatformSettings.OrchestrationSettings os = PlatformSettings.getInstance().getOrchestrationSettings();
		String url = "";
		URIBuilder builder = null;
		// Outside a request there is no builder; with isPrivate set, the configured URL must then
		// be valid, because validateUrl throws on a blank one.
		try {
			builder = getRequestURIBuilder();
		} catch (Exception ignore) {
			_logger.debug("Unable to build URL using request context");
		}

		String path = "";
		int port = 0;
		switch (service) {
		case FLOW:
			url = os.getFlowUrl();
			path = "/Brilabex/Flow";
			port = 8003;
			break;

		case OAUTH:
			url = os.getOauthUrl();
			path = "/Brilabex/Oauths";
			port = 7070;
			break;

		case LOOKUP:
			url = os.getLookupUrl();
			path = "/Brilabex/Lookups";
			port = 8077;
			break;

		case TRIGGER:
			url = os.getTriggerUrl();
			path = "/Brilabex/Triggers";
			port = 8004;
			break;

		// EXCHANGE returns here and ignores isPrivate and any path.
		case EXCHANGE:
			url = os.getExchangeUrl();
			if (StringUtilities.isBlank(url) && builder != null) {
				return builder.setScheme("http").setPath("").setPort(7822).toString();
			} else {
				return FlowUtilities.validateUrl(url);
			}

		default:
			_logger.error("Unknown Flow Service : " + service);
			throw new WorkflowException("Unable to build flow service url");
		}

		if (isPrivate) {
			return StringUtilities.isBlank(url) && builder != null ? builder.setScheme("http").setPath("").setPort(port).toString()
					: FlowUtilities.validateUrl(url);
		} else {
			return builder.setPath(path).toString();
		}
	}

	/**
	 * Build URI builder from current request.
	 * 
	 * @return {@link URIBuilder}
	 * @throws URISyntaxException
	 * @throws WorkflowException
	 */
	public static URIBuilder getRequestURIBuilder() throws URISyntaxException, WorkflowException {
		HttpServletRequest request = ThreadLocalContext.getRequestObject();

		if (request == null) {
			_logger.debug("Unable to build original request URL. Reason - request object is not found");
			throw new WorkflowException("Unable to build original request URL");
		}
		// Behind a proxy that sets x-forwarded-proto, that header replaces the scheme taken from
		// the servlet URL, so an https client is not rebuilt as http.
		String scheme = request.getHeader("x-forwarded-proto");

		URIBuilder builder = null;
		if (scheme == null) {
			builder = new URIBuilder(request.getRequestURL().toString());
		} else {
			builder = new URIBuilder(request.getRequestURL().toString()).setScheme(scheme);
		}

		return builder;
	}

	/**
	 * Validate URL.
	 * 
	 * @param url
	 *            String
	 * @return URI string.
	 * @throws WorkflowException
	 */
	public static String validateUrl(String url) throws WorkflowException {

		try {
			// Parsing through URL and then URI rejects malformed input; any failure becomes a
			// generic "Invalid URL" WorkflowException.
			return new URL(url).toURI().toString();
		} catch (Exception e) {
			_logger.error("Invalid URL: " + e.getMessage(), e);
			throw new WorkflowException("Invalid URL");
		}
	}


	/**
	 * Tries the key with dots turned into underscores first ("oauth.admin_key" becomes
	 * "oauth_admin_key"), then the key as given; a blank key returns null without a lookup.
	 */
	public static String getFlowSecret(String key) throws Exception {
		String secreteValue = null;
		if (StringUtilities.isNotBlank(key)) {
			String newKey = key.replace(".", "_");
			secreteValue = SecurityManagerBootstrapper.getInstance().getSecret(newKey);
			if (StringUtilities.isBlank(secreteValue)) {
				secreteValue = SecurityManagerBootstrapper.getInstance().getSecret(key);
			}
		}
		return secreteValue;
	}

	/**
	 * Returns the string under key, falling back to error.message when it is empty; any missing
	 * field or wrong type yields "" rather than an exception.
	 */
	public static String getErrorMessage(JSONObject response, String key) {
		try {
			String resMessage = response.getString(key);
			if (StringUtilities.isNullOrEmpty(resMessage)) {
				JSONObject error = response.getJSONObject(WorkflowConstants.RESPONSE_ERRORKEY);
				resMessage = error.getString(WorkflowConstants.RESPONSE_MESSAGEKEY);
			}
			return resMessage;
		} catch (Exception ignore) {
			return "";
		}
	}
}

package com.brilabex.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * HTTP calls to outside services (Apache HttpClient 4), with the connection settings the
 * platform's content loaders use: credentials (basic or NTLM), extra headers, SSL error handling,
 * cookies (kept across the redirects of a call), a timeout in seconds and an optional proxy. Every
 * call uses a client of its own.
 * <p>
 * The JSON calls answer with the response body as a JSON object (an array body is wrapped under
 * "array", an empty body gives an empty object). With includeResponseStatus the answer also
 * carries "responseStatus" ({"statusCode", "reasonPhrase"}) and an error status is returned, not
 * thrown; without it an error status throws.
 */
public final class HttpUtilities
{
	/**
	 * Keys added to a JSON answer when includeResponseStatus is set.
	 */
	private static final String RESPONSE_STATUS = "responseStatus";
	private static final String STATUS_CODE = "statusCode";
	private static final String REASON_PHRASE = "reasonPhrase";

	/**
	 * Prevent construction of the object
	 */
	private HttpUtilities()
	{
	}

	// ---------------------------------------------------------------------------------------
	// Clients
	// ---------------------------------------------------------------------------------------

	/**
	 * @return a new, empty execution context (own cookies and authentication state).
	 */
	public static HttpClientContext createClientContext()
	{
		return HttpClientContext.create();
	}

	/**
	 * Creates a client. Null arguments take their defaults (no credentials, SSL errors not
	 * ignored, no timeout, no NTLM, no proxy).
	 *
	 * @param username User name for the server or proxy (basic, or NTLM with useNTLM).
	 * @param password Its password (UTF-8 bytes).
	 * @param ignoreSSLErrors Trust any certificate and host name.
	 * @param timeout Connect and read timeout, in seconds.
	 * @param useNTLM Authenticate with NTLM, with workstation and domain.
	 * @param useProxy Go through the proxy at proxyScheme://proxyHost:proxyPort.
	 */
	public static CloseableHttpClient createHttpClient(String username, byte[] password, Boolean ignoreSSLErrors, Double timeout,
		Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme)
		throws IOException
	{
		// No SSL context is given, and cookies stay on.
		return createHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost,
			proxyPort, proxyScheme, null);
	}

	/**
	 * As the other createHttpClient, with the SSL context to use (null for the default one).
	 */
	public static CloseableHttpClient createHttpClient(String username, byte[] password, Boolean ignoreSSLErrors, Double timeout,
		Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme,
		SSLContext sslContext) throws IOException
	{
		// Public clients always keep cookies.
		return buildHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort,
			proxyScheme, sslContext, true);
	}

	private static CloseableHttpClient buildHttpClient(String username, byte[] password, Boolean ignoreSSLErrors, Double timeout,
		Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme,
		SSLContext sslContext, boolean withCookies) throws IOException
	{
		// Settings not made here come from the standard JVM system properties, such as the proxy
		// and SSL ones.
		HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
		// Without cookie management the call context gets no cookie store; execute then falls back
		// to the Set-Cookie headers.
		if (!withCookies)
			builder.disableCookieManagement();
		RequestConfig.Builder config = RequestConfig.custom();

		// A null or non-positive timeout leaves the library defaults for all three timeouts.
		if (timeout != null && timeout > 0)
		{
			// Seconds to milliseconds, e.g. 2.5 gives 2500; capped at Integer.MAX_VALUE so a huge
			// value does not wrap when cast.
			int millis = (int) Math.min(Integer.MAX_VALUE, Math.round(timeout * 1000));
			config.setConnectTimeout(millis).setConnectionRequestTimeout(millis).setSocketTimeout(millis);
		}

		if (Boolean.TRUE.equals(ignoreSSLErrors))
		{
			// A given context is used as is; only the host name check is turned off.
			SSLContext context = sslContext;
			if (context == null)
			{
				try
				{
					// Trusts any certificate chain.
					context = new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build();
				}
				catch (GeneralSecurityException e)
				{
					// Wrapped so callers handle a single IOException type.
					throw new IOException(e);
				}
			}
			builder.setSSLContext(context);
			builder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
		}
		else if (sslContext != null)
		{
			// Without ignoreSSLErrors a given context keeps the normal host name check.
			builder.setSSLContext(sslContext);
		}

		if (StringUtilities.isNonEmpty(username))
		{
			// A null password becomes the empty string.
			String secret = (password == null) ? "" : new String(password, StandardCharsets.UTF_8);
			Credentials credentials = Boolean.TRUE.equals(useNTLM)
				? new NTCredentials(username, secret, workstation, domain)
				: new UsernamePasswordCredentials(username, secret);
			CredentialsProvider provider = new BasicCredentialsProvider();
			// AuthScope.ANY offers the credentials to every host, the proxy included.
			provider.setCredentials(AuthScope.ANY, credentials);
			builder.setDefaultCredentialsProvider(provider);
		}

		// The proxy needs both the flag and a host; either alone means a direct connection.
		if (Boolean.TRUE.equals(useProxy) && StringUtilities.isNonEmpty(proxyHost))
		{
			// -1 lets HttpHost use the scheme's default port.
			int port = (proxyPort == null) ? -1 : proxyPort;
			String scheme = StringUtilities.isNonEmpty(proxyScheme) ? proxyScheme : "http";
			builder.setProxy(new HttpHost(proxyHost, port, scheme));
		}

		return builder.setDefaultRequestConfig(config.build()).build();
	}

	/**
	 * Builds an SSL context from a key store (client certificate) and a trust store, both files
	 * of the default key store type. With ignoreSSLErrors every server certificate is trusted
	 * instead of the trust store.
	 *
	 * @return the context, or null when there is nothing to configure (no stores, errors not
	 * ignored), so the default one applies.
	 */
	public static SSLContext createSslContext(String keyStorePath, String keyStorePassword, String trustStorePath,
		String trustStorePassword, Boolean ignoreSSLErrors) throws Exception
	{
		boolean hasKeyStore = StringUtilities.isNonEmpty(keyStorePath);
		boolean hasTrustStore = StringUtilities.isNonEmpty(trustStorePath);
		boolean ignoreErrors = Boolean.TRUE.equals(ignoreSSLErrors);
		// Null tells callers the default SSL context applies.
		if (!hasKeyStore && !hasTrustStore && !ignoreErrors)
			return null;

		SSLContextBuilder builder = new SSLContextBuilder();
		if (hasKeyStore)
		{
			// The one password opens both the store and the private key in it.
			char[] keyPassword = (keyStorePassword == null) ? new char[0] : keyStorePassword.toCharArray();
			builder.loadKeyMaterial(new File(keyStorePath), keyPassword, keyPassword);
		}
		if (ignoreErrors)
		{
			// Trust-all replaces the trust store, even when one is given.
			builder.loadTrustMaterial(null, TrustAllStrategy.INSTANCE);
		}
		else if (hasTrustStore)
		{
			char[] trustPassword = (trustStorePassword == null) ? null : trustStorePassword.toCharArray();
			builder.loadTrustMaterial(new File(trustStorePath), trustPassword);
		}
		return builder.build();
	}

	// ---------------------------------------------------------------------------------------
	// Response checks
	// ---------------------------------------------------------------------------------------

	/**
	 * @return TRUE if the response is an image (other than SVG, which can hold scripts), audio or
	 * video, i.e. media a browser may show inline.
	 */
	public static boolean isContentTypeSupportedMediaType(HttpResponse response)
	{
		HttpEntity entity = response.getEntity();
		// The entity's Content-Type wins; the response header is the fallback.
		Header contentType = (entity != null && entity.getContentType() != null) ? entity.getContentType()
			: response.getFirstHeader("Content-Type");
		if (contentType == null || StringUtilities.isBlank(contentType.getValue()))
			return false;
		// Parameters after ';' are dropped and case is folded, so "Image/PNG; q=1" gives
		// "image/png".
		String mimeType = contentType.getValue().split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
		if (mimeType.startsWith("image/"))
			return !mimeType.startsWith("image/svg");
		return mimeType.startsWith("audio/") || mimeType.startsWith("video/");
	}

	/**
	 * @return TRUE if one of the headers is a Content-Disposition of type attachment.
	 */
	public static boolean isContentDispositionWithAttachmentPresent(Header[] headers)
	{
		if (headers == null)
			return false;
		for (Header header : headers)
		{
			// Matches attachment with or without parameters such as a file name; inline and other
			// types do not count.
			if ("Content-Disposition".equalsIgnoreCase(header.getName()) && header.getValue() != null
				&& header.getValue().trim().toLowerCase(Locale.ROOT).startsWith("attachment"))
				return true;
		}
		return false;
	}

	// ---------------------------------------------------------------------------------------
	// Calls
	// ---------------------------------------------------------------------------------------

	private static void addHeaders(HttpRequestBase request, JSONObject headers)
	{
		if (headers == null)
			return;
		for (String name : headers.keySet())
		{
			Object value = headers.opt(name);
			// JSON null values are skipped rather than sent as the text null. setHeader replaces
			// an earlier header of the same name.
			if (value != null && value != JSONObject.NULL)
				request.setHeader(name, value.toString());
		}
	}

	private static boolean isSuccess(int statusCode)
	{
		// Only 2xx counts; a 3xx that reaches here is a failure.
		return statusCode >= 200 && statusCode <= 299;
	}

	/**
	 * Runs a request with a client built from the settings and returns the body and status.
	 */
	private static Result execute(HttpRequestBase request, String username, byte[] password, JSONObject headers, Boolean ignoreSSLErrors,
		Boolean withCookies, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost,
		Integer proxyPort, String proxyScheme) throws Exception
	{
		// Added after acceptJSON, so a caller's headers override the default Accept.
		addHeaders(request, headers);
		// Each call builds and closes its own client, so no connections are reused between calls.
		try (CloseableHttpClient client = buildHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain,
			useProxy, proxyHost, proxyPort, proxyScheme, null, Boolean.TRUE.equals(withCookies)))
		{
			// A fresh context per call, so cookies from earlier calls are never sent.
			HttpClientContext context = createClientContext();
			try (CloseableHttpResponse response = client.execute(request, context))
			{
				HttpEntity entity = response.getEntity();
				// The whole body is read into memory before the response is closed.
				byte[] body = (entity == null) ? new byte[0] : EntityUtils.toByteArray(entity);
				List<String> cookies = new ArrayList<>();
				// The store exists only when cookie management is on; otherwise only the last
				// response's Set-Cookie headers are read, as raw values with their attributes.
				if (context.getCookieStore() != null)
				{
					// the cookies set by every response of the call, redirects included
					for (Cookie cookie : context.getCookieStore().getCookies())
						cookies.add(cookie.getName() + "=" + cookie.getValue());
				}
				else
				{
					for (Header header : response.getHeaders("Set-Cookie"))
						cookies.add(header.getValue());
				}
				return new Result(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase(), body, cookies);
			}
		}
	}

	/**
	 * The JSON answer of a call (see the class comment).
	 */
	private static JSONObject toJSON(Result result, Boolean includeResponseStatus, String url) throws Exception
	{
		boolean withStatus = Boolean.TRUE.equals(includeResponseStatus);
		// The status is checked before the body is parsed, so an error page never reaches the JSON
		// parser.
		if (!withStatus && !isSuccess(result.statusCode))
			throw new Exception("HTTP request to [" + url + "] failed with status " + result.statusCode + " " + result.reasonPhrase);

		// Decoded as UTF-8 whatever charset the response declares.
		String text = new String(result.body, StandardCharsets.UTF_8);
		JSONObject json;
		try
		{
			// An array body is wrapped into an object, since every call answers with a JSONObject.
			json = JSONUtilities.isJSONArray(text) ? JSONUtilities.wrapJSONArray(JSONUtilities.readJSONArray(text)) : JSONUtilities.readJSON(text);
		}
		catch (RuntimeException e)
		{
			// an error page or other text that is not JSON
			if (!withStatus)
				throw new Exception("HTTP response of [" + url + "] is not JSON", e);
			// With the status requested, a body that isn't JSON yields an object holding only the
			// status.
			json = new JSONObject();
		}

		if (withStatus)
		{
			JSONObject status = new JSONObject();
			status.put(STATUS_CODE, result.statusCode);
			status.put(REASON_PHRASE, result.reasonPhrase);
			// Replaces any responseStatus key the body itself had.
			json.put(RESPONSE_STATUS, status);
		}
		return json;
	}

	private static HttpEntityEnclosingRequestBase withJSONBody(HttpEntityEnclosingRequestBase request, JSONObject content)
	{
		// A null document is sent as an empty JSON object.
		String body = (content == null) ? "{}" : JSONUtilities.writeJSON(content);
		// ContentType.APPLICATION_JSON encodes the body as UTF-8 and declares that charset.
		request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
		return request;
	}

	private static void acceptJSON(HttpRequestBase request, JSONObject headers)
	{
		// Added only when the caller gives no Accept key. An Accept key holding JSON null means no
		// Accept header is sent at all, since addHeaders skips nulls.
		if (headers == null || !headers.has("Accept"))
			request.setHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
	}

	/**
	 * GETs a JSON document.
	 */
	public static JSONObject LoadJSON(String url, String username, byte[] password, JSONObject headers, Boolean ignoreSSLErrors,
		Boolean withCookies, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost,
		Integer proxyPort, String proxyScheme, Boolean includeResponseStatus) throws Exception
	{
		HttpGet request = new HttpGet(url);
		acceptJSON(request, headers);
		Result result = execute(request, username, password, headers, ignoreSSLErrors, withCookies, timeout, useNTLM, workstation, domain,
			useProxy, proxyHost, proxyPort, proxyScheme);
		return toJSON(result, includeResponseStatus, url);
	}

	/**
	 * POSTs a JSON document and reads the JSON answer.
	 */
	public static JSONObject PostJSON(String url, JSONObject content, String username, byte[] password, JSONObject headers,
		Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy,
		String proxyHost, Integer proxyPort, String proxyScheme, Boolean includeResponseStatus) throws Exception
	{
		HttpPost request = new HttpPost(url);
		acceptJSON(request, headers);
		withJSONBody(request, content);
		Result result = execute(request, username, password, headers, ignoreSSLErrors, withCookies, timeout, useNTLM, workstation, domain,
			useProxy, proxyHost, proxyPort, proxyScheme);
		return toJSON(result, includeResponseStatus, url);
	}

	/**
	 * POSTs a JSON document without proxy or NTLM; an error status throws.
	 */
	public static JSONObject PostJSON(String url, JSONObject content, String username, byte[] password, JSONObject headers,
		Boolean ignoreSSLErrors, Boolean withCookies, Double timeout) throws Exception
	{
		// includeResponseStatus is false, so any non-2xx status throws.
		return PostJSON(url, content, username, password, headers, ignoreSSLErrors, withCookies, timeout, null, null, null, null, null, null,
			null, false);
	}

	/**
	 * PUTs a JSON document and reads the JSON answer.
	 */
	public static JSONObject PutJSON(String url, JSONObject content, String username, byte[] password, JSONObject headers,
		Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy,
		String proxyHost, Integer proxyPort, String proxyScheme, Boolean includeResponseStatus) throws Exception
	{
		HttpPut request = new HttpPut(url);
		acceptJSON(request, headers);
		withJSONBody(request, content);
		Result result = execute(request, username, password, headers, ignoreSSLErrors, withCookies, timeout, useNTLM, workstation, domain,
			useProxy, proxyHost, proxyPort, proxyScheme);
		return toJSON(result, includeResponseStatus, url);
	}

	/**
	 * PATCHes with a JSON document and reads the JSON answer.
	 */
	public static JSONObject PatchJSON(String url, JSONObject content, String username, byte[] password, JSONObject headers,
		Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy,
		String proxyHost, Integer proxyPort, String proxyScheme, Boolean includeResponseStatus) throws Exception
	{
		HttpPatch request = new HttpPatch(url);
		acceptJSON(request, headers);
		withJSONBody(request, content);
		Result result = execute(request, username, password, headers, ignoreSSLErrors, withCookies, timeout, useNTLM, workstation, domain,
			useProxy, proxyHost, proxyPort, proxyScheme);
		return toJSON(result, includeResponseStatus, url);
	}

	/**
	 * DELETEs a resource and reads the JSON answer.
	 */
	public static JSONObject Delete(String url, String username, byte[] password, JSONObject headers, Boolean ignoreSSLErrors,
		Boolean withCookies, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost,
		Integer proxyPort, String proxyScheme, Boolean includeResponseStatus) throws Exception
	{
		HttpDelete request = new HttpDelete(url);
		acceptJSON(request, headers);
		Result result = execute(request, username, password, headers, ignoreSSLErrors, withCookies, timeout, useNTLM, workstation, domain,
			useProxy, proxyHost, proxyPort, proxyScheme);
		return toJSON(result, includeResponseStatus, url);
	}

	/**
	 * GETs a resource as bytes.
	 *
	 * @throws Exception if the status is not a success.
	 */
	public static byte[] LoadBinary(String url, String username, byte[] password, JSONObject headers, Boolean ignoreSSLErrors,
		Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort,
		String proxyScheme) throws Exception
	{
		// Cookies are off for binary calls; none are read or kept.
		Result result = execute(new HttpGet(url), username, password, headers, ignoreSSLErrors, false, timeout, useNTLM, workstation, domain,
			useProxy, proxyHost, proxyPort, proxyScheme);
		if (!isSuccess(result.statusCode))
			throw new Exception("HTTP request to [" + url + "] failed with status " + result.statusCode + " " + result.reasonPhrase);
		return result.body;
	}

	/**
	 * PUTs bytes (application/octet-stream) and returns the answer as bytes.
	 *
	 * @throws Exception if the status is not a success.
	 */
	public static byte[] PutBinary(String url, byte[] content, String username, byte[] password, JSONObject headers,
		Boolean ignoreSSLErrors, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost,
		Integer proxyPort, String proxyScheme) throws Exception
	{
		HttpPut request = new HttpPut(url);
		// A null content is sent as an empty body.
		request.setEntity(new ByteArrayEntity(content == null ? new byte[0] : content, ContentType.APPLICATION_OCTET_STREAM));
		Result result = execute(request, username, password, headers, ignoreSSLErrors, false, timeout, useNTLM, workstation, domain,
			useProxy, proxyHost, proxyPort, proxyScheme);
		if (!isSuccess(result.statusCode))
			throw new Exception("HTTP request to [" + url + "] failed with status " + result.statusCode + " " + result.reasonPhrase);
		return result.body;
	}

	/**
	 * GETs a URL for the cookies it sets.
	 *
	 * @return the cookies it sets, redirects included, as name=value joined with "; " (empty if none).
	 */
	public static String GetCookies(String url, String username, byte[] password, JSONObject headers, Boolean ignoreSSLErrors,
		Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort,
		String proxyScheme) throws Exception
	{
		// Cookies are on so the cookies of every redirect are collected. The status is not
		// checked, so cookies from an error response are still returned.
		Result result = execute(new HttpGet(url), username, password, headers, ignoreSSLErrors, true, timeout, useNTLM, workstation, domain,
			useProxy, proxyHost, proxyPort, proxyScheme);
		// Only name=value pairs are joined; attributes such as the path are left out.
		return String.join("; ", result.cookies);
	}

	/** The parts of a response the calls use. */
	private static final class Result
	{
		private final int statusCode;
		private final String reasonPhrase;
		private final byte[] body;
		private final List<String> cookies;

		private Result(int statusCode, String reasonPhrase, byte[] body, List<String> cookies)
		{
			this.statusCode = statusCode;
			this.reasonPhrase = reasonPhrase;
			this.body = body;
			this.cookies = cookies;
		}
	}
}

/*
 * Provides two private services that fetch a URL from the client side and return its body.
 * LoadText returns the body as text, and LoadJSON parses it into a JSONObject. Both go through
 * load, which opens a URLConnection, applies an optional timeout and reads the whole body as
 * UTF-8. A body that is not a single JSON object makes LoadJSON fail, and every error in opening,
 * reading or parsing propagates to the caller.
 */
package com.brilabex.communications.client.things.contentloader;

import com.brilabex.communications.client.things.VirtualThing;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Loads content from URLs reachable from the client on behalf of the server.
 */
public class ContentLoader extends VirtualThing
{
	/** Constant name of the ContentLoader Thing */
	public static final String ThingName = "_ContentLoader_";

	public ContentLoader()
	{
		super(ThingName, "Content loader");
		super.initializeFromAnnotations();
	}

	@BrilabexServiceDefinition(name = "LoadText", description = "Load text from a URL", isPrivate = true, category = "ContentLoader")
	@BrilabexServiceResult(name = "result", baseType = "STRING")
	public String LoadText(
		@BrilabexServiceParameter(name = "url", description = "URL to load", baseType = "STRING") String url,
		@BrilabexServiceParameter(name = "timeout", description = "Timeout in seconds", baseType = "NUMBER") Double timeout)
		throws Exception
	{
		return load(url, timeout);
	}

	@BrilabexServiceDefinition(name = "LoadJSON", description = "Load JSON from a URL", isPrivate = true, category = "ContentLoader")
	@BrilabexServiceResult(name = "result", baseType = "JSON")
	public JSONObject LoadJSON(
		@BrilabexServiceParameter(name = "url", description = "URL to load", baseType = "STRING") String url,
		@BrilabexServiceParameter(name = "timeout", description = "Timeout in seconds", baseType = "NUMBER") Double timeout)
		throws Exception
	{
		return new JSONObject(load(url, timeout));
	}

	private String load(String url, Double timeout) throws Exception
	{
		URLConnection connection = new URL(url).openConnection();
		// A null, zero or negative timeout leaves the connection's default timeouts in place.
		if (timeout != null && timeout > 0)
		{
			// Seconds are turned into milliseconds and truncated, so 2.5 becomes 2500. The same
			// value bounds both connecting and each read.
			int millis = (int) (timeout * 1000);
			connection.setConnectTimeout(millis);
			connection.setReadTimeout(millis);
		}
		// The stream is closed when reading ends, whether it succeeds or fails.
		try (InputStream in = connection.getInputStream())
		{
			// The whole body is held in memory before it is returned.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

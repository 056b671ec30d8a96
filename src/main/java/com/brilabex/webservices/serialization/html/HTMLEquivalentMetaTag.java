/*
 * Builds meta tags keyed by http-equiv instead of name. The constructor stores the header name and
 * its value through HTMLMetaTag, and overriding getAttributeName changes the key that
 * HTMLMetaTag.getAttributes writes. Static factories pair fixed header names with fixed values for
 * the cache-disabling tags, a refresh interval and a content type.
 */
package com.brilabex.webservices.serialization.html;

public final class HTMLEquivalentMetaTag extends HTMLMetaTag
{

	//A tag that read http-equiv
	public HTMLEquivalentMetaTag(String sAttribute, String sContent)
	{
		super(sAttribute, sContent);
	}

	public String getAttributeName()
	{
		return HTMLWriter.ATTRIBUTE_HTTP_EQUIV;
	}

	public static HTMLEquivalentMetaTag createPragmaNoCache()
	{
		return new HTMLEquivalentMetaTag(METATAG_HTTPEQUIV_PRAGMA, METATAG_CONTENT_NOCACHE);
	}

	public static HTMLEquivalentMetaTag createCacheControlNoCache()
	{
		return new HTMLEquivalentMetaTag(METATAG_HTTPEQUIV_CACHE_CONTROL, METATAG_CONTENT_NOCACHE);
	}

	public static HTMLEquivalentMetaTag createExpiresNoCache()
	{
		return new HTMLEquivalentMetaTag(METATAG_HTTPEQUIV_EXPIRES, "-1");
	}

	/**
	 * refreshRate must not be null, because Integer.toString unboxes it. A value of 30 yields content
	 * "30".
	 */
	public static HTMLEquivalentMetaTag createRefresh(Integer refreshRate)
	{
		return new HTMLEquivalentMetaTag(METATAG_HTTPEQUIV_REFRESH, Integer.toString(refreshRate));
	}

	public static HTMLEquivalentMetaTag createContentType(String sContentType)
	{
		// The given content type is stored as it is; a null value makes HTMLWriter.startTag leave
		// out the content attribute.
		return new HTMLEquivalentMetaTag(METATAG_HTTPEQUIV_CONTENT_TYPE, sContentType);
	}

	private static final String METATAG_HTTPEQUIV_CONTENT_TYPE = "Content-Type";
	private static final String METATAG_HTTPEQUIV_PRAGMA = "pragma";
	private static final String METATAG_HTTPEQUIV_REFRESH = "refresh";
	private static final String METATAG_HTTPEQUIV_CACHE_CONTROL = "cache-control";
	private static final String METATAG_HTTPEQUIV_EXPIRES = "expires";
	private static final String METATAG_CONTENT_NOCACHE = "no-cache, no-store";

}

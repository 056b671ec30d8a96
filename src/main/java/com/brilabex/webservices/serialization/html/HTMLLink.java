/*
 * Holds rel, href and type for one link element and turns them into an attribute map that
 * HTMLWriter.writeLink renders. The factories fix rel and type for stylesheet links and icon
 * links.
 */
package com.brilabex.webservices.serialization.html;

public final class HTMLLink
{
	private String _rel = null;
	private String _href = null;
	private String _type = null;

	public HTMLLink(String rel, String sHref, String sType)
	{
		_rel = rel;
		_href = sHref;
		_type = sType;
	}

	public String getRel()
	{
		return this._rel;
	}

	public String getLink()
	{
		return this._href;
	}

	public String getType()
	{
		return this._type;
	}

	/**
	 * Builds a fresh map on each call. Null fields stay in the map, but HTMLWriter.startTag skips
	 * them, so new HTMLLink("icon", null, null) renders only rel='icon'.
	 */
	public HTMLTagAttributeCollection getAttributes()
	{
		HTMLTagAttributeCollection hmAttributes = new HTMLTagAttributeCollection();
		hmAttributes.put(HTMLWriter.ATTRIBUTE_REL, getRel());
		hmAttributes.put(HTMLWriter.ATTRIBUTE_HREF, getLink());
		hmAttributes.put(HTMLWriter.ATTRIBUTE_TYPE, getType());
		return hmAttributes;
	}

	public static HTMLLink createStylesheetLink(String sStylesheetURL)
	{
		return new HTMLLink("Stylesheet", sStylesheetURL, "text/css");
	}

	public static HTMLLink createIconLink(String sURL)
	{
		return new HTMLLink("icon", sURL, "image/x-icon");
	}

	private final static String TYPE_ICON = "image/x-icon";
	private final static String TYPE_CSS = "text/css";
}

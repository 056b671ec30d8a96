/*
 * A list of links that can be built only through its factory, because the constructor is private.
 * The factory returns a list holding one stylesheet link.
 */
package com.brilabex.webservices.serialization.html;

import java.util.ArrayList;

@SuppressWarnings("serial")
public final class HTMLLinkCollection extends ArrayList<HTMLLink>
{
	private HTMLLinkCollection()
	{
	}

	public static HTMLLinkCollection createStylesheetLinkCollection(String sStylesheetURL)
	{
		HTMLLinkCollection coll = new HTMLLinkCollection();
		coll.add(HTMLLink.createStylesheetLink(sStylesheetURL));
		return coll;
	}
}

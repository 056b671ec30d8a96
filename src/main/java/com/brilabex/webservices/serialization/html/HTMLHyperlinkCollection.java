/*
 * An ArrayList of hyperlinks whose put wraps a label and URL in one entry and appends it.
 */
package com.brilabex.webservices.serialization.html;

import java.util.ArrayList;

public final class HTMLHyperlinkCollection extends ArrayList<HTMLHyperlink>
{
	public void put(String sLabel, String sUrl)
	{
		this.add(new HTMLHyperlink(sLabel, sUrl));
	}
}

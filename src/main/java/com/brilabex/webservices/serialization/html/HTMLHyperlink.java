/*
 * Holds a label and a URL that only the constructor sets; the class has no setters, and the two
 * getters return the values exactly as they were passed, null included.
 */
package com.brilabex.webservices.serialization.html;

public final class HTMLHyperlink
{
	private String _label = null;
	private String _url = null;

	public HTMLHyperlink(String sLabel, String sUrl)
	{
		_label = sLabel;
		_url = sUrl;
	}

	public String getLabel()
	{
		return this._label;
	}

	public String getURL()
	{
		return this._url;
	}
}

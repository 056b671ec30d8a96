/*
 * Stores a meta tag's key value and its content and renders both as an attribute map. The map key
 * comes from getAttributeName, so a subclass can switch the key from name to http-equiv.
 */
package com.brilabex.webservices.serialization.html;

public class HTMLMetaTag
{
	public HTMLMetaTag(String sAttribute, String sContent)
	{
		_attribute = sAttribute;
		_content = sContent;
	}

	public String getAttribute()
	{
		return _attribute;
	}

	public String getContent()
	{
		return _content;
	}

	public HTMLTagAttributeCollection getAttributes()
	{
		HTMLTagAttributeCollection hmAttributes = new HTMLTagAttributeCollection();
		hmAttributes.put(getAttributeName(), getAttribute());
		hmAttributes.put(HTMLWriter.ATTRIBUTE_CONTENT, getContent());
		return hmAttributes;
	}

	public String getAttributeName()
	{
		return HTMLWriter.ATTRIBUTE_NAME;
	}

	private String _attribute = null;
	private String _content = null;
}

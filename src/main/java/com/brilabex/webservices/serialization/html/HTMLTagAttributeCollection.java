/*
 * Maps attribute names to values. An attribute counts as valid only when its key is present with a
 * non-null value.
 */
package com.brilabex.webservices.serialization.html;

import java.util.HashMap;

@SuppressWarnings("serial")
public final class HTMLTagAttributeCollection extends HashMap<String, Object>
{
	public boolean hasValidAttribute(String sAttribute)
	{
		Object o = get(sAttribute);
		return (o != null);
	}
}

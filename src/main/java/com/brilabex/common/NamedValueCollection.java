/*
 * Maps strings to arbitrary values; getValueWithDefault returns the fallback both when a key is
 * absent and when it maps to null.
 */
package com.brilabex.common;

import java.util.HashMap;

@SuppressWarnings("serial")
public final class NamedValueCollection extends HashMap<String, Object>
{
	public Object getValue(String name)
	{
		return this.get(name);
	}
	
	public Object getValueWithDefault(String name, Object defaultValue)
	{
		Object val = this.get(name);
		if (val == null)
			return defaultValue;
			
		return val;
	}
}

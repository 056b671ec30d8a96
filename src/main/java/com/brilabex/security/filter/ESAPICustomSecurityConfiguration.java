/*
 * Supplies ESAPI configuration values from a map of properties copied at construction. A lazily
 * created singleton copies whatever getESAPIProperties returns, while a protected constructor
 * copies a caller-supplied set. The typed getESAPIProperty overloads go through getProperty and
 * fall back to their default when the key is missing or, for booleans and integers, the value
 * cannot be parsed.
 */
package com.brilabex.security.filter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.owasp.esapi.SecurityConfiguration;
import org.owasp.esapi.reference.DefaultSecurityConfiguration;

public class ESAPICustomSecurityConfiguration extends DefaultSecurityConfiguration
{
	private Map<String,String> _propertiesMap = new ConcurrentHashMap<String,String>();
	/**
	 * Volatile so that threads passing the unlocked check see a fully constructed instance.
	 */
	private static volatile ESAPICustomSecurityConfiguration instance = null;

	public static SecurityConfiguration getInstance()
	{
	
		if (instance == null)
		{
			synchronized( ESAPICustomSecurityConfiguration.class) 
			{
				// Rechecked under the lock because another thread may have created the instance
				// while this one waited.
				if (instance == null)
				{
					instance = new ESAPICustomSecurityConfiguration();
				}
			}
		}
		
		return instance;
	}

		private ESAPICustomSecurityConfiguration()
		{
			Properties props = getESAPIProperties();
			for ( Object prop : props.keySet())
			{
				// Keys and values must be Strings or the cast throws ClassCastException.
				_propertiesMap.put( (String)prop, (String)props.get(prop));
			}
		}

		protected ESAPICustomSecurityConfiguration(Properties props) 
		{
			super(props);
			for ( Object prop : props.keySet())
			{
				_propertiesMap.put( (String)prop, (String)props.get(prop));
			}
			
		}

		public String getProperty(String key) 
		{
			String value = null;
			
			// the map is not yet initialized while the superclass constructor runs
			if (_propertiesMap == null)
			{
				value = this.getESAPIProperties().getProperty(key);
			}
			else
			{
				value =  _propertiesMap.get(key);
			}
			
			return value;
		}

		protected String getESAPIProperty(String key, String def) 
			{
			String value = getProperty(key);
			if (value == null) {
				value = def;
			}
			
			return value;
			}
		
		protected boolean getESAPIProperty(String key, boolean def) 
			{
			String property = getProperty(key);
			if (property == null) {
				return def;
			}
			// Only true/yes and false/no in any case are recognized; a value such as "on" returns
			// def.
			if (property.equalsIgnoreCase("true") || property.equalsIgnoreCase("yes")) {
				return true;
			}
			if (property.equalsIgnoreCase("false") || property.equalsIgnoreCase("no")) {
				return false;
			}
			
			return def;
			}
		
		protected int getESAPIProperty(String key, int def) 
			{
			int rv = def;
			String property = getProperty(key);
			if (property == null) {
				return def;
			}
				try {
				    // "12" gives 12, while "12ms" leaves def in place.
				    rv = Integer.parseInt(property);
				} catch (NumberFormatException e) {
				    // fall back to the default value
				}
				return rv;
			}
		
		protected List<String> getESAPIProperty(String key, List<String> def) 
			{
			String property = getProperty(key);
			if (property == null) {
				return def;
			}
			// Parts are not trimmed: "a, b" gives "a" and " b", an empty value gives one empty
			// element, and the returned list is fixed-size.
			String[] parts = property.split(",");
			return Arrays.asList(parts);
			}
	}

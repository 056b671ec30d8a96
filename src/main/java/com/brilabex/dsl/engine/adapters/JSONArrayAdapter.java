package com.brilabex.dsl.engine.adapters;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

/**
 * A JSONArray that shares the backing list of another JSONArray and
 * can convert its elements to a Javascript NativeArray.
 */
public class JSONArrayAdapter extends JSONArray
{
	private Scriptable scope;
	
	public JSONArrayAdapter(Scriptable scope, JSONArray target)
	{
		this.scope = scope;
		// The backing list is shared, not copied, so changes through either array show in both.
		this.transferSourceReferenceToTarget(target, this);
	}
	
	private void transferSourceReferenceToTarget(JSONArray source, JSONArray target)
	{
		try
		{
			String memberName = null;
			
			//find the ArrayList member declared in JSONArray
			Field[] streamFields = JSONArray.class.getDeclaredFields();
			// If several ArrayList fields exist, the last one declared wins.
			for(Field streamField : streamFields)
			{
				if("java.util.ArrayList".equals(streamField.getType().getName()))
				{
					memberName = streamField.getName();
				}
			}
			// The search starts at the source's runtime class and climbs its superclasses.
			Field stream = this.findField(source.getClass(), memberName);
			
			// Accessibility is reset afterwards only when this code changed it.
			boolean isAccessible = stream.isAccessible();
			if(!isAccessible)
			{
				//temporarily make this accessible
				stream.setAccessible(true);
				stream.set(target, stream.get(source));
				//set back to original
				stream.setAccessible(false);
			}
			else
			{
				//if it was already accessible then we don't touch it
				stream.set(target, stream.get(source));
			}
		}
		catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	private Field findField(Class<?> type, String name) throws NoSuchFieldException, SecurityException
	{
		Field streamField = null;
		try
		{
			streamField = type.getDeclaredField(name);
		}
		catch(NoSuchFieldException e)
		{
			if(type.getSuperclass() != null)
			{
				streamField = this.findField(type.getSuperclass(), name);
			}
			else
			{
				// Thrown once no class up the hierarchy declares the field.
				throw e;
			}
		}
		catch(SecurityException e)
		{
			throw e;
		}
		return streamField;
	}

	/**
	 * Builds a script array. Nested arrays and objects are wrapped in adapters that carry
	 * emptyObjectCode, and other elements are added unchanged.
	 */
	public NativeArray toJSON(String emptyObjectCode) 
	{
		Iterator<Object> it = this.iterator();
		List<Object> list = new ArrayList<Object>();
		while(it.hasNext())
		{
			Object o = it.next();
			
			//null and JSONObject.NULL elements become null
			if( o == null || JSONObject.NULL.equals(o))
			{
				list.add(null);
			}
			else if(o instanceof JSONArray)
			{
				list.add(new BrilabexJSONArrayAdapter(scope, o, null, emptyObjectCode));
			}
			else if(o instanceof JSONObject)
			{
				list.add(new BrilabexJSONObjectAdapter(scope, o, null, emptyObjectCode));
			}
			else
				list.add(o);
		}
		return new NativeArray(list.toArray());
	}
}

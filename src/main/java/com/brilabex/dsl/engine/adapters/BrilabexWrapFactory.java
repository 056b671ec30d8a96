/*
 * Turns Java values handed to the Rhino script engine into script objects. wrap catches
 * WrappableProperty values, which carry an owner and property name, and sends the rest to Rhino's
 * default wrapping, which calls wrapAsJavaObject for plain Java objects. wrapAsJavaObject picks an
 * adapter by the runtime type of the value. XML and DateTime values become native script objects
 * built through the scope's constructors. Property values get the same adapters but keep their
 * property name, and any resulting ChangeStatePublisher is registered with BindingContext against
 * the owning object.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.XMLPrimitive;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;
import org.w3c.dom.Document;

/**
 * This class wraps brilabex data types for use in the DSL.
 */
public final class BrilabexWrapFactory extends WrapFactory
{

	public BrilabexWrapFactory()
	{
		// With primitive wrapping off, Java strings, numbers and booleans returned to scripts
		// become script primitives instead of wrapped Java objects.
		setJavaPrimitiveWrap(false);
	}
	
	@Override
	public Object wrap(Context cx, Scriptable scope, Object obj, @SuppressWarnings("rawtypes") Class staticType)
	{
		// Only WrappableProperty gets special handling here; anything else, including a bare
		// value, takes the standard Rhino path.
		if (obj instanceof WrappableProperty)
			return wrapInternalProperty(cx, scope, (WrappableProperty)obj, staticType);
		return super.wrap(cx, scope, obj, staticType);
	}

	@Override
	public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, @SuppressWarnings("rawtypes") Class staticType)
	{
		// The instanceof chain runs top to bottom and the first match wins, so an object that is
		// both a Map and a List gets a MapAdapter. Adapters made here get a null property name
		// because the value is not attached to an owner.
		if (javaObject instanceof ValueCollection)
			return new BrilabexValueCollectionAdapter(scope, javaObject, staticType, null);
		else if (javaObject instanceof InfoTable)
			return new BrilabexInfoTableAdapter(scope, javaObject, staticType, null);
		else if (javaObject instanceof JSONObject)
			return new BrilabexJSONObjectAdapter(scope, javaObject, staticType, null);
		else if (javaObject instanceof JSONArray)
		{
			// The JSONArray is first put in a JSONArrayAdapter, and that adapter, not the raw
			// array, is what BrilabexJSONArrayAdapter wraps.
			JSONArrayAdapter jsonArray = new JSONArrayAdapter(scope, (JSONArray)javaObject);
			return new BrilabexJSONArrayAdapter(scope, jsonArray, staticType, null);
		}
		else if (javaObject instanceof RootEntity)
		{
			// Entities without an ID are not wrapped
			if(((RootEntity)javaObject).getID() != null)
				return new BrilabexEntityAdapter(scope, javaObject, staticType, null);
			else
				return new NativeJavaObject(scope, javaObject, staticType);
		}
		else if (javaObject instanceof RootEntityCollection)
			return new BrilabexEntityCollectionAdapter(scope, javaObject, staticType);
		else if (javaObject instanceof Map)
			return new MapAdapter(scope, javaObject, staticType, null);
		else if (javaObject instanceof List)
			return new ListAdapter(scope, javaObject, staticType, null);
		else if (javaObject instanceof VTQ)
			return new VTQAdapter(scope, javaObject, staticType, null);
		else if (javaObject instanceof XMLPrimitive)
		{
			// The XML text is passed to the scope's XML constructor, so scripts get a native XML
			// object; this needs an XML constructor in the scope.
			Object[] args = new Object[1];
			args[0] = ((XMLPrimitive)javaObject).getValue();
			return cx.newObject(scope, "XML", args);
		}	
		else if (javaObject instanceof Document)
		{
			Object[] args = new Object[1];
			args[0] = (Document)javaObject;
			return cx.newObject(scope, "XML", args);
		}				
		else if (javaObject instanceof DateTime)
		{
			Object[] args = new Object[1];
			// The epoch milliseconds go to the script Date constructor, so only the instant
			// carries over, not the DateTime's time zone.
			args[0] = new Long(((DateTime)javaObject).getMillis());	// Pass the milliseconds down to the Date constructor 
			return cx.newObject(scope, "Date", args);
		}
		else
			return new NativeJavaObject(scope, javaObject, staticType);
	}

	/**
	 * Handles fewer types than wrapAsJavaObject: entities, XML and DateTime values fall to
	 * super.wrap, which reaches wrapAsJavaObject and loses the property name.
	 */
	private Object wrapInternalProperty(Context cx, Scriptable scope, WrappableProperty prop, @SuppressWarnings("rawtypes") Class staticType)
	{
		Object instance = prop.getPropInstance();
		Object result = null;
		if(instance instanceof InfoTable)
			result = new BrilabexInfoTableAdapter(scope, instance, staticType, prop.getPropName());
		else if(instance instanceof JSONObject)
			result = new BrilabexJSONObjectAdapter(scope, instance, staticType, prop.getPropName());
		else if(instance instanceof JSONArray)
		{
			JSONArrayAdapter jsonArray = new JSONArrayAdapter(scope, (JSONArray)instance);
			result = new BrilabexJSONArrayAdapter(scope, jsonArray, staticType, prop.getPropName());
		}
		else if(instance instanceof ValueCollection)
			result = new BrilabexValueCollectionAdapter(scope, instance, staticType, prop.getPropName());
		else if(instance instanceof Map)
			result = new MapAdapter(scope, instance, staticType, prop.getPropName());
		else if(instance instanceof List)
			result = new ListAdapter(scope, instance, staticType, prop.getPropName());
		else if(instance instanceof VTQ)
			result = new VTQAdapter(scope, instance, staticType, prop.getPropName());
		else
			result = super.wrap(cx, scope, instance, staticType);
		
		// Set the change listener
		if(result instanceof ChangeStatePublisher)
			BindingContext.addMappingToContext((ChangeStatePublisher)result, prop.getOwner(), prop.getPropName());

		// Before this return, any adapter that publishes changes has been mapped in BindingContext
		// to the owner and property name, so later edits can reach the parent.
		return result;
	}
}

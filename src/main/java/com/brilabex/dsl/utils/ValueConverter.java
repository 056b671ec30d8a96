/*
 * Turns Rhino script values into org.json structures. NativeObjectToJSON and NativeArrayToJSON
 * walk properties and elements and hand each value to ValueToJSONObject. ValueToJSONObject calls
 * back into those two for nested objects and arrays, so a whole script object graph becomes nested
 * JSONObject and JSONArray values. Dates become epoch milliseconds, XML becomes its outer XML
 * text, InfoTables become their JSON form, and adapter wrappers yield the JSON they hold. Function
 * references and INotScriptFriendly objects are rejected with a forbidden InvalidRequestException.
 * The scope argument is used only for array element lookups and is otherwise just passed down.
 */
package com.brilabex.dsl.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.INotScriptFriendly;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.dsl.engine.adapters.BaseFunction;
import com.brilabex.dsl.engine.adapters.BrilabexJSONArrayAdapter;
import com.brilabex.dsl.engine.adapters.BrilabexJSONObjectAdapter;
import com.brilabex.dsl.engine.adapters.VirtualEventFunction;
import com.brilabex.dsl.engine.adapters.VirtualFunction;
import com.brilabex.types.InfoTable;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.xmlimpl.XMLLibImpl;
import org.w3c.dom.Node;

public class ValueConverter
{
    /**
     * String ids keep their name as the key, and integer ids become decimal-string keys. Undefined
     * values are left out rather than written as JSON null, and so are values whose conversion
     * yields null.
     */
    public static JSONObject NativeObjectToJSON(NativeObject nativeObject, Scriptable scope) throws Exception
    {
        Object[] propertyID = nativeObject.getIds();

        org.json.JSONObject json = JSONUtilities.createJSON();

        for (Object property : propertyID)
        {
            if ( property instanceof String )
            {
                Object oRawValue = nativeObject.get((String)property, null);
                
                if ( !( oRawValue instanceof Undefined ) )
                {
                    Object oPropertyValue = null;
                    
                    // Integer and Long values are converted to their own classes, so the numeric
                    // type survives instead of taking the generic Object conversion below.
                    if ( oRawValue instanceof Integer )
                    {
                        // Convert explicitly to an Integer
                        oPropertyValue = Context.jsToJava(oRawValue, ScriptRuntime.IntegerClass);
                    }
                    else if ( oRawValue instanceof Long )
                    {
                    	// Convert explicitly to a Long
                        oPropertyValue = Context.jsToJava(oRawValue, ScriptRuntime.LongClass);
                    }
                    else if ( oRawValue instanceof IdScriptableObject && ((IdScriptableObject)oRawValue).getClassName().equals("Boolean" ) )
                    {
                    	// Handle the case where we have an object wrapping a NativeBoolean.  For instance,
                    	// new Boolean(true).
                    	oPropertyValue = ((IdScriptableObject)oRawValue).getDefaultValue(ScriptRuntime.BooleanClass);
                    }
                    else {
                        // Everything not matched above goes through Rhino's generic conversion
                        // with Object as the target.
                        oPropertyValue = Context.jsToJava(oRawValue, ScriptRuntime.ObjectClass);
                    }
                    
                    // Skipping null here means the key is absent from the JSON rather than present
                    // with a null value.
                    if ( oPropertyValue != null )
                    {
                        json.put((String)property, ValueToJSONObject(oPropertyValue, scope));
                    }
                } 
            }
            else if ( property instanceof Integer )
            {
                // handle the case where someone uses an index within [] to set a key value in a NativeObject.
                Object oRawValue = nativeObject.get((Integer) property, null);
                
                if ( !( oRawValue instanceof Undefined ) )
                {
                    Object oPropertyValue = Context.jsToJava(oRawValue, ScriptRuntime.ObjectClass);
                    
                    if ( oPropertyValue != null )
                    {                                        
                        // An integer key from script such as obj[3] = "a" is written under the key
                        // "3".
                        json.put(Integer.toString( ( (Integer)property).intValue() ), ValueToJSONObject(oPropertyValue, scope));
                    }
                }
            }
        }

        return json;
    }

    /**
     * The checks run in order and the first match wins. Null in gives null out, and unmatched
     * values are returned unchanged for the JSON library to handle.
     */
    public static Object ValueToJSONObject(Object oPropertyValue, Scriptable scope) throws Exception 
    {
        if (oPropertyValue == null) 
        {
            return null;
        }
        
        else if (oPropertyValue instanceof org.mozilla.javascript.NativeObject)
        {
            // Nested objects and arrays recurse, so the depth of the output follows the depth of
            // the script value.
            return NativeObjectToJSON((org.mozilla.javascript.NativeObject)oPropertyValue, scope);
        }
        else if (oPropertyValue instanceof org.mozilla.javascript.NativeArray)
        {
            return NativeArrayToJSON((org.mozilla.javascript.NativeArray)oPropertyValue, scope);
        }
        else if (oPropertyValue.getClass().getName().endsWith("NativeDate"))
        {
            // We'll serialize dates into milliseconds since the epoch
            return new Long(new Double(org.mozilla.javascript.ScriptRuntime.toNumber(oPropertyValue)).longValue());
        }
        
        else if (oPropertyValue.getClass().getName().endsWith("XML"))
        {
            // XML is detected by a class-name suffix and serialized as its outer XML string.
            Node node = org.mozilla.javascript.xmlimpl.XMLLibImpl.toDomNode(oPropertyValue);
            return XMLUtilities.outerXML(node);
        }
        else if (oPropertyValue instanceof DateTime)
        {
            // Joda DateTime is encoded the same way as script dates, as epoch milliseconds.
            return new Long(((DateTime)oPropertyValue).getMillis());
        }
        else if (oPropertyValue instanceof InfoTable)
        {
            // An empty options array means the InfoTable is serialized with its default settings.
            SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
            
            return ((InfoTable)oPropertyValue).toJSON(options);
        }        
        else if (oPropertyValue instanceof BrilabexJSONObjectAdapter)
        {
            // Adapters already wrap JSON, so their underlying object is returned directly without
            // a copy step here.
            return ((BrilabexJSONObjectAdapter)oPropertyValue).getJSONObject();
        }
        else if (oPropertyValue instanceof BrilabexJSONArrayAdapter)
        {
            return ((BrilabexJSONArrayAdapter)oPropertyValue).getJSONArray();
        }
        else if (oPropertyValue instanceof INotScriptFriendly)
        {
            // Objects marked INotScriptFriendly are refused with a forbidden status rather than
            // serialized.
            throw new InvalidRequestException("Invalid Reference to Object In Script", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);            
        }
        else if (oPropertyValue.getClass().getName().startsWith("org.mozilla.javascript.gen"))
        {
            // Classes in Rhino's generated-code package are compiled script functions, which are
            // treated like the function types rejected below.
            throw new InvalidRequestException("Invalid Reference to Function", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
        else if ( oPropertyValue instanceof BaseFunction )
        {
            throw new InvalidRequestException("Invalid Reference to Function", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
        else if ( oPropertyValue instanceof VirtualFunction )
        {
            throw new InvalidRequestException("Invalid Reference to Function", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
        else if ( oPropertyValue instanceof VirtualEventFunction )
        {
            throw new InvalidRequestException("Invalid Reference to Function", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }

        // Any other value is returned unchanged
        return oPropertyValue;
    }

    /**
     * Elements are read from index 0 up to the array length, in order, and each is converted with
     * ValueToJSONObject. The length is narrowed to int before the loop.
     */
    public static JSONArray NativeArrayToJSON(org.mozilla.javascript.NativeArray array, Scriptable scope) throws Exception
    {
        int nItems = (int)array.getLength();

        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < nItems; i++)
        {
            Object item = array.get(i, scope);

            jsonArray.put(ValueToJSONObject(item, scope));
        }

        return jsonArray;        
    }

}

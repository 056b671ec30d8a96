/*
 * Lets scripts read and write a JSONObject as if it were a plain script object, with each key a
 * property. Reads wrap the stored value together with this adapter and its key, while writes
 * convert script objects and arrays to their JSON forms before storing them. Each successful
 * delete or put then reports the adapter to BindingContext, and errors are rethrown as script
 * runtime exceptions.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.dsl.engine.DSLConverter;
import com.brilabex.dsl.utils.ValueConverter;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public final class BrilabexJSONObjectAdapter extends BaseAdapter {	
	BrilabexJSONObjectAdapter(Scriptable scope, Object prop, Class staticType, String propertyName) {
		super(scope, prop, staticType, propertyName);
    	}
    
	public JSONObject getJSONObject() {
		return (JSONObject)javaObject;
	}

	public void delete(String name) {
		try {
			getJSONObject().remove(name);
			notifyOnUpdate();
		} catch (RuntimeException e) {
			Context.throwAsScriptRuntimeEx(e);
		}
	}

    @Override
	public Object get(String name, Scriptable start) {
    	try {
    		// opt returns null only for an absent key, so a missing key reads as NOT_FOUND while a
    		// stored JSONObject.NULL is still wrapped and returned.
    		Object value = getJSONObject().opt(name);
    		if (value == null)
    			return Scriptable.NOT_FOUND;
    		else {
    			Context cx = Context.getCurrentContext();
    			return cx.getWrapFactory().wrap(cx, this, new WrappableProperty(this, value, name), null);
    		}
    	} catch (Exception e) {
    		Context.throwAsScriptRuntimeEx(e);
		return Scriptable.NOT_FOUND;
    	}	
    }
    
    /*
     * @see org.mozilla.javascript.ScriptableObject#getClassName()
     */
    @Override
    public String getClassName() {
        return "BrilabexJSONObjectAdapter";
    }

    @Override
    public Object[] getIds() {
    	// JSONObject.getNames returns null for an object with no keys; that case maps to an empty
    	// id array so enumeration yields nothing.
    	String[] ids = JSONObject.getNames(getJSONObject());
    	Object[] obj_ids;
    	if (ids == null)
    		obj_ids = new Object[0];
    	else {
    		obj_ids = new Object[ids.length];
    		for (int i = 0; i < ids.length; i ++)
    			obj_ids[i] = ids[i];
    	}
    	
        return obj_ids;
    }

    @Override
    public boolean has(String name, Scriptable start ) {
    	// Presence is decided by the JSON keys alone; properties of the base adapter are not
    	// consulted.
    	return getJSONObject().has(name);
    }

    @Override
	public void put(String name, Scriptable start, Object initialValue) {
		try {

			Object convertedValue;

			// Script objects and arrays become a JSONObject or JSONArray so nested values are
			// stored as JSON; anything else is unwrapped and normalized by DSLConverter.
			if (initialValue instanceof NativeObject) {
				convertedValue = ValueConverter.NativeObjectToJSON((NativeObject) initialValue, start);			}
			else if (initialValue instanceof NativeArray) {
				convertedValue = ValueConverter.NativeArrayToJSON((NativeArray) initialValue, start);
			} 
			else {
				Object javaObject = Context.jsToJava(initialValue,ScriptRuntime.ObjectClass);
				convertedValue = DSLConverter.convert(javaObject, start);

			}

			// org.json's put removes the key when the converted value is null.
			getJSONObject().put(name, convertedValue);
			notifyOnUpdate();

		} catch (Exception e) {
			Context.throwAsScriptRuntimeEx(e);
		}
	}

    @Override
    public String toString() {
    	return JSONUtilities.writeJSON((JSONObject)javaObject);
    }
    
    /**
    Notifies the binding context that this object changed.
    **/
    private void notifyOnUpdate() {
		BindingContext.notifyInContext(this);
	}
	
    @Override
    public void notifyOnChange(String name , Scriptable start,  Object value ){
		notifyOnUpdate();
    }

}

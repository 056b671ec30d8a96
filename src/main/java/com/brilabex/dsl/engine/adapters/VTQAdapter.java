/*
 * Exposes a VTQ value to scripts as a read-only object with three properties: value, quality and
 * time. get builds each property on demand: value is the VTQ value serialized to JSON, quality is
 * the enum name, and time is the raw time. It wraps the result through the current context's wrap
 * factory as a WrappableProperty owned by this adapter. Names outside the three return NOT_FOUND,
 * and writes and deletes do nothing.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.HashSet;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Wrapper for VTQ Object
 */
public final class VTQAdapter extends BaseAdapter
{

	/**
	 * getIds returns this array for enumeration, while the set below serves the membership checks
	 * in get and has.
	 */
	private static final String[] DEFAULT_PROPERTIES = {"value", "quality", "time"};
	private static HashSet<String> _idProperties = new HashSet<String>();
	private Object[] _ids = DEFAULT_PROPERTIES;
	
	/**
	 * Fills the lookup set with the same three names as DEFAULT_PROPERTIES; the two must stay in
	 * step.
	 */
	static
	{
		_idProperties.add("value");
		_idProperties.add("quality");
		_idProperties.add("time");
	}
	
	VTQAdapter(Scriptable scope, Object prop, Class staticType, String propertyName)
	{
		super(scope, prop, staticType, propertyName);
	}

	private VTQ getVTQ()
	{
		// The cast holds because BrilabexWrapFactory builds this adapter only for VTQ instances.
		return (VTQ)this.javaObject;
	}
	
	/* (non-Javadoc)
	 * @see org.mozilla.javascript.ScriptableObject#delete(java.lang.String)
	 */
	public void delete(String name)
	{
		
	}

	/* (non-Javadoc)
	 * @see org.mozilla.javascript.ScriptableObject#get(java.lang.String, org.mozilla.javascript.Scriptable)
	 */
	@Override
	public Object get(String name, Scriptable start)
	{
		try
		{
			if(_idProperties.contains(name))
			{
				Object value = null;
				if(name.equals("value"))
				{
					// Empty serialization options are used, so the value property is the VTQ
					// value's default JSON form.
					SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
					value = getVTQ().getValue().toJSON(options);
				}
				else if(name.equals("quality"))
					value = getVTQ().getQuality().name();
				else if(name.equals("time"))
					value = getVTQ().getTime();
				
				Context cx = Context.getCurrentContext();
				// Wrapping as a WrappableProperty with this adapter as owner lets the factory
				// register the child's changes back to this VTQ.
				return cx.getWrapFactory().wrap(cx, this, new WrappableProperty(this, value, name), null);
			}
			else
				return NOT_FOUND;
		}
		catch(Exception e)
		{
			// throwAsScriptRuntimeEx always throws, so the return after it only satisfies the
			// compiler.
			Context.throwAsScriptRuntimeEx(e);
			return NOT_FOUND;
		}
	}

	/* (non-Javadoc)
	 * @see org.mozilla.javascript.ScriptableObject#getClassName()
	 */
	public String getClassName()
	{
		return "BrilabexVTQObject";
	}

	/* (non-Javadoc)
	 * @see org.mozilla.javascript.ScriptableObject#getIds()
	 */
	public Object[] getIds()
	{
		return this._ids;
	}

	/* (non-Javadoc)
	 * @see org.mozilla.javascript.ScriptableObject#has(java.lang.String, org.mozilla.javascript.Scriptable)
	 */
	@Override
	public boolean has(String name, Scriptable start)
	{
		// The three VTQ names count as present even though no property slots exist for them; other
		// names defer to the base class.
		if(_idProperties.contains(name))
			return true;
		else
			return super.has(name, start);
	}

	/* (non-Javadoc)
	 * @see org.mozilla.javascript.ScriptableObject#put(java.lang.String, org.mozilla.javascript.Scriptable, java.lang.Object)
	 */
	@Override
	public void put(String name, Scriptable start, Object value)
	{
		
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return this.javaObject.toString();
	}

	@Override
	public void notifyOnChange(String name, Scriptable start, Object value)
	{
		// The changed name and value are ignored: any child change reports this whole adapter to
		// BindingContext.
		BindingContext.notifyInContext(this);
	}
}

package com.brilabex.dsl.engine.adapters;

import com.brilabex.dsl.engine.DSLConverter;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
 * Exposes a java.util.Map to scripts with its keys as properties. Values written by a script are
 * unwrapped and normalised by DSLConverter before they are stored.
 */
public final class MapAdapter extends BaseAdapter {
	MapAdapter(Scriptable scope, Object prop, Class staticType, String propertyName) {
		super(scope, prop, staticType, propertyName);
	}

	@SuppressWarnings("unchecked")
	private Map<Object, Object> getMap() {
		return (Map<Object, Object>) javaObject;
	}

	@Override
	public void delete(String name) {
		try {
			// The property name is used as a String key, so entries under keys of other types
			// cannot be reached by name.
			getMap().remove(name);
			notifyOnUpdate();
		} catch (RuntimeException e) {
			Context.throwAsScriptRuntimeEx(e);
		}
	}

	@Override
	public Object get(String name, Scriptable start) {
		Object value = getMap().get(name);
		// A missing key, or one holding null, falls through to the Java members of the map.
		if (value == null)
			return super.get(name, start);
		Context cx = Context.getCurrentContext();
		return cx.getWrapFactory().wrap(cx, this, new WrappableProperty(this, value, name), null);
	}

	@Override
	public String getClassName() {
		return "BrilabexMapAdapter";
	}

	@Override
	public Object[] getIds() {
		// Ids are the map's keys as they are, so they need not be strings.
		return getMap().keySet().toArray();
	}

	@Override
	public boolean has(String name, Scriptable start) {
		// A key mapped to null still reports true here, although get falls through to the Java
		// members for it.
		return getMap().containsKey(name) || super.has(name, start);
	}

	@Override
	public void put(String name, Scriptable start, Object value) {
		try {
			Object javaValue = Context.jsToJava(value, ScriptRuntime.ObjectClass);
			// If conversion throws, nothing is stored and no update is notified.
			getMap().put(name, DSLConverter.convert(javaValue, start));
			notifyOnUpdate();
		} catch (Exception e) {
			Context.throwAsScriptRuntimeEx(e);
		}
	}

	@Override
	public String toString() {
		return javaObject.toString();
	}

	private void notifyOnUpdate() {
		BindingContext.notifyInContext(this);
	}

	@Override
	public void notifyOnChange(String name, Scriptable start, Object value) {
		notifyOnUpdate();
	}
}

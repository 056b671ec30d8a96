/*
 * Lets Rhino scripts read and change a Java list held in javaObject. Reads wrap each element in a
 * WrappableProperty that carries its index. Writes unwrap the script value and normalise it with
 * DSLConverter. Each successful change, and each change reported through notifyOnChange, ends in
 * BindingContext.notifyInContext. The get and put methods rely on a current Rhino Context.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.dsl.engine.DSLConverter;

import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
 * Exposes a java.util.List to scripts by index, with length always read from the list. Writing
 * at the index equal to the length appends.
 */
public final class ListAdapter extends BaseAdapter {
	ListAdapter(Scriptable scope, Object prop, Class staticType, String propertyName) {
		super(scope, prop, staticType, propertyName);
	}

	@SuppressWarnings("unchecked")
	private List<Object> getList() {
		return (List<Object>) javaObject;
	}

	@Override
	public boolean has(int index, Scriptable start) {
		// A negative or past-the-end index counts as absent, so get returns NOT_FOUND instead of
		// the list throwing.
		return index >= 0 && index < getList().size();
	}

	@Override
	public void delete(int index) {
		try {
			// Removing shifts later elements down by one. A failure becomes a script error and
			// sends no notification.
			getList().remove(index);
			notifyOnUpdate();
		} catch (RuntimeException e) {
			Context.throwAsScriptRuntimeEx(e);
		}
	}

	@Override
	public Object get(String name, Scriptable start) {
		// length is read from the list on every access; any other name is handled by BaseAdapter.
		if (name.equals("length")) {
			Context cx = Context.getCurrentContext();
			return cx.getWrapFactory().wrap(cx, this, getList().size(), null);
		}
		return super.get(name, start);
	}

	@Override
	public Object get(int index, Scriptable start) {
		if (!has(index, start))
			return Scriptable.NOT_FOUND;
		Context cx = Context.getCurrentContext();
		return cx.getWrapFactory().wrap(cx, this, new WrappableProperty(this, getList().get(index), index), null);
	}

	@Override
	public void put(int index, Scriptable start, Object value) {
		try {
			// The script value is first turned into a plain Java object, then normalised with
			// start as scope.
			Object javaValue = DSLConverter.convert(Context.jsToJava(value, ScriptRuntime.ObjectClass), start);
			// With size 3, a put at 3 appends (size 4) and a put at 1 replaces. A put at 5 goes to
			// set, and its exception is rethrown as a script error.
			if (index == getList().size())
				getList().add(javaValue);
			else
				getList().set(index, javaValue);
			notifyOnUpdate();
		} catch (Exception e) {
			Context.throwAsScriptRuntimeEx(e);
		}
	}

	@Override
	public String getClassName() {
		return "BrilabexListAdapter";
	}

	@Override
	public Object[] getIds() {
		// Ids are 0 to size-1 only, so enumeration never lists length.
		Object[] ids = new Object[getList().size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = i;
		return ids;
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

	/**
	 * Any element change notifies for the whole list, whatever the index.
	 */
	@Override
	public void notifyOnChange(int index, Scriptable start, Object value) {
		notifyOnUpdate();
	}
}

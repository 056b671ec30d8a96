package com.brilabex.dsl.engine.adapters;

import org.json.JSONArray;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Exposes a JSONArray to scripts by index, with length always read from the underlying array.
 */
public final class BrilabexJSONArrayAdapter extends BaseAdapter {
	BrilabexJSONArrayAdapter(Scriptable scope, Object prop, Class staticType, String propertyName) {
		super(scope, prop, staticType, propertyName);
	}

	public JSONArray getJSONArray() {
		return (JSONArray) javaObject;
	}

	/**
	 * Checks if this JSONArray contains the specified index.
	 *
	 * @see org.mozilla.javascript.ScriptableObject#has
	 */
	@Override
	public boolean has(int index, Scriptable start) {

		// Valid indexes are 0 to length - 1.
		return index >= 0 && index < getJSONArray().length();

	}

	/**
	 * Deletes an array element at an index.
	 *
	 * @see org.mozilla.javascript.ScriptableObject#delete
	 */
	@Override
	public void delete(int index) {
		try {
			// Later elements shift left by one. For example, removing index 1 from [a, b, c]
			// leaves [a, c].
			getJSONArray().remove(index);
			notifyOnUpdate();
		} catch (RuntimeException e) {
			Context.throwAsScriptRuntimeEx(e);
		}
	}

	/**
	 * Returns any property of this JSONArray.
	 *
	 * @see org.mozilla.javascript.ScriptableObject#get
	 */
	@Override
	public Object get(String name, Scriptable start) {
		try {
			// We will not cache length, and always get the length from JSONArray.
			if (name.equals("length")) {
				Context cx = Context.getCurrentContext();
				// The length is wrapped as a script value on every read, so it reflects removals
				// at once.
				return cx.getWrapFactory().wrap(cx, this, getJSONArray().length(), null);
			}
			return super.get(name, start);
		} catch (Exception e) {
			Context.throwAsScriptRuntimeEx(e);
			return Scriptable.NOT_FOUND;
		}
	}

	/**
	 * Get the array element at the specified index
	 *
	 * @see org.mozilla.javascript.ScriptableObject#get
	 */
	@Override
	public Object get(int index, Scriptable start) {
		Context cx = Context.getCurrentContext();

		try {
			// JSONArray.get throws JSONException for an index with no value. The script receives
			// it as a runtime error.
			return cx.getWrapFactory().wrap(cx, this, new WrappableProperty(this, getJSONArray().get(index), index), null);
		} catch (Exception e) {
			throw Context.throwAsScriptRuntimeEx(e);
		}
	}

	/**
	 * Required for all ScriptableObject. Mozilla JS uses this
	 * to determine the class type.
	 *
	 * @see org.mozilla.javascript.ScriptableObject#getClassName
	 */
	@Override
	public String getClassName()
	{
		return "ThingowrxJSONArrayAdapter";
	}

	/**
	 * All our properties are index
	 *
	 * @see org.mozilla.javascript.ScriptableObject#getIds
	 */
	@Override
	public Object[] getIds() {
		// Returning no ids means for-in enumerates nothing, even though index access works.
		return new Object[0];
	}

	/**
	 * Print our JSONArray, really helpful for debugging.
	 *
	 * @see org.mozilla.javascript.ScriptableObject#toString
	 */
	@Override
	public String toString() {
		return javaObject.toString();
	}

	/**
	 * Notifies the binding context that this array changed.
	 */
	private void notifyOnUpdate() {
		BindingContext.notifyInContext(this);
	}

	@Override
	public void notifyOnChange(String name , Scriptable start,  Object value ) {
		notifyOnUpdate();
	}

	@Override
	public void notifyOnChange(int name , Scriptable start,  Object value ) {
		notifyOnUpdate();
	}
}

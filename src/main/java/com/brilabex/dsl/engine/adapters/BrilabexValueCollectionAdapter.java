/*
 * Presents a ValueCollection, a map from names to typed primitives, to scripts as an object whose
 * properties are its entries. Reads unwrap the primitive and wrap its value together with this
 * adapter and the name, falling back to the base adapter when no value is stored. Writes pick a
 * primitive type for the value and store it under the name. Each delete and put then reports the
 * adapter to BindingContext, and errors become script runtime exceptions.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.dsl.engine.DSLConverter;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.XMLPrimitive;

import java.util.Date;

import org.joda.time.DateTime;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.xmlimpl.XMLLibImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class BrilabexValueCollectionAdapter extends BaseAdapter {
	BrilabexValueCollectionAdapter(Scriptable scope, Object prop, Class staticType, String propertyName) {
		super(scope, prop, staticType, propertyName);
	}

	@SuppressWarnings("unchecked")
	private ValueCollection getMap() {
		return (ValueCollection) javaObject;
	}

	@Override
	public void delete(String name) {
		try {
			getMap().remove(name);
			notifyOnUpdate();
		} catch (RuntimeException e) {
			Context.throwAsScriptRuntimeEx(e);
		}
	}

	@Override
	public Object get(String name, Scriptable start) {
		IPrimitiveType primitive = getMap().get(name);

		if (primitive != null) {
			// An entry whose primitive holds a null value is treated like a missing entry and
			// falls through to the base adapter.
			Object value = primitive.getValue();

			if (value != null) {
				Context cx = Context.getCurrentContext();
				return cx.getWrapFactory().wrap(cx, this, new WrappableProperty(this, value, name), null);
			}
		}

		return super.get(name, start);
	}

	@Override
	public String getClassName() {
		return "BrilabexRowObject";
	}

	@Override
	public Object[] getIds() {
		// The map's keys serve as the ids, so enumerating a row in script lists its entries.
		return getMap().keySet().toArray();
	}

	@Override
	public boolean has(String name, Scriptable start) {
		// Both map entries and base adapter properties count as present.
		return getMap().containsKey(name) || super.has(name, start);
	}


	@Override
	public void put(String name, Scriptable start, Object value) {
		try {
			// The script value is unwrapped and normalized by DSLConverter before its type is
			// examined.
			Object oValue = Context.jsToJava(value, ScriptRuntime.ObjectClass);
			oValue = DSLConverter.convert(oValue, start);

			IPrimitiveType existingValue = getMap().get(name);

			// An existing entry keeps its base type: if Count already holds a primitive, assigning
			// "7" converts the text to that type instead of storing a string.
			if (existingValue != null) {
				getMap().put(name, BaseTypes.ConvertToPrimitive(oValue, existingValue.getBaseType()));
			} else if (oValue instanceof Boolean) {
				getMap().put(name, BaseTypes.ConvertToPrimitive(oValue, BaseTypes.BOOLEAN));
			} else if (oValue instanceof Number) {
				getMap().put(name, BaseTypes.ConvertToPrimitive(oValue, BaseTypes.NUMBER));
			} else if (oValue instanceof Integer) {
				getMap().put(name, BaseTypes.ConvertToPrimitive(oValue, BaseTypes.INTEGER));
			} else if (oValue instanceof Long) {
				getMap().put(name, BaseTypes.ConvertToPrimitive(oValue, BaseTypes.LONG));
			} else if (oValue == null) {
				getMap().put(name, BaseTypes.ConvertToPrimitive(oValue, BaseTypes.STRING));
			} else if (oValue.getClass().getName().endsWith("NativeDate") || oValue instanceof DateTime || oValue instanceof Date) {
				getMap().put(name, BaseTypes.ConvertToPrimitive(oValue, BaseTypes.DATETIME));
			} else if (oValue.getClass().getName().endsWith("XML")) {
				Node node = XMLLibImpl.toDomNode(oValue);
				Document doc = XMLUtilities.createDocument();
				doc.appendChild(doc.importNode(node, true));
				getMap().put(name, new XMLPrimitive(doc));
			} else if (oValue instanceof Document) {
				getMap().put(name, new XMLPrimitive((Document) oValue));
			} else if (oValue instanceof Node) {
				Document doc = XMLUtilities.createDocument();
				doc.appendChild(doc.importNode((Node) oValue, true));
				getMap().put(name, new XMLPrimitive(doc));
			} else {
				// Any value not matched above is stored as a STRING primitive.
				getMap().put(name, BaseTypes.ConvertToPrimitive(oValue, BaseTypes.STRING));
			}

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

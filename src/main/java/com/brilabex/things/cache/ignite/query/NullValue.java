package com.brilabex.things.cache.ignite.query;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.IPrimitiveType;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Marks a property whose cached value is an explicit null, as opposed to an empty slot (a
 * property that was never cached). It only travels inside query rows and is replaced by null
 * before values leave the property value cache.
 */
public class NullValue implements IPrimitiveType<Object, Object> {
	private static final long serialVersionUID = 1L;

	@Override
	public IPrimitiveType<Object, Object> clone() {
		// The marker has no state, so a fresh instance equals this one.
		return new NullValue();
	}

	@Override
	public Object getSerializedValue() {
		return null;
	}

	@Override
	public Object getJSONSerializedValue() {
		return null;
	}

	@Override
	public String getStringValue() {
		return null;
	}

	@Override
	public Object getValue() {
		// A null value puts the marker in IgniteGenericSort's null branch, before any type check,
		// so it sorts with the nulls.
		return null;
	}

	@Override
	public void setValue(Object value) {
		throw new UnsupportedOperationException("A NullValue marker holds no value");
	}

	@Override
	public BaseTypes getBaseType() {
		return BaseTypes.NOTHING;
	}

	@Override
	public Node convertToXML(Element parent) {
		// The three writers throw, so a marker that reaches serialization fails instead of writing
		// a value.
		throw new UnsupportedOperationException("A NullValue marker is not serialized");
	}

	@Override
	public void writeToStream(EnhancedDataOutputStream dos) {
		throw new UnsupportedOperationException("A NullValue marker is not serialized");
	}

	@Override
	public void writeToGenerator(JsonGenerator generator) {
		throw new UnsupportedOperationException("A NullValue marker is not serialized");
	}

	/** All markers are equal; a marker sorts before any other value. */
	@Override
	public int compareTo(Object other) {
		return other instanceof NullValue ? 0 : -1;
	}

	@Override
	public int compare(Object first, Object second) {
		// Ignores both arguments, so every pair compares equal.
		return 0;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof NullValue;
	}

	@Override
	public int hashCode() {
		// A constant hash keeps hashCode consistent with equals, since every marker equals every
		// other.
		return 0;
	}
}

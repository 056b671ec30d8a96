package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;

import java.util.UUID;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * GUIDPrimitive.java
 * Primitive for GUID's (string values).
 */
public final class GUIDPrimitive implements IPrimitiveType<GUIDPrimitive, String>, Cloneable {
	/** The _value. */
	private String _value = "";
	
	/**
	 * Constructors
	 */
	public GUIDPrimitive() {
		
	}
	
	/**
	 * Instantiates a new guid primitive.
	 *
	 * @param value the value
	 */
	public GUIDPrimitive(String value) {
		setValue(value);
	}
	
	/**
	 * Gets the new guid.
	 *
	 * @return the new guid
	 */
	public static GUIDPrimitive getNewGUID() {
		// A random UUID in its standard 36-character hyphenated form.
		return new GUIDPrimitive(UUID.randomUUID().toString());
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getBaseType()
	 */
	public BaseTypes getBaseType() {
		return BaseTypes.GUID;
	}

	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getValue()
	 */
	public String getValue() {
		return _value;
	}

	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getStringValue()
	 */
	public String getStringValue() {
		return _value;
	}

	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#setValue(java.lang.Object)
	 */
	public void setValue(String value) {
		// value must not be null, since new String(null) throws. The field's empty-string default
		// covers the no-argument constructor.
		_value = new String(value);
	}

	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getSerializedValue()
	 */
	public Object getSerializedValue() {
		return _value;
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getJSONSerializedValue()
	 */
	@Override
	public Object getJSONSerializedValue() {
		return this.getSerializedValue();
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#writeToGenerator(com.fasterxml.jackson.core.JsonGenerator)
	 */
	@Override
	public void writeToGenerator(JsonGenerator generator) throws Exception {
		generator.writeString(getValue());
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object value) {
		// Case-insensitive, so "ABC" and "abc" compare as 0. The argument must be a String.
		return getValue().compareToIgnoreCase((String)value);
	}
	
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(GUIDPrimitive v1, GUIDPrimitive v2) {
		return v1.getValue().compareToIgnoreCase(v2.getValue());
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#convertToXML(org.w3c.dom.Element)
	 */
	public Node convertToXML(Element parent) {
		// Create, initialize, and return a cdata node with the string contents...
		return parent.getOwnerDocument().createCDATASection(_value);
	}
	
	/**
	 * Convert from object.
	 *
	 * @param data the data
	 * @return the guid primitive
	 */
	public static GUIDPrimitive convertFromObject(Object data) throws Exception {
		if (data instanceof String) {
			return new GUIDPrimitive((String)data);
		}
		else if (data instanceof DateTime) {
			// DateTime values are stored as their formatted date text.
			return new GUIDPrimitive(DateUtilities.formatDateTime((DateTime)data));
		}
		else if (data instanceof Document) {
			return convertFromXML(((Document) data).getDocumentElement());
		}
		// Best effort...
		return new GUIDPrimitive(data.toString());
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public GUIDPrimitive clone() {
		GUIDPrimitive object = new GUIDPrimitive();
		object.setValue(new String(_value));
		return object;
	}
	
	/**
	 * Creates new guid instances from XML.
	 *
	 * @param content the content
	 * @return the new guid
	 */
	public static GUIDPrimitive convertFromXML(Element content) {
		return new GUIDPrimitive(XMLUtilities.getNodeValue(content));
	}
	
	
	/**
	 * Creates new guid instances from stream.
	 *
	 * @param dis the dis
	 * @return the guid primitive
	 */
	public static GUIDPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception {
		// Reads a UTF-8 string, the layout writeToStream writes.
		return new GUIDPrimitive(dis.readUTF8());
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#writeToStream(com.brilabex.common.utils.EnhancedDataOutputStream)
	 */
	public void writeToStream(EnhancedDataOutputStream dos) throws Exception {
		dos.writeUTF8(getValue());
	}
}

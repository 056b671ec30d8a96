package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * BooleanPrimitive.java
 * Primitive for booleans.
 */
public final class BooleanPrimitive implements IPrimitiveType<BooleanPrimitive, Boolean>, Cloneable {
	
	/** The _value. */
	private Boolean _value;
	
	/**
	 * Constructors
	 */
	public BooleanPrimitive() {
		
	}
	
	/**
	 * Instantiates a new boolean primitive.
	 *
	 * @param value the value
	 */
	public BooleanPrimitive(Boolean value) {
		setValue(value);
	}

	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getValue()
	 */
	public Boolean getValue() {
		return _value;
	}	
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#setValue(java.lang.Object)
	 */
	public void setValue(Boolean value) {
		_value = value;
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getSerializedValue()
	 */
	public Object getSerializedValue() {
		return _value;
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#writeToGenerator(com.fasterxml.jackson.core.JsonGenerator)
	 */
	@Override
	public void writeToGenerator(JsonGenerator generator) throws Exception {
		generator.writeBoolean(getValue());
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getJSONSerializedValue()
	 */
	public Object getJSONSerializedValue() {
		return this.getSerializedValue();
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getStringValue()
	 */
	public String getStringValue() {
		// The default constructor leaves _value null, so this method, clone, writeToGenerator and
		// writeToStream need a value set first.
		return _value.toString();
	}
	
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(BooleanPrimitive v1, BooleanPrimitive v2) {
		return v1.getValue().compareTo(v2.getValue());
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object value) {
		// The argument must be a Boolean, not a BooleanPrimitive. Boolean ordering puts false
		// before true.
		return getValue().compareTo((Boolean)value);
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getBaseType()
	 */
	public BaseTypes getBaseType() {
		return BaseTypes.BOOLEAN;
	}
	
	
	/**
	 * Creates new boolean instances from object.
	 *
	 * @param data the data
	 * @return the new boolean
	 */
	public static BooleanPrimitive convertFromObject(Object data) throws Exception {
		if (data instanceof Boolean) {
			return new BooleanPrimitive((Boolean)data);
		}
		else if (data instanceof String) {
			return new BooleanPrimitive(StringUtilities.parseBoolean((String)data));
		}
		else if (data instanceof Integer) {
			// Numbers map to true when non-zero. For example, 0 and -0.0 give false, while 2 and
			// NaN give true.
			return new BooleanPrimitive(((Integer)data).intValue() != 0);
		}
		else if (data instanceof Long) {
			return new BooleanPrimitive(((Long)data).longValue() != 0);
		}
		else if (data instanceof Float) {
			return new BooleanPrimitive(((Float)data).floatValue() != 0);
		}
		else if (data instanceof Double) {
			return new BooleanPrimitive(((Double)data).doubleValue() != 0);
		}
		else if (data instanceof Document) {
			return convertFromXML(((Document) data).getDocumentElement());
		}
		BaseTypes.generateConversionException(data, BaseTypes.BOOLEAN);
		return null;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public BooleanPrimitive clone() {
		BooleanPrimitive object = new BooleanPrimitive();
		object.setValue(new Boolean(_value.booleanValue()));
		return object;
	}
	
	/**
	 * Creates new boolean instances from XML.
	 *
	 * @param content the content
	 * @return the new boolean
	 */
	public static BooleanPrimitive convertFromXML(Element content) {
		return new BooleanPrimitive(StringUtilities.parseBoolean(XMLUtilities.getNodeValue(content)));
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#convertToXML(org.w3c.dom.Element)
	 */
	public Node convertToXML(Element parent) {
		return parent.getOwnerDocument().createTextNode(getStringValue());
	}
	
	/**
	 * Create a new boolean value from a stream of data.
	 *
	 * @param dis the dis
	 * @return the new boolean primitive instance
	 */
	public static BooleanPrimitive readFromStream(EnhancedDataInputStream dis)	throws Exception {
		// Reads a single boolean, the layout writeToStream writes.
		return new BooleanPrimitive(dis.readBoolean());
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#writeToStream(com.brilabex.common.utils.EnhancedDataOutputStream)
	 */
	public void writeToStream(EnhancedDataOutputStream dos) throws Exception {
		dos.writeBoolean(getValue());
	}
}

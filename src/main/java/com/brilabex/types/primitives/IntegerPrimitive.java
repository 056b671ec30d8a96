/*
 * Holds one Integer and moves it between plain Java objects, JSON generator output, XML text nodes
 * and a four-byte binary stream. convertFromObject sends each accepted input type to a
 * constructor. convertFromXML reads back what convertToXML writes, and readFromStream reads back
 * what writeToStream writes.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps an Integer as a platform primitive. A new instance holds 0, never null, until setValue is
 * called.
 */
public final class IntegerPrimitive implements IPrimitiveType<IntegerPrimitive, Integer>, Cloneable
{
	private Integer _value = 0;

	public IntegerPrimitive()
	{
	}

	public IntegerPrimitive(Integer value)
	{
		setValue(value);
	}

	/**
	 * convertFromObject uses this constructor for any Number other than Integer, and also for the
	 * Double it parses from text.
	 */
	public IntegerPrimitive(Number value)
	{
		// intValue truncates toward zero and wraps longs outside the int range.
		setValue(value.intValue());
	}

	public BaseTypes getBaseType()
	{
		return BaseTypes.INTEGER;
	}

	public Integer getValue()
	{
		return _value;
	}

	/**
	 * No null check is made; a null value makes getStringValue, writeToStream and both comparisons
	 * throw NullPointerException when they unbox it.
	 */
	public void setValue(Integer value)
	{
		_value = value;
	}

	public Object getSerializedValue()
	{
		return _value;
	}

	public Object getJSONSerializedValue()
	{
		return getSerializedValue();
	}

	public void writeToGenerator(JsonGenerator generator) throws Exception
	{
		generator.writeNumber(getValue());
	}

	/**
	 * Expects a raw Integer, not an IntegerPrimitive. Any other type throws ClassCastException.
	 */
	public int compareTo(Object value)
	{
		return getValue().compareTo((Integer)value);
	}

	public int compare(IntegerPrimitive v1, IntegerPrimitive v2)
	{
		return v1.getValue().compareTo(v2.getValue());
	}

	public static IntegerPrimitive convertFromObject(Object data) throws Exception
	{
		if (data instanceof Integer)
		{
			return new IntegerPrimitive((Integer)data);
		}
		else if (data instanceof Boolean)
		{
			// true becomes 1 and false becomes 0; the int literal boxes to Integer, so the Integer
			// constructor is chosen.
			return new IntegerPrimitive(((Boolean)data).booleanValue() == true ? 1 : 0);
		}
		else if (data instanceof Number)
		{
			return new IntegerPrimitive((Number)data);
		}
		else if (data instanceof String)
		{
			// Text is parsed as a double first, so "12.7" gives 12, "-3.9" gives -3 through
			// intValue, and "1e3" is accepted as 1000.
			return new IntegerPrimitive(Double.parseDouble((String)data));
		}
		else if (data instanceof Document)
		{
			return IntegerPrimitive.convertFromXML(((Document)data).getDocumentElement());
		}
		else
		{
			BaseTypes.generateConversionException(data, BaseTypes.INTEGER);
		}
		// Reached only if generateConversionException returns instead of throwing.
		return null;
	}

	public IntegerPrimitive clone()
	{
		// Integer is immutable, so sharing the reference is enough for an independent copy.
		IntegerPrimitive object = new IntegerPrimitive();
		object.setValue(this._value);
		return object;
	}

	public String getStringValue()
	{
		return Integer.toString(_value);
	}

	public static IntegerPrimitive convertFromXML(Element content) throws Exception
	{
		// This uses parseInt, so text such as "12.7", which the string path of convertFromObject
		// accepts, throws NumberFormatException here.
		return new IntegerPrimitive(Integer.parseInt(XMLUtilities.getNodeValue(content)));
	}

	public Node convertToXML(Element parent)
	{
		Document doc = parent.getOwnerDocument();
		// The node is created in parent's document but is not appended; the caller attaches it.
		return doc.createTextNode(this.getStringValue());
	}

	public static IntegerPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception
	{
		IntegerPrimitive primitive = new IntegerPrimitive();
		primitive.setValue(dis.readInt());
		return primitive;
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception
	{
		// Writes 4 bytes, and must stay in step with readInt in readFromStream.
		dos.writeInt(this._value);
	}
}

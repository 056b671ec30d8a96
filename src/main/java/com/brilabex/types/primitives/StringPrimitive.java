/*
 * Wraps a string as an IPrimitiveType. It converts from strings, Joda DateTime values, XML
 * documents or any object's toString text, and writes itself as a JSON string, an XML CDATA
 * section or UTF-8 stream data. Ordering ignores case, so "abc" and "ABC" compare as 0.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class StringPrimitive implements IPrimitiveType<StringPrimitive, String>, Cloneable
{
	private String _value = "";

	public StringPrimitive()
	{
	}

	public StringPrimitive(String value)
	{
		setValue(value);
	}

	public BaseTypes getBaseType()
	{
		return BaseTypes.STRING;
	}

	public String getValue()
	{
		return _value;
	}

	public String getStringValue()
	{
		return _value;
	}

	public void setValue(String value)
	{
		// A null value fails here with NullPointerException, so the field is never null.
		_value = new String(value);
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
		generator.writeString(getValue());
	}

	public int compareTo(Object value)
	{
		// The comparison ignores case: "apple" against "Banana" is negative, even though 'B' sorts
		// before 'a' by code point.
		return getValue().compareToIgnoreCase((String)value);
	}

	public int compare(StringPrimitive v1, StringPrimitive v2)
	{
		return v1.getValue().compareToIgnoreCase(v2.getValue());
	}


	public Node convertToXML(Element parent)
	{
		Document doc = parent.getOwnerDocument();
		// CDATA keeps markup characters in the value as they are. The node is created but not
		// appended to the parent.
		return doc.createCDATASection(this._value);
	}

	/**
	 * The options do not change how a string is converted.
	 */
	public static StringPrimitive convertFromObject(Object data, SerializationOptions options)
	{
		return convertFromObject(data);
	}

	public static StringPrimitive convertFromObject(Object data)
	{
		if (data instanceof String)
		{
			return new StringPrimitive((String)data);
		}
		else if (data instanceof DateTime)
		{
			return new StringPrimitive(DateUtilities.formatDateTime((DateTime)data));
		}
		else if (data instanceof Document)
		{
			return StringPrimitive.convertFromXML(((Document)data).getDocumentElement());
		}
		else
		{
			// Any other object, including numbers and booleans, is stored as its toString text;
			// null data throws NullPointerException.
			return new StringPrimitive(data.toString());
		}
	}

	public StringPrimitive clone()
	{
		StringPrimitive object = new StringPrimitive();
		object.setValue(new String(this._value));
		return object;
	}

	public static StringPrimitive convertFromXML(Element content)
	{
		return new StringPrimitive(XMLUtilities.getNodeValue(content));
	}

	public static StringPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception
	{
		return new StringPrimitive(dis.readUTF8());
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception
	{
		dos.writeUTF8(getValue());
	}

	public String toString()
	{
		// Returns the raw value, so string concatenation yields the text itself.
		return _value;
	}


}

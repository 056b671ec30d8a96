/*
 * Wraps a double as an IPrimitiveType, with NaN as the unset default, converting it from loose
 * objects, XML text and a binary stream and back again. The two JSON paths, getJSONSerializedValue
 * and writeToGenerator, both turn NaN and infinity into null. getStringValue and convertFromXML
 * round-trip the value through Double.toString and Double.parseDouble.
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

public final class NumberPrimitive implements IPrimitiveType<NumberPrimitive, Double>, Cloneable 
{
	/**
	 * NaN marks a value that was never set, so such an instance serializes to JSON as null.
	 */
	private Double _value = Double.NaN;

	public NumberPrimitive()
	{
	}

	public NumberPrimitive(Double value)
	{
		setValue(value);
	}

	public NumberPrimitive(Integer value)
	{
		setValue((double)value.intValue());
	}

	public NumberPrimitive(Long value)
	{
		// Longs beyond 2^53 lose precision here: 9007199254740993L becomes 9007199254740992.0.
		setValue((double)value.longValue());
	}

	public NumberPrimitive(Number value)
	{
		setValue(value.doubleValue());
	}

	public BaseTypes getBaseType()
	{
		return BaseTypes.NUMBER;
	}

	public Double getValue()
	{
		return _value;
	}

	public void setValue(Double value)
	{
		_value = value;
	}

	public Object getSerializedValue()
	{
		return _value;
	}

	public Object getJSONSerializedValue()
	{
	    // JSON has no representation for NaN or infinity
	    if (_value.isInfinite() || _value.isNaN())
	    {
	        return null;
	    }
		return getSerializedValue();
	}

	public void writeToGenerator(JsonGenerator generator) throws Exception
	{
		// NaN and infinity go to the generator as null, as in getJSONSerializedValue.
		if (getValue().isInfinite() || getValue().isNaN())
		{
			generator.writeNull();
		}
		else
		{
			generator.writeNumber(getValue());
		}
	}

	public int compareTo(Object value)
	{
		// Double.compareTo orders NaN above positive infinity and equal to itself, and puts -0.0
		// below 0.0. The argument must be a raw Double.
		return getValue().compareTo((Double)value);
	}

	public int compare(NumberPrimitive v1, NumberPrimitive v2)
	{
		return v1.getValue().compareTo(v2.getValue());
	}

	public static NumberPrimitive convertFromObject(Object data) throws Exception
	{
		if (data instanceof Double)
		{
			return new NumberPrimitive((Double)data);
		}
		else if (data instanceof Boolean)
		{
			// The int literal boxes to Integer, so overload resolution picks the Integer
			// constructor: true gives 1.0 and false gives 0.0.
			return new NumberPrimitive(((Boolean)data).booleanValue() == true ? 1 : 0);
		}
		else if (data instanceof Long)
		{
			return new NumberPrimitive(((Long)data).doubleValue());
		}
		else if (data instanceof Float)
		{
			return new NumberPrimitive(((Float)data).doubleValue());
		}
		else if (data instanceof Integer)
		{
			return new NumberPrimitive(((Integer)data).doubleValue());
		}
		else if (data instanceof String)
		{
			// parseDouble also accepts "NaN", "Infinity" and surrounding whitespace, so those
			// texts yield values that JSON output turns into null.
			return new NumberPrimitive(Double.parseDouble((String)data));
		}
		else if (data instanceof Document)
		{
			return NumberPrimitive.convertFromXML(((Document)data).getDocumentElement());
		}
		else
		{
			BaseTypes.generateConversionException(data, BaseTypes.NUMBER);
		}
		return null;
	}

	public NumberPrimitive clone()
	{
		NumberPrimitive object = new NumberPrimitive();
		object.setValue(new Double(this._value));
		return object;
	}

	public String getStringValue()
	{
		// Double.toString writes 5.0 as "5.0" and NaN as "NaN", and convertFromXML parses both
		// back.
		return _value.toString();
	}

	public static NumberPrimitive convertFromXML(Element content) throws Exception
	{
		return new NumberPrimitive(Double.parseDouble(XMLUtilities.getNodeValue(content)));
	}

	public Node convertToXML(Element parent)
	{
		Document doc = parent.getOwnerDocument();
		return doc.createTextNode(this.getStringValue());
	}

	public static NumberPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception
	{
		NumberPrimitive primitive = new NumberPrimitive();
		// Reads exactly the one double that writeToStream writes.
		primitive.setValue(dis.readDouble());
		return primitive;
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception
	{
		dos.writeDouble(this._value);
	}
}

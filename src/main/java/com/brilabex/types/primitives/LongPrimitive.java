/*
 * Wraps a long value as an IPrimitiveType so it can be built from loosely typed objects, XML or a
 * binary stream, and written back out as JSON, XML text or stream data. convertFromObject
 * dispatches on the runtime type and sends each case to a constructor, while Document input is
 * routed through convertFromXML. The stream form is a single long, so readFromStream and
 * writeToStream must stay paired.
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

public final class LongPrimitive implements IPrimitiveType<LongPrimitive, Long>, Cloneable
{
    /**
     * Starts at 0, so a no-argument instance can already be serialized, compared and written to a
     * stream.
     */
    private Long _value = 0L;
    
    public LongPrimitive()
    {
    }

    public LongPrimitive(Long value)
    {
        setValue(value); 
    }
    
    public LongPrimitive(Integer value)
    {
        setValue((long) value);
    }

    public LongPrimitive(Double value)
    {
        // longValue truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2; a null argument
        // fails on the call.
        setValue(value.longValue());
    }

    public BaseTypes getBaseType()
    {
        return BaseTypes.LONG;
    }    
    
    public Long getValue()
    {
        return _value;
    }

    public void setValue(Long value)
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

    public int compareTo(Object value)
    {
        // The argument must be a raw Long, not a LongPrimitive; any other type fails the cast with
        // ClassCastException.
        return getValue().compareTo((Long)value);
    }
    
    public int compare(LongPrimitive v1, LongPrimitive v2)
    {
        return v1.getValue().compareTo(v2.getValue());
    }
    
    public static LongPrimitive convertFromObject(Object data) throws Exception
    {
        if(data instanceof Long)
        {
            return new LongPrimitive((Long)data);
        }
        else if(data instanceof Boolean)
        {
            // True maps to 1 and false to 0.
            return new LongPrimitive(((Boolean)data).booleanValue() == true ? 1L : 0L);
        }
        else if(data instanceof Integer)
        {
            return new LongPrimitive(((Integer)data).longValue());
        }   
        else if(data instanceof Float)
        {
            return new LongPrimitive(((Float)data).longValue());
        }         
        else if (data instanceof Double)
        {
            return new LongPrimitive(((Double)data).longValue());
        }
        else if(data instanceof String)
        {
            // Text is parsed as a double and then truncated, so "3.7" gives 3 and "1e3" gives
            // 1000; non-numeric text throws NumberFormatException.
            return new LongPrimitive(Double.parseDouble((String)data));
        }
        else if(data instanceof Document)
        {
            return LongPrimitive.convertFromXML(((Document)data).getDocumentElement());
        }
        else
        {
            // The null return below is reached only if this call returns instead of throwing.
            BaseTypes.generateConversionException(data, BaseTypes.LONG);
        }
        return null;
    }
    
    public LongPrimitive clone()
    {
        LongPrimitive object = new LongPrimitive();
        object.setValue(new Long(this._value));
        return object;
    }
    
    public String getStringValue()
    {
        return Long.toString(_value);
    }
    
    public static LongPrimitive convertFromXML(Element content) throws Exception
    {
        // Unlike the String branch of convertFromObject, XML text goes through Long.parseLong, so
        // "3.7" here throws instead of truncating.
        return new LongPrimitive(Long.parseLong(XMLUtilities.getNodeValue(content)));
    }
    
    public Node convertToXML(Element parent)
    {
        Document doc = parent.getOwnerDocument();
        // The text node is created in the parent's document but not appended to it; attaching it
        // is left to the caller.
        return doc.createTextNode(this.getStringValue());
    }
    
    public static LongPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception
    {
        LongPrimitive primitive = new LongPrimitive();
        // Reads exactly the one long that writeToStream writes.
        primitive.setValue(dis.readLong());
        return primitive;
    }

    public void writeToStream(EnhancedDataOutputStream dos) throws Exception
    {
        dos.writeLong(this._value);
    }    
}

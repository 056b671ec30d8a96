/*
 * Wraps a Timespan, made of an optional start, an optional end and a period string, as an
 * IPrimitiveType. Timespan.toString and Timespan.fromString carry the serialized value and the XML
 * text, while toMap and a hand-built generator object carry JSON. The binary stream writes start,
 * end and period in that fixed order. The start, end and period accessors forward to the wrapped
 * Timespan and change it in place, so a Timespan passed to the constructor or setValue stays
 * shared with the caller.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class TimespanPrimitive implements IPrimitiveType<TimespanPrimitive, Timespan>, Cloneable
{
	private Timespan _timespan = new Timespan();

	public TimespanPrimitive()
	{
	}

	public TimespanPrimitive(Timespan timespan)
	{
		_timespan = timespan;
	}

	public Timespan getValue()
	{
		return _timespan;
	}

	public BaseTypes getBaseType()
	{
		return BaseTypes.TIMESPAN;
	}

	public void setValue(Timespan value)
	{
		_timespan = value;
	}

	public Object getSerializedValue()
	{
		return this.getStringValue();
	}

	public Object getJSONSerializedValue()
	{
		return _timespan.toMap();
	}

	public DateTime getStart()
	{
		return _timespan.getStart();
	}

	public void setStart(DateTime value)
	{
		_timespan.setStart(value);
	}

	public DateTime getEnd()
	{
		return _timespan.getEnd();
	}

	public void setEnd(DateTime value)
	{
		_timespan.setEnd(value);
	}

	public String getPeriod()
	{
		return _timespan.getPeriod();
	}

	public void setPeriod(String value)
	{
		_timespan.setPeriod(value);
	}

	public int compareTo(Object value)
	{
		return getValue().compareTo((Timespan)value);
	}

	public int compare(TimespanPrimitive v1, TimespanPrimitive v2)
	{
		return v1.getValue().compareTo(v2.getValue());
	}


	public void writeToGenerator(JsonGenerator generator) throws Exception
	{
		generator.writeStartObject();
		
		// Start and end are left out of the object when null, while period is always written;
		// times go out as epoch milliseconds.
		if (_timespan.getStart() != null)
		{
			generator.writeFieldName("start");
			generator.writeNumber(_timespan.getStart().getMillis());
		}
		
		if (_timespan.getEnd() != null)
		{
			generator.writeFieldName("end");
			generator.writeNumber(_timespan.getEnd().getMillis());
		}
		
		generator.writeFieldName("period");
		generator.writeString(_timespan.getPeriod());
		
		generator.writeEndObject();
	}

	public static TimespanPrimitive convertFromObject(Object data) throws Exception
	{
		if (data instanceof Timespan)
		{
			return new TimespanPrimitive((Timespan)data);
		}
		else if (data instanceof String)
		{
			return new TimespanPrimitive(Timespan.fromString((String)data));
		}
		else if (data instanceof HashMap<?, ?>)
		{
			// Any HashMap is accepted. Its keys are assumed to be strings, which the unchecked
			// cast does not check at runtime.
			@SuppressWarnings("unchecked")
			HashMap<String, Object> props = (HashMap<String, Object>)data;
			Timespan timespan = Timespan.fromMap(props);
			return new TimespanPrimitive(timespan);
		}
		else if (data instanceof JSONObject)
		{
			JSONObject props = (JSONObject)data;
			Timespan timespan = Timespan.fromJSON(props);
			return new TimespanPrimitive(timespan);
		}
		else if (data instanceof Document)
		{
			return TimespanPrimitive.convertFromXML(((Document)data).getDocumentElement());
		}
		else
		{
		    BaseTypes.generateConversionException(data, BaseTypes.TIMESPAN);
		}
		return null;
	}

	public TimespanPrimitive clone()
	{
		TimespanPrimitive object = new TimespanPrimitive();
		// Builds a fresh Timespan through the setters instead of sharing the wrapped one; a null
		// start or end stays null.
		object.setStart(this.getStart() == null ? null : new DateTime(this.getStart()));
		object.setEnd(this.getEnd() == null ? null : new DateTime(this.getEnd()));
		// The period is copied without a null check, so a null period makes clone throw
		// NullPointerException.
		object.setPeriod(new String(this.getPeriod()));
		return object;
	}

	public static TimespanPrimitive convertFromXML(Element content)
	{
		return new TimespanPrimitive(Timespan.fromString(XMLUtilities.getNodeValue(content)));
	}

	public String getStringValue()
	{
		return _timespan.toString();
	}

	public Node convertToXML(Element parent)
	{
		Document doc = parent.getOwnerDocument();
		return doc.createTextNode(this.getStringValue());
	}

	public static TimespanPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception
	{
		Timespan timespan = new Timespan();
		
		// -1 marks a missing start or end
		long start = dis.readLong();
		// A stored instant of exactly -1 milliseconds cannot be told apart from the marker and
		// reads back as missing.
		if (start != -1)
		{
		    // new DateTime(long) uses the default time zone, so only the instant is restored and
		    // not the zone of the written value.
		    timespan.setStart(new DateTime(start));
		}
		
		long end = dis.readLong();
		if (end != -1)
		{
		    timespan.setEnd(new DateTime(end));
		}
		
		timespan.setPeriod(dis.readUTF8());
		return new TimespanPrimitive(timespan);
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception
	{
		// The write order of start, end and period must match readFromStream exactly, with each
		// missing time written as the -1 marker.
		if (this.getValue().getStart() == null)
		{
			dos.writeLong(-1);
		}
		else
		{
			dos.writeLong(this.getValue().getStart().getMillis());
		}
		
		if (this.getValue().getEnd() == null)
		{
			dos.writeLong(-1);
		}
		else
		{
			dos.writeLong(this.getValue().getEnd().getMillis());
		}
		
		dos.writeUTF8(this.getValue().getPeriod());
	}

}

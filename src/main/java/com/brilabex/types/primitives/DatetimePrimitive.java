package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DatetimePrimitive.java
 * Primitive for datetime values (Joda).
 */
public final class DatetimePrimitive implements IPrimitiveType<DatetimePrimitive, DateTime>, Cloneable {
	/** The _value. */
	private DateTime _value = new DateTime();
	
	/**
	 * Constructors
	 */
	public DatetimePrimitive() {
		
	}
	
	/**
	 * Instantiates a new datetime primitive.
	 *
	 * @param value the value
	 */
	public DatetimePrimitive(Long value) {
		// value is a count of milliseconds since the epoch.
		setValue(new DateTime(value));
	}
	
	/**
	 * Instantiates a new datetime primitive.
	 *
	 * @param value the value
	 */
	public DatetimePrimitive(DateTime value) {
		setValue(value);
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getBaseType()
	 */
	public BaseTypes getBaseType() {
		return BaseTypes.DATETIME;
	}

	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getValue()
	 */
	public DateTime getValue() {
		return _value;
	}

	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#setValue(java.lang.Object)
	 */
	public void setValue(DateTime value) {
		_value = value;
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#writeToGenerator(com.fasterxml.jackson.core.JsonGenerator)
	 */
	@Override
	public void writeToGenerator(JsonGenerator generator) throws Exception {
		// Datetime is always UTC
		generator.writeNumber(_value.getMillis());
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getSerializedValue()
	 */
	public Object getSerializedValue() {
		// The serialized and JSON forms are epoch milliseconds, not formatted text. getStringValue
		// gives the text form.
		return new Long(_value.getMillis());
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getJSONSerializedValue()
	 */
	@Override
	public Object getJSONSerializedValue() {
		return this.getSerializedValue();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object value) {
		// The argument must be a Joda DateTime, not a DatetimePrimitive.
		return getValue().compareTo((DateTime)value);
	}
	
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(DatetimePrimitive v1, DatetimePrimitive v2) {
		return v1.getValue().compareTo(v2.getValue());
	}
	
	/**
	 * Convert from object.
	 *
	 * @param data the data
	 * @return the datetime primitive
	 */
	public static DatetimePrimitive convertFromObject(Object data) throws Exception {
		if (data instanceof DateTime) {
			return new DatetimePrimitive((DateTime)data);
		}
		else if (data instanceof java.util.Date) {
			return new DatetimePrimitive(((java.util.Date)data).getTime());
		}
		else if (data instanceof java.sql.Date) {
			return new DatetimePrimitive(((java.sql.Date)data).getTime());
		}
		else if (data instanceof java.sql.Timestamp) {
			return new DatetimePrimitive(((java.sql.Timestamp)data).getTime());
		}
		else if (data instanceof Long) {
			return new DatetimePrimitive((Long)data);
		}
		else if (data instanceof Integer) {
			return new DatetimePrimitive(((Integer)data).longValue());
		}
		else if (data instanceof Float) {
			// Fractional milliseconds are truncated toward zero. For example, 1500.9 becomes 1500
			// and -1.5 becomes -1.
			return new DatetimePrimitive(((Float)data).longValue());
		}
		else if (data instanceof Double) {
			return new DatetimePrimitive(((Double)data).longValue());
		}
		else if (data instanceof String) {
			// Empty text yields null rather than a conversion error.
			if (StringUtilities.isNullOrEmpty((String)data)) {
				return null;
			}
			else {
				try {
					// Formatted date text is tried first, then a plain millisecond count such as
					// "1500". If both fail, control falls through to the conversion exception
					// below.
					return new DatetimePrimitive(DateUtilities.parseDateTime((String)data));
				}
				catch (Exception exe) {
					try {
						return new DatetimePrimitive(new DateTime(Long.parseLong((String)data)));
					}
					catch (Exception exe2) {
						// This is ok...
					}
				}
			}
		}
		else if (data instanceof Document) {
			return convertFromXML(((Document) data).getDocumentElement());
		}
		BaseTypes.generateConversionException(data, BaseTypes.DATETIME);
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getStringValue()
	 */
	public String getStringValue() {
		return DateUtilities.formatDateTime(_value);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public DatetimePrimitive clone() {
		DatetimePrimitive object = new DatetimePrimitive();
		object.setValue(new DateTime(_value));
		return object;
	}
	
	/**
	 * The options do not change how a date-time is read.
	 */
	public static DatetimePrimitive convertFromXML(Element content, SerializationOptions options) throws Exception {
		return convertFromXML(content);
	}
	
	/**
	 * Create a new DatetimePrimitive instance from a property element.
	 *
	 * @param content the parsed XML node
	 * @return the new DatetimePrimitive instance
	 */
	public static DatetimePrimitive convertFromXML(Element content) throws Exception {
		return new DatetimePrimitive(DateUtilities.parseDateTime(XMLUtilities.getNodeValue(content)));
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#convertToXML(org.w3c.dom.Element)
	 */
	public Node convertToXML(Element parent) {
		return parent.getOwnerDocument().createTextNode(getStringValue());
	}
	
	/**
	 * Create a new DatetimePrimitive value from a stream of data.
	 *
	 * @param dis the input stream
	 * @return the new DatetimePrimitive instance
	 */
	public static DatetimePrimitive readFromStream(EnhancedDataInputStream dis) throws Exception {
		// Reads a long of epoch milliseconds, the layout writeToStream writes.
		return new DatetimePrimitive(dis.readLong());
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#writeToStream(com.brilabex.common.utils.EnhancedDataOutputStream)
	 */
	public void writeToStream(EnhancedDataOutputStream dos) throws Exception {
		dos.writeLong(getValue().getMillis());
	}
}

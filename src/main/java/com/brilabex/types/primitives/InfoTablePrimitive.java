package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps an InfoTable. The constructor and setValue keep the caller's table by reference; clone
 * makes a deep copy.
 */
public final class InfoTablePrimitive implements IPrimitiveType<InfoTablePrimitive, InfoTable>, Cloneable
{
	/** Name of the element that holds the table inside the value element in XML. */
	private static final String XML_ELEMENT_NAME = "InfoTable";

	/**
	 * Starts as an empty table so the getters work before setValue. setValue can still store null.
	 */
	private InfoTable _value = new InfoTable();

	public InfoTablePrimitive()
	{
	}

	public InfoTablePrimitive(InfoTable value)
	{
		setValue(value);
	}

	public BaseTypes getBaseType()
	{
		return BaseTypes.INFOTABLE;
	}

	public InfoTable getValue()
	{
		return _value;
	}

	public void setValue(InfoTable value)
	{
		_value = value;
	}

	/**
	 * The serialized and JSON forms are both the {"dataShape", "rows"} object of InfoTable.toJSON.
	 */
	public Object getSerializedValue() throws Exception
	{
		return _value.toJSON();
	}

	public Object getJSONSerializedValue() throws Exception
	{
		return getSerializedValue();
	}

	public void writeToGenerator(JsonGenerator generator) throws Exception
	{
		// Writes straight to the generator instead of building the JSONObject that
		// getSerializedValue returns.
		JSONUtilities.writeInfoTableToGenerator(generator, _value);
	}

	/**
	 * Tables have no logical order, so this is always -1, as for XML.
	 */
	public int compareTo(Object value)
	{
		return -1;
	}

	public int compare(InfoTablePrimitive v1, InfoTablePrimitive v2)
	{
		return -1;
	}

	public static InfoTablePrimitive convertFromObject(Object data) throws Exception
	{
		if (data instanceof InfoTable)
		{
			return new InfoTablePrimitive((InfoTable)data);
		}
		else if (data instanceof JSONObject)
		{
			return new InfoTablePrimitive(InfoTable.fromJSON((JSONObject)data));
		}
		else if (data instanceof String)
		{
			// Accepts the text that getStringValue writes. It is parsed as JSON and read by
			// InfoTable.fromJSON. Malformed text throws.
			return new InfoTablePrimitive(InfoTable.fromJSON(JSONUtilities.readJSON((String)data)));
		}
		else if (data instanceof Document)
		{
			return InfoTablePrimitive.convertFromXML(((Document)data).getDocumentElement());
		}
		else
		{
			BaseTypes.generateConversionException(data, BaseTypes.INFOTABLE);
		}
		return null;
	}

	public InfoTablePrimitive clone()
	{
		return new InfoTablePrimitive(_value.clone());
	}

	/**
	 * Reads the table from the InfoTable child that convertToXML writes, or from the element
	 * itself when there is no such child.
	 */
	public static InfoTablePrimitive convertFromXML(Element content) throws Exception
	{
		Element eTable = XMLUtilities.getChildElementByTagName(content, XML_ELEMENT_NAME);
		return new InfoTablePrimitive(InfoTable.fromXML(eTable != null ? eTable : content));
	}

	public String getStringValue()
	{
		try
		{
			// The same object as getSerializedValue, written as text.
			return JSONUtilities.writeJSON(_value.toJSON());
		}
		catch (Exception eJSONConversion)
		{
			// A table that cannot be written as JSON gives empty text.
			return "";
		}
	}

	public Node convertToXML(Element parent) throws Exception
	{
		// Returns an element named InfoTable rather than a text node. convertFromXML looks for
		// that element as a child.
		return _value.toXML(parent.getOwnerDocument(), XML_ELEMENT_NAME);
	}

	public static InfoTablePrimitive readFromStream(EnhancedDataInputStream dis) throws Exception
	{
		// InfoTable owns the stream layout, so this and writeToStream must both go through it.
		return new InfoTablePrimitive(InfoTable.readFromStream(dis));
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception
	{
		_value.writeToStream(dos);
	}
}

package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps a JSONObject. JSON and QUERY values both use this class; getBaseType always reports JSON.
 * The constructor and setValue keep the caller's object by reference.
 */
public final class JSONPrimitive implements IPrimitiveType<JSONPrimitive, JSONObject>, Cloneable
{
	/**
	 * Starts as an empty object so the getters work before setValue.
	 */
	private JSONObject _value = JSONUtilities.createJSON();

	public JSONPrimitive()
	{
	}

	public JSONPrimitive(JSONObject value)
	{
		setValue(value);
	}

	public JSONPrimitive(String value)
	{
		// Malformed text throws from the parser.
		setValue(JSONUtilities.readJSON(value));
	}

	public BaseTypes getBaseType()
	{
		return BaseTypes.JSON;
	}

	public JSONObject getValue()
	{
		return _value;
	}

	public void setValue(JSONObject value)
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
		JSONUtilities.writeJSONObjectToGenerator(_value, generator);
	}

	/**
	 * JSON has no natural order, so values are ordered by their text form.
	 */
	public int compareTo(Object value)
	{
		// The argument is turned into text with String.valueOf, so a JSONPrimitive, a JSONObject
		// and a String all compare by text. A null argument compares as the text "null".
		return getStringValue().compareTo(String.valueOf(value));
	}

	public int compare(JSONPrimitive v1, JSONPrimitive v2)
	{
		return v1.getStringValue().compareTo(v2.getStringValue());
	}

	/**
	 * The options do not change how JSON is converted.
	 */
	public static JSONPrimitive convertFromObject(Object data, SerializationOptions options) throws Exception
	{
		return convertFromObject(data);
	}

	public static JSONPrimitive convertFromObject(Object data) throws Exception
	{
		if (data instanceof JSONObject)
		{
			return new JSONPrimitive((JSONObject)data);
		}
		else if (data instanceof String)
		{
			return new JSONPrimitive((String)data);
		}
		else if (data instanceof JSONArray)
		{
			// An array is wrapped in an object, the same way scripts store arrays in JSON properties.
			return new JSONPrimitive(JSONUtilities.wrapJSONArray((JSONArray)data));
		}
		else if (data instanceof Map<?, ?>)
		{
			// The entries are copied into a new JSONObject, so later changes to the map do not
			// show through.
			return new JSONPrimitive(new JSONObject((Map<?, ?>)data));
		}
		else if (data instanceof Document)
		{
			return JSONPrimitive.convertFromXML(((Document)data).getDocumentElement());
		}
		else
		{
			BaseTypes.generateConversionException(data, BaseTypes.JSON);
		}
		return null;
	}

	/**
	 * A deep copy, made by parsing the text form again.
	 */
	public JSONPrimitive clone()
	{
		return new JSONPrimitive(getStringValue());
	}

	public static JSONPrimitive convertFromXML(Element content)
	{
		// The XML text must parse as a JSON object. Malformed text throws from the parser.
		return new JSONPrimitive(XMLUtilities.getNodeValue(content));
	}

	public String getStringValue()
	{
		return JSONUtilities.writeJSON(_value);
	}

	public Node convertToXML(Element parent)
	{
		Document doc = parent.getOwnerDocument();
		// CDATA keeps characters such as < and & unescaped in the text.
		return doc.createCDATASection(this.getStringValue());
	}

	public static JSONPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception
	{
		// Reads the UTF-8 text that writeToStream writes.
		return new JSONPrimitive(dis.readUTF8());
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception
	{
		dos.writeUTF8(getStringValue());
	}

	/**
	 * Returns the text form, so the primitive can be used directly in string concatenation.
	 */
	public String toString()
	{
		return getStringValue();
	}
}

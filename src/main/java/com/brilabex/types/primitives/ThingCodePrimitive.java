/*
 * Holds one ThingCode and converts it between Java objects, maps, JSON, XML text and a binary
 * stream. Each convertFromObject branch hands the input to a ThingCode factory. The XML and stream
 * reads depend on ThingCode parsing what its own toString and writeToStream produce.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.structs.ThingCode;

import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps a ThingCode. The constructor and setValue keep the caller's ThingCode by reference.
 */
public final class ThingCodePrimitive implements IPrimitiveType<ThingCodePrimitive, ThingCode>, Cloneable
{
	/**
	 * Starts from a default ThingCode, so getValue returns a non-null value until setValue is
	 * given null.
	 */
	private ThingCode _code = new ThingCode();

	public ThingCodePrimitive()
	{
	}

	public ThingCodePrimitive(ThingCode code)
	{
		_code = code;
	}

	public ThingCode getValue()
	{
		return _code;
	}

	public BaseTypes getBaseType()
	{
		return BaseTypes.THINGCODE;
	}

	public void setValue(ThingCode value)
	{
		_code = value;
	}

	/**
	 * The serialized and XML forms use the text form. Only JSON uses the object form.
	 */
	public Object getSerializedValue()
	{
		return getStringValue();
	}

	public Object getJSONSerializedValue()
	{
		return _code.toJSON();
	}

	public void writeToGenerator(JsonGenerator generator) throws Exception
	{
		// Same keys as ThingCode.toJSON.
		generator.writeStartObject();
		// Writes the same two-field object as getJSONSerializedValue, with the domain id first and
		// the instance id second.
		generator.writeFieldName(ThingCode.DOMAIN_ID);
		generator.writeNumber(_code.getDomainId());
		generator.writeFieldName(ThingCode.INSTANCE_ID);
		generator.writeNumber(_code.getInstanceId());
		generator.writeEndObject();
	}

	public int compareTo(Object value)
	{
		// Expects a raw ThingCode; a ThingCodePrimitive or any other argument throws
		// ClassCastException.
		return getValue().compareTo((ThingCode)value);
	}

	public int compare(ThingCodePrimitive v1, ThingCodePrimitive v2)
	{
		return v1.getValue().compareTo(v2.getValue());
	}

	public static ThingCodePrimitive convertFromObject(Object data) throws Exception
	{
		if (data instanceof ThingCode)
		{
			return new ThingCodePrimitive((ThingCode)data);
		}
		else if (data instanceof String)
		{
			return new ThingCodePrimitive(ThingCode.fromString((String)data));
		}
		else if (data instanceof HashMap<?, ?>)
		{
			// The unchecked cast leaves key and value types unverified; ThingCode.fromMap deals
			// with the contents.
			@SuppressWarnings("unchecked")
			HashMap<String, Object> props = (HashMap<String, Object>)data;
			return new ThingCodePrimitive(ThingCode.fromMap(props));
		}
		else if (data instanceof JSONObject)
		{
			return new ThingCodePrimitive(ThingCode.fromJSON((JSONObject)data));
		}
		else if (data instanceof Document)
		{
			return ThingCodePrimitive.convertFromXML(((Document)data).getDocumentElement());
		}
		else
		{
			BaseTypes.generateConversionException(data, BaseTypes.THINGCODE);
		}
		// Reached only if generateConversionException returns instead of throwing.
		return null;
	}

	public ThingCodePrimitive clone()
	{
		// Both ids are copied into a new ThingCode, so the clone and the source share no struct.
		return new ThingCodePrimitive(new ThingCode(_code.getDomainId(), _code.getInstanceId()));
	}

	public static ThingCodePrimitive convertFromXML(Element content)
	{
		// Parses the element text written by convertToXML, so ThingCode.fromString and toString
		// must stay in step.
		return new ThingCodePrimitive(ThingCode.fromString(XMLUtilities.getNodeValue(content)));
	}

	public String getStringValue()
	{
		return _code.toString();
	}

	public Node convertToXML(Element parent)
	{
		Document doc = parent.getOwnerDocument();
		// The text node belongs to parent's document but is not appended; the caller places it.
		return doc.createTextNode(this.getStringValue());
	}

	public static ThingCodePrimitive readFromStream(EnhancedDataInputStream dis) throws Exception
	{
		return new ThingCodePrimitive(ThingCode.readFromStream(dis));
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception
	{
		_code.writeToStream(dos);
	}
}

/*
 * Holds one Vec2 and converts it between Java objects, maps, JSON, XML text and a binary stream.
 * convertFromObject routes each accepted input type to a Vec2 factory. XML and stream reads
 * round-trip only as long as Vec2 parses its own toString text and reads its own writeToStream
 * bytes.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.structs.Vec2;

import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps a Vec2. The constructor and setValue keep the caller's Vec2 by reference.
 */
public final class Vec2Primitive implements IPrimitiveType<Vec2Primitive, Vec2>, Cloneable
{
	/**
	 * A default Vec2 is in place from construction, so getValue returns a non-null value unless
	 * setValue is given null.
	 */
	private Vec2 _vec = new Vec2();

	public Vec2Primitive()
	{
	}

	public Vec2Primitive(Vec2 vec)
	{
		_vec = vec;
	}

	public Vec2 getValue()
	{
		return _vec;
	}

	public BaseTypes getBaseType()
	{
		return BaseTypes.VEC2;
	}

	public void setValue(Vec2 value)
	{
		_vec = value;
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
		return _vec.toJSON();
	}

	public void writeToGenerator(JsonGenerator generator) throws Exception
	{
		// Same keys as Vec2.toJSON.
		generator.writeStartObject();
		// Streams the same x and y object that getJSONSerializedValue returns as a JSONObject.
		generator.writeFieldName(Vec2.X);
		generator.writeNumber(_vec.getX());
		generator.writeFieldName(Vec2.Y);
		generator.writeNumber(_vec.getY());
		generator.writeEndObject();
	}

	public int compareTo(Object value)
	{
		// The argument must be a raw Vec2; a Vec2Primitive or anything else throws
		// ClassCastException.
		return getValue().compareTo((Vec2)value);
	}

	public int compare(Vec2Primitive v1, Vec2Primitive v2)
	{
		return v1.getValue().compareTo(v2.getValue());
	}

	public static Vec2Primitive convertFromObject(Object data) throws Exception
	{
		if (data instanceof Vec2)
		{
			return new Vec2Primitive((Vec2)data);
		}
		else if (data instanceof String)
		{
			return new Vec2Primitive(Vec2.fromString((String)data));
		}
		else if (data instanceof HashMap<?, ?>)
		{
			// Nothing checks the map's key or value types; Vec2.fromMap works with what it finds.
			@SuppressWarnings("unchecked")
			HashMap<String, Object> props = (HashMap<String, Object>)data;
			return new Vec2Primitive(Vec2.fromMap(props));
		}
		else if (data instanceof JSONObject)
		{
			return new Vec2Primitive(Vec2.fromJSON((JSONObject)data));
		}
		else if (data instanceof Document)
		{
			return Vec2Primitive.convertFromXML(((Document)data).getDocumentElement());
		}
		else
		{
			BaseTypes.generateConversionException(data, BaseTypes.VEC2);
		}
		// Reached only if generateConversionException returns instead of throwing.
		return null;
	}

	public Vec2Primitive clone()
	{
		// Copies x and y into a new Vec2, so changing the clone's vector leaves the source
		// unchanged.
		return new Vec2Primitive(new Vec2(_vec.getX(), _vec.getY()));
	}

	public static Vec2Primitive convertFromXML(Element content)
	{
		// Reads back the text convertToXML writes, so Vec2.fromString must accept any
		// Vec2.toString output.
		return new Vec2Primitive(Vec2.fromString(XMLUtilities.getNodeValue(content)));
	}

	public String getStringValue()
	{
		return _vec.toString();
	}

	public Node convertToXML(Element parent)
	{
		Document doc = parent.getOwnerDocument();
		// Created in parent's document but left unattached; the caller appends it.
		return doc.createTextNode(this.getStringValue());
	}

	public static Vec2Primitive readFromStream(EnhancedDataInputStream dis) throws Exception
	{
		return new Vec2Primitive(Vec2.readFromStream(dis));
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception
	{
		_vec.writeToStream(dos);
	}
}

/*
 * Holds one Vec4 and converts it between Java objects, maps, JSON, XML text and a binary stream.
 * convertFromObject chooses a Vec4 factory from the input's runtime type. XML and stream reads
 * depend on Vec4 reading back its own toString text and writeToStream bytes.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.structs.Vec4;

import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps a Vec4. The constructor and setValue keep the caller's Vec4 by reference.
 */
public final class Vec4Primitive implements IPrimitiveType<Vec4Primitive, Vec4>, Cloneable
{
	/**
	 * The default Vec4 means getValue returns a non-null value from construction until setValue
	 * passes null.
	 */
	private Vec4 _vec = new Vec4();

	public Vec4Primitive()
	{
	}

	public Vec4Primitive(Vec4 vec)
	{
		_vec = vec;
	}

	public Vec4 getValue()
	{
		return _vec;
	}

	public BaseTypes getBaseType()
	{
		return BaseTypes.VEC4;
	}

	public void setValue(Vec4 value)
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
		// Same keys as Vec4.toJSON.
		generator.writeStartObject();
		// Emits x, y, z and w in order, the same object getJSONSerializedValue returns, without
		// building a JSONObject first.
		generator.writeFieldName(Vec4.X);
		generator.writeNumber(_vec.getX());
		generator.writeFieldName(Vec4.Y);
		generator.writeNumber(_vec.getY());
		generator.writeFieldName(Vec4.Z);
		generator.writeNumber(_vec.getZ());
		generator.writeFieldName(Vec4.W);
		generator.writeNumber(_vec.getW());
		generator.writeEndObject();
	}

	public int compareTo(Object value)
	{
		// Expects a raw Vec4; passing a Vec4Primitive or another type throws ClassCastException.
		return getValue().compareTo((Vec4)value);
	}

	public int compare(Vec4Primitive v1, Vec4Primitive v2)
	{
		return v1.getValue().compareTo(v2.getValue());
	}

	public static Vec4Primitive convertFromObject(Object data) throws Exception
	{
		if (data instanceof Vec4)
		{
			return new Vec4Primitive((Vec4)data);
		}
		else if (data instanceof String)
		{
			return new Vec4Primitive(Vec4.fromString((String)data));
		}
		else if (data instanceof HashMap<?, ?>)
		{
			// The cast leaves entry types unchecked; Vec4.fromMap handles whatever the map
			// contains.
			@SuppressWarnings("unchecked")
			HashMap<String, Object> props = (HashMap<String, Object>)data;
			return new Vec4Primitive(Vec4.fromMap(props));
		}
		else if (data instanceof JSONObject)
		{
			return new Vec4Primitive(Vec4.fromJSON((JSONObject)data));
		}
		else if (data instanceof Document)
		{
			return Vec4Primitive.convertFromXML(((Document)data).getDocumentElement());
		}
		else
		{
			BaseTypes.generateConversionException(data, BaseTypes.VEC4);
		}
		// Reached only if generateConversionException returns instead of throwing.
		return null;
	}

	public Vec4Primitive clone()
	{
		// Copies all four components into a new Vec4, so edits to the clone's vector do not affect
		// the source.
		return new Vec4Primitive(new Vec4(_vec.getX(), _vec.getY(), _vec.getZ(), _vec.getW()));
	}

	public static Vec4Primitive convertFromXML(Element content)
	{
		// Reads the element text written by convertToXML, so Vec4.fromString must accept every
		// Vec4.toString result.
		return new Vec4Primitive(Vec4.fromString(XMLUtilities.getNodeValue(content)));
	}

	public String getStringValue()
	{
		return _vec.toString();
	}

	public Node convertToXML(Element parent)
	{
		Document doc = parent.getOwnerDocument();
		// Created in parent's document but not appended; the caller attaches the node.
		return doc.createTextNode(this.getStringValue());
	}

	public static Vec4Primitive readFromStream(EnhancedDataInputStream dis) throws Exception
	{
		return new Vec4Primitive(Vec4.readFromStream(dis));
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception
	{
		_vec.writeToStream(dos);
	}
}

/*
 * Holds one Vec3 and converts it between Java objects, maps, JSON, XML text and a binary stream.
 * Incoming data is dispatched on its runtime type to a Vec3 factory. Each outgoing form is read
 * back by a matching method: XML text by Vec3.fromString and stream bytes by Vec3.readFromStream.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.structs.Vec3;

import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps a Vec3. The constructor and setValue keep the caller's Vec3 by reference.
 */
public final class Vec3Primitive implements IPrimitiveType<Vec3Primitive, Vec3>, Cloneable
{
	/**
	 * Initialised to a default Vec3, so getValue returns a non-null value unless setValue later
	 * stores null.
	 */
	private Vec3 _vec = new Vec3();

	public Vec3Primitive()
	{
	}

	public Vec3Primitive(Vec3 vec)
	{
		_vec = vec;
	}

	public Vec3 getValue()
	{
		return _vec;
	}

	public BaseTypes getBaseType()
	{
		return BaseTypes.VEC3;
	}

	public void setValue(Vec3 value)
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
		// Same keys as Vec3.toJSON.
		generator.writeStartObject();
		// Writes x, y and z in that order, matching the object getJSONSerializedValue builds.
		generator.writeFieldName(Vec3.X);
		generator.writeNumber(_vec.getX());
		generator.writeFieldName(Vec3.Y);
		generator.writeNumber(_vec.getY());
		generator.writeFieldName(Vec3.Z);
		generator.writeNumber(_vec.getZ());
		generator.writeEndObject();
	}

	public int compareTo(Object value)
	{
		// Only a raw Vec3 is accepted; a Vec3Primitive or any other argument throws
		// ClassCastException.
		return getValue().compareTo((Vec3)value);
	}

	public int compare(Vec3Primitive v1, Vec3Primitive v2)
	{
		return v1.getValue().compareTo(v2.getValue());
	}

	public static Vec3Primitive convertFromObject(Object data) throws Exception
	{
		if (data instanceof Vec3)
		{
			return new Vec3Primitive((Vec3)data);
		}
		else if (data instanceof String)
		{
			return new Vec3Primitive(Vec3.fromString((String)data));
		}
		else if (data instanceof HashMap<?, ?>)
		{
			// The unchecked cast does not inspect entries; Vec3.fromMap sees whatever keys and
			// values the map holds.
			@SuppressWarnings("unchecked")
			HashMap<String, Object> props = (HashMap<String, Object>)data;
			return new Vec3Primitive(Vec3.fromMap(props));
		}
		else if (data instanceof JSONObject)
		{
			return new Vec3Primitive(Vec3.fromJSON((JSONObject)data));
		}
		else if (data instanceof Document)
		{
			return Vec3Primitive.convertFromXML(((Document)data).getDocumentElement());
		}
		else
		{
			BaseTypes.generateConversionException(data, BaseTypes.VEC3);
		}
		// Reached only if generateConversionException returns instead of throwing.
		return null;
	}

	public Vec3Primitive clone()
	{
		// All three components go into a new Vec3, so the clone shares no struct with the source.
		return new Vec3Primitive(new Vec3(_vec.getX(), _vec.getY(), _vec.getZ()));
	}

	public static Vec3Primitive convertFromXML(Element content)
	{
		// Parses the text node convertToXML writes, so Vec3.fromString and Vec3.toString must stay
		// compatible.
		return new Vec3Primitive(Vec3.fromString(XMLUtilities.getNodeValue(content)));
	}

	public String getStringValue()
	{
		return _vec.toString();
	}

	public Node convertToXML(Element parent)
	{
		Document doc = parent.getOwnerDocument();
		// The node is created in parent's document but not appended; the caller attaches it.
		return doc.createTextNode(this.getStringValue());
	}

	public static Vec3Primitive readFromStream(EnhancedDataInputStream dis) throws Exception
	{
		return new Vec3Primitive(Vec3.readFromStream(dis));
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception
	{
		_vec.writeToStream(dos);
	}
}

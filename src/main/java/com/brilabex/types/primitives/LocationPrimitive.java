/*
 * Holds one Location and converts it between Java objects, maps, JSON, XML text and a binary
 * stream. convertFromObject picks a Location factory from the input's runtime type. Each write
 * method has a read counterpart that relies on the Location struct accepting its own output:
 * fromString for toString text, and readFromStream for writeToStream bytes.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.structs.Location;

import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps a Location. The constructor and setValue keep the caller's Location by reference.
 */
public final class LocationPrimitive implements IPrimitiveType<LocationPrimitive, Location>, Cloneable
{
	/**
	 * A new primitive starts with a default Location, so getValue returns a non-null value until
	 * setValue passes null.
	 */
	private Location _location = new Location();

	public LocationPrimitive()
	{
	}

	public LocationPrimitive(Location location)
	{
		_location = location;
	}

	public Location getValue()
	{
		return _location;
	}

	public BaseTypes getBaseType()
	{
		return BaseTypes.LOCATION;
	}

	public void setValue(Location value)
	{
		_location = value;
	}

	/**
	 * The serialized, XML and stream forms use the "latitude,longitude,elevation" text or the
	 * three doubles. Only JSON uses the object form.
	 */
	public Object getSerializedValue()
	{
		return getStringValue();
	}

	public Object getJSONSerializedValue()
	{
		return _location.toJSON();
	}

	public void writeToGenerator(JsonGenerator generator) throws Exception
	{
		// Same three keys as Location.toJSON.
		generator.writeStartObject();
		// Emits the same object as getJSONSerializedValue, but streams it straight into the
		// generator field by field.
		generator.writeFieldName(Location.LATITUDE);
		generator.writeNumber(_location.getLatitude());
		generator.writeFieldName(Location.LONGITUDE);
		generator.writeNumber(_location.getLongitude());
		generator.writeFieldName(Location.ELEVATION);
		generator.writeNumber(_location.getElevation());
		generator.writeEndObject();
	}

	public int compareTo(Object value)
	{
		// Expects a raw Location; passing a LocationPrimitive or any other type throws
		// ClassCastException.
		return getValue().compareTo((Location)value);
	}

	public int compare(LocationPrimitive v1, LocationPrimitive v2)
	{
		return v1.getValue().compareTo(v2.getValue());
	}

	public static LocationPrimitive convertFromObject(Object data) throws Exception
	{
		if (data instanceof Location)
		{
			return new LocationPrimitive((Location)data);
		}
		else if (data instanceof String)
		{
			return new LocationPrimitive(Location.fromString((String)data));
		}
		else if (data instanceof HashMap<?, ?>)
		{
			// The cast does not check key or value types; Location.fromMap receives whatever the
			// map holds.
			@SuppressWarnings("unchecked")
			HashMap<String, Object> props = (HashMap<String, Object>)data;
			return new LocationPrimitive(Location.fromMap(props));
		}
		else if (data instanceof JSONObject)
		{
			return new LocationPrimitive(Location.fromJSON((JSONObject)data));
		}
		else if (data instanceof Document)
		{
			return LocationPrimitive.convertFromXML(((Document)data).getDocumentElement());
		}
		else
		{
			BaseTypes.generateConversionException(data, BaseTypes.LOCATION);
		}
		// Reached only if generateConversionException returns instead of throwing.
		return null;
	}

	public LocationPrimitive clone()
	{
		// A new Location is built, so later changes to the clone's struct do not reach the source.
		return new LocationPrimitive(new Location(_location.getLongitude(), _location.getLatitude(), _location.getElevation()));
	}

	public static LocationPrimitive convertFromXML(Element content)
	{
		// Reads the element's text, the same text convertToXML writes, so Location.fromString must
		// accept every Location.toString result.
		return new LocationPrimitive(Location.fromString(XMLUtilities.getNodeValue(content)));
	}

	public String getStringValue()
	{
		return _location.toString();
	}

	public Node convertToXML(Element parent)
	{
		Document doc = parent.getOwnerDocument();
		// Created in parent's document but not appended; the caller attaches the node.
		return doc.createTextNode(this.getStringValue());
	}

	public static LocationPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception
	{
		return new LocationPrimitive(Location.readFromStream(dis));
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception
	{
		_location.writeToStream(dos);
	}
}

/*
 * Wraps any other primitive so a single slot can hold a value of any base type, and tags it with
 * that type when serialized. JSON, Jackson and XML output all write the wrapped type's base type
 * name next to its own serialized value. The JSONObject branch of convertFromObject and
 * convertFromXML read that tagged shape back. Plain Java objects are turned into a concrete
 * primitive chosen by their runtime class. Comparison, string and binary stream handling are
 * passed to the wrapped primitive or to BaseTypes.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.structs.Location;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class VariantPrimitive implements IPrimitiveType<VariantPrimitive, IPrimitiveType>, Cloneable {
	/**
	 * Starts as an empty StringPrimitive, so the no-argument constructor also leaves a value in
	 * place; only setValue can store null.
	 */
	private IPrimitiveType _value = new StringPrimitive();

	public VariantPrimitive() {
	}

	/**
	 * Create a new instance wrapping the given primitive. A null primitive is
	 * replaced by an empty StringPrimitive.
	 * 
	 * @param value
	 */
	public VariantPrimitive(IPrimitiveType value) {
		if (value != null) {
			_value = value;
		}
		else {
			_value = new StringPrimitive(); // we always want a value.
		}

	}

	@Override
	public BaseTypes getBaseType() {
		return BaseTypes.VARIANT;
	}

	@Override
	public Object getSerializedValue() throws Exception {
		return _value.getSerializedValue();
	}

	/*
	 * We want to serialize this in a defined format
	 */
	@Override
	public Object getJSONSerializedValue() throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
		// Produces an object with the keys baseType and value, which is the tagged shape that
		// convertFromObject decodes when a JSONObject has a baseType key.
		jsonObject.put("baseType", this.getValue().getBaseType().name() );
		jsonObject.put("value", _value.getJSONSerializedValue());
		return jsonObject; 
	}

	/**
	 * We want to serialize this in a defined format
	 */
	@Override
	public void writeToGenerator(JsonGenerator generator) throws Exception {
		// Writes the same two fields as getJSONSerializedValue, so streamed and tree-built JSON
		// have one shape.
		generator.writeStartObject();
		generator.writeFieldName("baseType");
		generator.writeString(this.getValue().getBaseType().name());
		generator.writeFieldName("value");
		_value.writeToGenerator(generator);
		generator.writeEndObject();
	}

	@Override
	public IPrimitiveType getValue() {
		return _value;
	}

	@Override
	public int compareTo(Object value) {
		// A variant argument is unwrapped and passed back in, which reaches the next branch with
		// its inner primitive.
		if (value instanceof VariantPrimitive) {
			return compareTo(((VariantPrimitive)value).getValue());
		}
		if (value instanceof IPrimitiveType) {
			// The wrapped primitive is always compared with the other side's raw value, not with
			// the primitive object itself.
			return _value.compareTo(((IPrimitiveType)value).getValue());
		}
		return _value.compareTo(value);
	}

	/**
	 * Compare Variants - look only at the values
	 */
	@Override
	public int compare(VariantPrimitive v1, VariantPrimitive v2) {
		if (v1 == null && v2 == null)
			return 1;

		if (v1 == null || v2 == null)
			return 0;

		// Only the wrapped values are compared, using the comparator of v1's inner primitive.
		return v1.getValue().compare(v1.getValue(), v2.getValue());
	}

	@Override
	public String toString() {
		return _value.toString();
	}

	@Override
	public VariantPrimitive clone() {
		// The copy wraps the same primitive instance, so changes made through either copy's
		// getValue() affect both.
		return new VariantPrimitive(_value);
	}

	/**
	 * The options do not change how a value is wrapped.
	 */
	public static VariantPrimitive convertFromObject(Object data, SerializationOptions options) throws Exception {
		// The options are ignored, so both overloads give the same result.
		return convertFromObject(data);
	}

	public static VariantPrimitive convertFromObject(Object data) throws Exception {
		// Checked first so an existing primitive is wrapped as it is instead of being matched by
		// the raw-type branches below.
		if (data instanceof IPrimitiveType) {
			return new VariantPrimitive((IPrimitiveType)data);
		}
		if (data instanceof String) {
			return new VariantPrimitive(new StringPrimitive((String)data));
		}
		else if (data instanceof Number) {
			// Any Number is widened to double, e.g. Integer 7 becomes a NumberPrimitive holding
			// 7.0.
			return new VariantPrimitive(
					new NumberPrimitive(Double.valueOf(( ( Number ) data).doubleValue())));
		}
		else if (data instanceof Boolean) {
			return new VariantPrimitive(new BooleanPrimitive((Boolean)data));
		}
		else if (data instanceof InfoTable) {
			return new VariantPrimitive(new InfoTablePrimitive((InfoTable)data));
		}
		else if (data instanceof Document) {
			return new VariantPrimitive(new XMLPrimitive((Document)data));
		}
		else if (data instanceof Location) {
			return new VariantPrimitive(new LocationPrimitive((Location)data));
		}
		else if (data instanceof DateTime) {
			return new VariantPrimitive(new DatetimePrimitive((DateTime)data));
		}
		else if (data instanceof byte[]) {
			return new VariantPrimitive(new ImagePrimitive((byte[])data));
		}
		else if (data instanceof JSONObject) {
			JSONObject jsonObject = ( JSONObject ) data;
			
			// If it has a baseType, let's see if we can decode it...
			if( jsonObject.has("baseType")) 
			{
				// BaseTypes.valueOf is the enum lookup, so a baseType string that names no
				// constant throws IllegalArgumentException.
				BaseTypes baseType = BaseTypes.valueOf(jsonObject.getString("baseType"));
				Object value = jsonObject.get("value");
				return new VariantPrimitive(BaseTypes.ConvertToPrimitive(value,baseType));
			
			} else {
			
			// A JSONObject without baseType is kept whole as a JSON primitive.
			IPrimitiveType jsonPrimitive =new JSONPrimitive((JSONObject)data);
			return new VariantPrimitive(jsonPrimitive);
			}
		}
		else if (data instanceof HashMap) {
			return new VariantPrimitive(JSONPrimitive.convertFromObject(data));
		} else if (data instanceof Document) {
			return convertFromXML((Element) data);
		}
		else {
			// we were passed something we don't understand
			BaseTypes.generateConversionException(data, BaseTypes.VARIANT);
		}
		// Reached only if generateConversionException returns without throwing.
		return null;
	}

	@Override
	public String getStringValue() {
		return _value.getStringValue();
	}

	public static VariantPrimitive convertFromXML(Element content) throws Exception {
		// resolve the type
		Element eValue = XMLUtilities.getChildElementByTagName(content, "value");
		String baseType = eValue.getAttribute("baseType");

		// determine what type of primitive it is and have that
		// class use the value to parse the other content
		IPrimitiveType value = BaseTypes.ConvertXMLToPrimitive(eValue, BaseTypes.valueOf(baseType));

		return new VariantPrimitive(value);
	}

	@Override
	public Node convertToXML(Element parent) throws Exception {
		// The value element is returned, not appended to parent; the caller must attach it.
		Element eValue = parent.getOwnerDocument().createElement("value");
		eValue.setAttribute("baseType", this.getValue().getBaseType().name());
		Node eContent = this.getValue().convertToXML(eValue);
		// A wrapped primitive that produces no XML leaves the value element empty, with only its
		// baseType attribute.
		if (eContent != null) {
			eValue.appendChild(eContent);
		}
		return eValue;
	}

	public static VariantPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception {
		// The stream layout is owned by BaseTypes, so this must stay paired with writeToStream
		// below.
		return new VariantPrimitive(BaseTypes.ReadPrimitiveFromStream(dis));
	}

	@Override
	public void writeToStream(EnhancedDataOutputStream dos) throws Exception {
		BaseTypes.WritePrimitiveToStream(dos, _value);
	}

	@Override
	public void setValue(IPrimitiveType value) {
		// Unlike the constructor, null is stored as given.
		_value = value;
	}
}

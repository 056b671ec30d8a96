package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.types.BaseTypes;

import java.io.Serializable;
import java.util.Comparator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * IPrimitiveType.java
 * Interface for primitive types (Boolean, Number, String, etc).
 */
public interface IPrimitiveType<T, JT extends Object> extends Comparable, Comparator<T>, Serializable {
	
	/**
	 * Clone.
	 *
	 * @return the primitive type
	 */
	public abstract IPrimitiveType<T, JT> clone();
	
	/**
	 * Gets the serialized value.
	 *
	 * @return the serialized value
	 */
	public abstract Object getSerializedValue() throws Exception;

	/**
	 * Gets the JSON serialized value.
	 *
	 * @return the json serialized value
	 */
	public abstract Object getJSONSerializedValue() throws Exception;
	
	/**
	 * Gets the string value.
	 *
	 * @return the string value
	 */
	public abstract String getStringValue();
	
	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	public abstract JT getValue();

	/**
	 * Sets the value.
	 *
	 * @param value the new value
	 */
	public abstract void setValue(JT value);
	
	/**
	 * Gets the base type.
	 *
	 * @return the base type
	 */
	public abstract BaseTypes getBaseType();
	
	/**
	 * Convert to xml.
	 *
	 * @param parent the parent
	 * @return the node
	 * @throws DOMException the DOM exception
	 */
	public abstract Node convertToXML(Element parent) throws DOMException, Exception;
	
	/**
	 * Writes content into a stream.
	 *
	 * @param dos the data output stream
	 */
	public abstract void writeToStream(EnhancedDataOutputStream dos) throws Exception;
	
	/**
	 * Writes primitive to JsonGenerator.
	 *
	 * @param generator the JsonGenerator
	 */
	public abstract void writeToGenerator(JsonGenerator generator) throws Exception;
	
	/**
	 * The JSON form of the value. The options do not change the form of a primitive value.
	 *
	 * @param options the serialization options
	 * @return the json serialized value
	 */
	public default Object toJSON(SerializationOptions options) throws Exception {
		return getJSONSerializedValue();
	}
	
	/**
	 * The XML form of the value, for the caller to append under parent. The options do not
	 * change the form of a primitive value.
	 *
	 * @param parent the parent
	 * @param options the serialization options
	 * @return the node
	 */
	public default Node toXML(Element parent, SerializationOptions options) throws Exception {
		return convertToXML(parent);
	}
}

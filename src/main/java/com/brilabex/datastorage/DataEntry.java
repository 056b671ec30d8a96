package com.brilabex.datastorage;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.collections.ValueCollection;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Entry that carries a value collection typed by a data shape, on top of the generic fields.
 */
@BrilabexExtensionApiClass(since = {7, 0, 1}, canInstantiate = true)
public abstract class DataEntry extends BasicEntry 
{
	private static final String VALUES_ELEMENT = "Values";
	private ValueCollection _values;

	public ValueCollection getValues() {
		return _values;
	}

	public void setValues(ValueCollection value) {
		_values = value;
	}

	@BrilabexExtensionApiMethod(since = {7, 0, 1})
	public ValueCollection toTypedValueCollection() {
		// Values are merged after the generic fields. A value named like a generic key, such as
		// "timestamp" or "source", replaces that key in the result.
		ValueCollection streamEntryValues = super.toValueCollection();

		streamEntryValues.putAll(getValues());
		return streamEntryValues;
	}

	/**
	 * Reads a data entry, its generic fields and its values, from json
	 * @param jsonObject The json object to read from
	 * @param entry The entry the data is read into
	 * @param td The definition of the data
	 * @param options The serialization options used for the values
	 * @throws Exception any error that arises when parsing the json into the data entry
	 */
	public static void readDataEntryFromJSON(JSONObject jsonObject, DataEntry entry, DataShapeDefinition td, SerializationOptions options) throws Exception
	{
		// Generic fields are read first. The "values" object is required, since getJSONObject
		// throws when it is absent, and it is typed by td.
		entry.readGenericEntryFromJSON(jsonObject);
		ValueCollection values = ValueCollection.fromJSONTyped(jsonObject.getJSONObject("values"), td, options);
		entry.setValues(values);
	}
	
	public final void writeDataEntryToJSON(JSONObject jsonObject, DataEntry entity, DataShapeDefinition td, SerializationOptions options) throws Exception
	{
        ArgumentValidator.validateNotNull(jsonObject, "Argument [jsonObject] can not be null."); //$NON-NLS-1$
        ArgumentValidator.validateNotNull(entity, "Argument [entity] can not be null."); //$NON-NLS-1$
        ArgumentValidator.validateNotNull(td, "Argument [td] can not be null."); //$NON-NLS-1$
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null."); //$NON-NLS-1$

		// Generic fields come from entity but values come from this instance. Passing a different
		// entity mixes two entries in one object.
		entity.writeGenericEntryToJSON(jsonObject);
		JSONObject jsonValues = getValues().toJSONTyped(td, options);
		jsonObject.put("values", jsonValues);
	}
	
	public final void writeDataEntryToXML(Element element, DataEntry entity, DataShapeDefinition td, SerializationOptions options) throws Exception
	{
        ArgumentValidator.validateNotNull(element, "Argument [element] can not be null."); //$NON-NLS-1$
        ArgumentValidator.validateNotNull(entity, "Argument [entity] can not be null."); //$NON-NLS-1$
        ArgumentValidator.validateNotNull(td, "Argument [td] can not be null."); //$NON-NLS-1$
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null."); //$NON-NLS-1$

		entity.writeGenericEntryToXML(element);
		// Generic fields become attributes of element, and the values go into a child element
		// named Values.
		Element elementValues = getValues().toXMLTyped(element.getOwnerDocument(), td, VALUES_ELEMENT, options);
		element.appendChild(elementValues);
	}
}

package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Field definitions keyed by field name, such as the fields of a data shape or the parameters of a
 * service. The serialization options do not change how fields are read or written.
 */
public class FieldDefinitionCollection extends NamedObjectCollection<FieldDefinition> implements IDiffableObject
{
	/**
	 * Keyed by field name, so a field with an existing name replaces the earlier one.
	 */
	public void addFieldDefinition(FieldDefinition field)
	{
		this.put(field.getName(), field);
	}

	public FieldDefinition getFieldDefinition(String name)
	{
		return this.get(name);
	}

	/**
	 * The fields in ordinal order; equal ordinals keep name order.
	 */
	public ArrayList<FieldDefinition> getOrderedFieldsByOrdinal()
	{
		// List.sort is stable, so fields with equal ordinals keep the order this list gives them.
		ArrayList<FieldDefinition> fields = this.getOrderedList();
		fields.sort(Comparator.comparing(FieldDefinition::getOrdinal));
		return fields;
	}

	/**
	 * The fields in data-shape order, which is ordinal order.
	 */
	public ArrayList<FieldDefinition> getOrderedFields()
	{
		// Delegates so that the two orderings can never drift apart.
		return getOrderedFieldsByOrdinal();
	}

	/**
	 * A data shape over these same field objects.
	 */
	public DataShapeDefinition toDataShape()
	{
		return new DataShapeDefinition(this);
	}

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other)
	{
		// Any other type, null included, gives an empty difference set.
		if (!(other instanceof FieldDefinitionCollection))
		{
			return new DifferenceCollection();
		}
		return getCollectionDifferences((FieldDefinitionCollection) other);
	}

	// ***********************************************************************************
	// serialization
	// ***********************************************************************************
	public static FieldDefinitionCollection fromXML(Element element) throws Exception
	{
		FieldDefinitionCollection fields = new FieldDefinitionCollection();
		// The tag must match the one written by toXML.
		for (Element eField : XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.FieldDefinition.name()))
		{
			// Goes through addFieldDefinition, so a repeated field name keeps only the last
			// element.
			fields.addFieldDefinition(FieldDefinition.fromXML(eField));
		}
		return fields;
	}

	public static FieldDefinitionCollection fromXML(Element element, SerializationOptions options) throws Exception
	{
		// The options are ignored; this overload exists for callers that pass options.
		return fromXML(element);
	}

	public Element toXML(Document doc, String name) throws Exception
	{
		Element element = doc.createElement(name);
		for (FieldDefinition field : this.values())
		{
			element.appendChild(field.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.FieldDefinition.name()));
		}
		return element;
	}

	public Element toXML(Document doc, String name, SerializationOptions options) throws Exception
	{
		// Same output as the two-argument form; the options are ignored.
		return toXML(doc, name);
	}

	/**
	 * Keyed by field name; a null object gives an empty collection.
	 */
	public static FieldDefinitionCollection fromJSON(JSONObject jsonObject) throws Exception
	{
		FieldDefinitionCollection fields = new FieldDefinitionCollection();
		if (jsonObject != null)
		{
			for (String key : jsonObject.keySet())
			{
				// The JSON key is not used; each field is keyed by its own name.
				fields.addFieldDefinition(FieldDefinition.fromJSON(jsonObject.getJSONObject(key)));
			}
		}
		return fields;
	}

	public static FieldDefinitionCollection fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception
	{
		// The options are ignored.
		return fromJSON(jsonObject);
	}

	public JSONObject toJSON() throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		for (FieldDefinition field : this.values())
		{
			jsonObject.put(field.getName(), field.toJSON());
		}
		return jsonObject;
	}

	public JSONObject toJSON(SerializationOptions options) throws Exception
	{
		// The options are ignored.
		return toJSON();
	}

	/**
	 * Each field in its export form.
	 */
	public JSONObject toJSONExport() throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		for (FieldDefinition field : this.values())
		{
			// Keyed by field name, as in toJSON, but each value is the field's export form.
			jsonObject.put(field.getName(), field.toJSONExport());
		}
		return jsonObject;
	}
}

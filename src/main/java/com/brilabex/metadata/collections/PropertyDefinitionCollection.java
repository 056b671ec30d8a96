/*
 * Holds property definitions keyed by name, reads and writes them as XML and JSON, compares two
 * collections, and derives data shapes from the properties. toDataShape gives one field per
 * property with its base type, aspects and ordinal. The VTQ shapes give one INFOTABLE field per
 * property under the same name and description. Each call builds a new data shape, and the
 * properties themselves are not changed.
 */
package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.NamedObjectCollection;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Property definitions keyed by property name. The serialization options do not change how
 * definitions are read or written.
 */
public class PropertyDefinitionCollection extends NamedObjectCollection<PropertyDefinition> implements IDiffableObject
{
	/**
	 * One field per property with the property's name, description, base type and aspects, in the
	 * property's ordinal.
	 */
	public DataShapeDefinition toDataShape()
	{
		DataShapeDefinition dataShape = new DataShapeDefinition();
		for (PropertyDefinition property : this.values())
		{
			// The aspects are passed as a clone, not as the property's own aspects object.
			FieldDefinition field = new FieldDefinition(property.getName(), property.getDescription(), property.getBaseType(), property.getAspects().clone());
			// Copies the ordinal so the field order in the shape follows the property ordinals.
			field.setOrdinal(property.getOrdinal());
			dataShape.addFieldDefinition(field);
		}
		return dataShape;
	}

	/**
	 * One INFOTABLE field per property, which holds the property's value, time and quality.
	 */
	public DataShapeDefinition toVTQDataShape()
	{
		DataShapeDefinition dataShape = new DataShapeDefinition();
		for (PropertyDefinition property : this.values())
		{
			// Unlike toDataShape, no ordinal or aspects are set, and each field is typed INFOTABLE
			// whatever the property's base type.
			dataShape.addFieldDefinition(new FieldDefinition(property.getName(), property.getDescription(), BaseTypes.INFOTABLE));
		}
		return dataShape;
	}

	/**
	 * One INFOTABLE field per property, which holds the property's value, time, quality and alert
	 * state.
	 */
	public DataShapeDefinition toVTQADataShape()
	{
		// Builds the same fields as toVTQDataShape, one INFOTABLE field per property.
		return toVTQDataShape();
	}

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other)
	{
		// Any other type, or null, yields an empty difference set.
		if (!(other instanceof PropertyDefinitionCollection))
		{
			return new DifferenceCollection();
		}
		return getCollectionDifferences((PropertyDefinitionCollection) other);
	}

	// ***********************************************************************************
	// serialization
	// ***********************************************************************************
	public static PropertyDefinitionCollection fromXML(Element element, SerializationOptions options) throws Exception
	{
		PropertyDefinitionCollection properties = new PropertyDefinitionCollection();
		// The child tag is the PropertyDefinition relationship type name, shared with toXML.
		for (Element eProperty : XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinition.name()))
		{
			PropertyDefinition property = PropertyDefinition.fromXML(eProperty);
			properties.put(property.getName(), property);
		}
		return properties;
	}

	public Element toXML(Document doc, String name, SerializationOptions options) throws Exception
	{
		Element element = doc.createElement(name);
		for (PropertyDefinition property : this.values())
		{
			// Each child uses the same tag fromXML looks for, whatever wrapper name the caller
			// passes.
			element.appendChild(property.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinition.name()));
		}
		return element;
	}

	/**
	 * Keyed by property name; a null object gives an empty collection.
	 */
	public static PropertyDefinitionCollection fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception
	{
		PropertyDefinitionCollection properties = new PropertyDefinitionCollection();
		if (jsonObject != null)
		{
			// The outer key is ignored; each property is keyed by the name from its own JSON.
			for (String key : jsonObject.keySet())
			{
				PropertyDefinition property = PropertyDefinition.fromJSON(jsonObject.getJSONObject(key));
				properties.put(property.getName(), property);
			}
		}
		return properties;
	}

	/**
	 * Delegates with default options, which this class does not read anyway.
	 */
	public static PropertyDefinitionCollection fromJSON(JSONObject jsonObject) throws Exception
	{
		return fromJSON(jsonObject, new SerializationOptions());
	}

	public JSONObject toJSON(SerializationOptions options) throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		for (PropertyDefinition property : this.values())
		{
			// Keyed by property name, matching how fromJSON places each entry.
			jsonObject.put(property.getName(), property.toJSON());
		}
		return jsonObject;
	}
}

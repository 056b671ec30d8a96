/*
 * Reads and writes configuration table definitions as XML and JSON, keyed by each definition's
 * name, and compares two such collections. The readers build each ConfigurationTableDefinition
 * field by field from attributes or keys. Where a value is absent they fall back to an empty
 * string, false, zero or null, and they attach a nested data shape only when one is present. The
 * writers emit the same fields, turning a null description or category into an empty string and
 * leaving out an absent source or data shape, so a written collection reads back to the same
 * values.
 */
package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.ConfigurationTableDefinition;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.NamedObjectCollection;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration table definitions keyed by table name. Each definition is written with its name,
 * description, category, data shape name, multi-row and hidden flags, ordinal, source and its own
 * data shape when it has one. The serialization options do not change how definitions are read or
 * written.
 */
public class ConfigurationTableDefinitionCollection extends NamedObjectCollection<ConfigurationTableDefinition> implements IDiffableObject
{
	/**
	 * Tag of each definition element; fromXML reads only children with this tag, so it must match
	 * what toXML writes.
	 */
	private static final String ELEMENT_DEFINITION = "ConfigurationTableDefinition";
	/**
	 * Tag of the optional nested data shape element inside one definition.
	 */
	private static final String ELEMENT_DATASHAPE = "DataShape";

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other)
	{
		// Any other type, null included since instanceof is false for null, yields an empty
		// difference set rather than an exception.
		if (!(other instanceof ConfigurationTableDefinitionCollection))
		{
			return new DifferenceCollection();
		}
		return getCollectionDifferences((ConfigurationTableDefinitionCollection) other);
	}

	// ***********************************************************************************
	// serialization
	// ***********************************************************************************
	public static ConfigurationTableDefinitionCollection fromXML(Element element, SerializationOptions options) throws Exception
	{
		ConfigurationTableDefinitionCollection definitions = new ConfigurationTableDefinitionCollection();
		// Only children tagged ConfigurationTableDefinition are read; the tag of the wrapper
		// element itself is not checked.
		for (Element eDefinition : XMLUtilities.getChildElementsByTagName(element, ELEMENT_DEFINITION))
		{
			ConfigurationTableDefinition definition = new ConfigurationTableDefinition();
			// DOM getAttribute returns an empty string for a missing attribute, so description and
			// category come back as empty strings rather than null.
			definition.setName(eDefinition.getAttribute("name"));
			definition.setDescription(eDefinition.getAttribute("description"));
			definition.setCategory(eDefinition.getAttribute("category"));
			// An empty dataShapeName, which toXML writes for a null one, is turned back into null.
			definition.setDataShapeName(StringUtilities.isNonEmpty(eDefinition.getAttribute("dataShapeName")) ? eDefinition.getAttribute("dataShapeName") : null);
			// parseBoolean gives true only for "true" in any letter case; a missing attribute
			// reads as false.
			definition.setMultiRow(Boolean.parseBoolean(eDefinition.getAttribute("isMultiRow")));
			definition.setHidden(Boolean.parseBoolean(eDefinition.getAttribute("isHidden")));
			String ordinal = eDefinition.getAttribute("ordinal");
			// Parsed as a double and truncated, so "3" and "3.0" both give 3 and "2.9" gives 2; a
			// missing ordinal gives 0, and non-numeric text throws NumberFormatException.
			definition.setOrdinal(StringUtilities.isNonEmpty(ordinal) ? (int) Double.parseDouble(ordinal) : 0);
			String source = eDefinition.getAttribute("source");
			// valueOf needs the exact constant name and throws IllegalArgumentException for any
			// other text; a missing attribute leaves the source null.
			definition.setConfigurationTableSource(StringUtilities.isNonEmpty(source) ? ConfigurationTableDefinition.ConfigurationTableSource.valueOf(source) : null);
			Element eDataShape = XMLUtilities.getChildElementByTagName(eDefinition, ELEMENT_DATASHAPE);
			if (eDataShape != null)
			{
				definition.setDataShape(DataShapeDefinition.fromXML(eDataShape));
			}
			// Keyed by the name attribute read above.
			definitions.put(definition.getName(), definition);
		}
		return definitions;
	}

	public Element toXML(Document doc, String name, SerializationOptions options) throws Exception
	{
		Element element = doc.createElement(name);
		for (ConfigurationTableDefinition definition : this.values())
		{
			Element eDefinition = doc.createElement(ELEMENT_DEFINITION);
			// The name is written as is; the other text fields go through nonNull, so an absent
			// value becomes an empty attribute.
			eDefinition.setAttribute("name", definition.getName());
			eDefinition.setAttribute("description", nonNull(definition.getDescription()));
			eDefinition.setAttribute("category", nonNull(definition.getCategory()));
			eDefinition.setAttribute("dataShapeName", nonNull(definition.getDataShapeName()));
			eDefinition.setAttribute("isMultiRow", Boolean.toString(definition.isMultiRow()));
			eDefinition.setAttribute("isHidden", Boolean.toString(definition.isHidden()));
			eDefinition.setAttribute("ordinal", Integer.toString(definition.getOrdinal()));
			// Left out when null, so fromXML's empty check reads it back as null.
			if (definition.getConfigurationTableSource() != null)
			{
				eDefinition.setAttribute("source", definition.getConfigurationTableSource().name());
			}
			DataShapeDefinition dataShape = definition.getDataShape();
			if (dataShape != null)
			{
				eDefinition.appendChild(dataShape.toXML(doc, ELEMENT_DATASHAPE));
			}
			element.appendChild(eDefinition);
		}
		return element;
	}

	/**
	 * Keyed by table name; a null object gives an empty collection.
	 */
	public static ConfigurationTableDefinitionCollection fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception
	{
		ConfigurationTableDefinitionCollection definitions = new ConfigurationTableDefinitionCollection();
		if (jsonObject != null)
		{
			for (String key : jsonObject.keySet())
			{
				// getJSONObject throws if a value is not a JSON object, which ends the whole read.
				JSONObject jsonDefinition = jsonObject.getJSONObject(key);
				ConfigurationTableDefinition definition = new ConfigurationTableDefinition();
				// The name falls back to the outer key, which toJSON sets to the name, so the two
				// normally agree.
				definition.setName(jsonDefinition.optString("name", key));
				definition.setDescription(jsonDefinition.optString("description", ""));
				definition.setCategory(jsonDefinition.optString("category", ""));
				// An absent dataShapeName stays null, matching toJSON, which omits the key for a
				// null name.
				definition.setDataShapeName(jsonDefinition.optString("dataShapeName", null));
				definition.setMultiRow(jsonDefinition.optBoolean("isMultiRow", false));
				definition.setHidden(jsonDefinition.optBoolean("isHidden", false));
				// A missing ordinal gives 0, the same default fromXML uses.
				definition.setOrdinal(jsonDefinition.optInt("ordinal", 0));
				String source = jsonDefinition.optString("source", null);
				// Same rule as in fromXML: an empty or absent source gives null, and an unknown
				// name throws.
				definition.setConfigurationTableSource(StringUtilities.isNonEmpty(source) ? ConfigurationTableDefinition.ConfigurationTableSource.valueOf(source) : null);
				JSONObject jsonDataShape = jsonDefinition.optJSONObject("dataShape");
				if (jsonDataShape != null)
				{
					definition.setDataShape(DataShapeDefinition.fromJSON(jsonDataShape));
				}
				definitions.put(definition.getName(), definition);
			}
		}
		return definitions;
	}

	public JSONObject toJSON(SerializationOptions options) throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		for (ConfigurationTableDefinition definition : this.values())
		{
			JSONObject jsonDefinition = JSONUtilities.createJSON();
			jsonDefinition.put("name", definition.getName());
			// nonNull keeps description and category present as strings, since org.json's put
			// drops a key whose value is null.
			jsonDefinition.put("description", nonNull(definition.getDescription()));
			jsonDefinition.put("category", nonNull(definition.getCategory()));
			// Unlike toXML, a null data shape name is omitted rather than written as an empty
			// string.
			if (definition.getDataShapeName() != null)
			{
				jsonDefinition.put("dataShapeName", definition.getDataShapeName());
			}
			jsonDefinition.put("isMultiRow", definition.isMultiRow());
			jsonDefinition.put("isHidden", definition.isHidden());
			jsonDefinition.put("ordinal", definition.getOrdinal());
			if (definition.getConfigurationTableSource() != null)
			{
				jsonDefinition.put("source", definition.getConfigurationTableSource().name());
			}
			DataShapeDefinition dataShape = definition.getDataShape();
			if (dataShape != null)
			{
				jsonDefinition.put("dataShape", dataShape.toJSON());
			}
			// Keyed by name, which fromJSON uses as the name when the inner object lacks one.
			jsonObject.put(definition.getName(), jsonDefinition);
		}
		return jsonObject;
	}

	/**
	 * Maps null to an empty string and returns any other value unchanged.
	 */
	private static String nonNull(String value)
	{
		return (value == null) ? "" : value;
	}
}

/*
 * Holds service mappings keyed by mapping name, reads and writes them as XML and JSON, and
 * compares two such collections. Its readers and writers take no serialization options, and each
 * ServiceMapping parses and writes itself.
 */
package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.collections.NamedObjectCollection;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Service mappings keyed by mapping name.
 */
public class ServiceMappingCollection extends NamedObjectCollection<ServiceMapping> implements IDiffableObject
{
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other)
	{
		// Any other type, or null, yields an empty difference set.
		if (!(other instanceof ServiceMappingCollection))
		{
			return new DifferenceCollection();
		}
		return getCollectionDifferences((ServiceMappingCollection) other);
	}

	// ***********************************************************************************
	// serialization
	// ***********************************************************************************
	public static ServiceMappingCollection fromXML(Element element) throws Exception
	{
		ServiceMappingCollection mappings = new ServiceMappingCollection();
		// Reads only children tagged with the ServiceMapping relationship type name, the tag toXML
		// writes.
		for (Element eMapping : XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.ServiceMapping.name()))
		{
			ServiceMapping mapping = ServiceMapping.fromXML(eMapping);
			mappings.put(mapping.getName(), mapping);
		}
		return mappings;
	}

	public Element toXML(Document doc, String name) throws Exception
	{
		Element element = doc.createElement(name);
		for (ServiceMapping mapping : this.values())
		{
			// Each child gets that same fixed tag, whatever wrapper name the caller passes.
			element.appendChild(mapping.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ServiceMapping.name()));
		}
		return element;
	}

	/**
	 * Keyed by mapping name; a null object gives an empty collection.
	 */
	public static ServiceMappingCollection fromJSON(JSONObject jsonObject) throws Exception
	{
		ServiceMappingCollection mappings = new ServiceMappingCollection();
		if (jsonObject != null)
		{
			// The outer key is ignored; each mapping is keyed by its own name.
			for (String key : jsonObject.keySet())
			{
				// A value that is not a JSON object throws and ends the read.
				ServiceMapping mapping = ServiceMapping.fromJSON(jsonObject.getJSONObject(key));
				mappings.put(mapping.getName(), mapping);
			}
		}
		return mappings;
	}

	public JSONObject toJSON() throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		for (ServiceMapping mapping : this.values())
		{
			// Keyed by mapping name, the key that fromJSON ignores in favour of the inner name.
			jsonObject.put(mapping.getName(), mapping.toJSON());
		}
		return jsonObject;
	}
}

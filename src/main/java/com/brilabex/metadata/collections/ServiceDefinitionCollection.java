/*
 * Holds service definitions keyed by service name, reads and writes them as XML and JSON, and
 * compares two such collections. Each ServiceDefinition parses and writes itself; this class loops
 * over child elements or JSON keys and keys each result by the service's own name.
 */
package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.collections.NamedObjectCollection;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Service definitions keyed by service name. The serialization options do not change how
 * definitions are read or written.
 */
public class ServiceDefinitionCollection extends NamedObjectCollection<ServiceDefinition> implements IDiffableObject
{
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other)
	{
		// Any other type, or null, yields an empty difference set instead of an error.
		if (!(other instanceof ServiceDefinitionCollection))
		{
			return new DifferenceCollection();
		}
		return getCollectionDifferences((ServiceDefinitionCollection) other);
	}

	// ***********************************************************************************
	// serialization
	// ***********************************************************************************
	public static ServiceDefinitionCollection fromXML(Element element, SerializationOptions options) throws Exception
	{
		ServiceDefinitionCollection services = new ServiceDefinitionCollection();
		// Reads only children tagged with the ServiceDefinition relationship type name, the same
		// tag toXML writes.
		for (Element eService : XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinition.name()))
		{
			ServiceDefinition service = ServiceDefinition.fromXML(eService);
			services.put(service.getName(), service);
		}
		return services;
	}

	public Element toXML(Document doc, String name, SerializationOptions options) throws Exception
	{
		Element element = doc.createElement(name);
		for (ServiceDefinition service : this.values())
		{
			// The wrapper tag comes from the caller; each child uses the fixed ServiceDefinition
			// tag.
			element.appendChild(service.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinition.name()));
		}
		return element;
	}

	/**
	 * Keyed by service name; a null object gives an empty collection.
	 */
	public static ServiceDefinitionCollection fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception
	{
		ServiceDefinitionCollection services = new ServiceDefinitionCollection();
		if (jsonObject != null)
		{
			// The outer key is not used; the service's own name decides its key.
			for (String key : jsonObject.keySet())
			{
				// getJSONObject throws when a value is not an object, ending the whole read.
				ServiceDefinition service = ServiceDefinition.fromJSON(jsonObject.getJSONObject(key));
				services.put(service.getName(), service);
			}
		}
		return services;
	}

	/**
	 * Same as the two-argument form with default options.
	 */
	public static ServiceDefinitionCollection fromJSON(JSONObject jsonObject) throws Exception
	{
		return fromJSON(jsonObject, new SerializationOptions());
	}

	public JSONObject toJSON(SerializationOptions options) throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		for (ServiceDefinition service : this.values())
		{
			// Keyed by service name, so fromJSON reads it back under the same name.
			jsonObject.put(service.getName(), service.toJSON());
		}
		return jsonObject;
	}
}

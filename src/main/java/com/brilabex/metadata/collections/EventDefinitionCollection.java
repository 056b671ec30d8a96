/*
 * Reads and writes event definitions as XML and JSON, keyed by each event's name, compares two
 * such collections, and stamps audit message tokens onto auditable events. Each event reads and
 * writes itself through EventDefinition; this class only loops over the elements or keys and names
 * the child tag.
 */
package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.collections.NamedObjectCollection;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Event definitions keyed by event name. The serialization options do not change how definitions
 * are read or written.
 */
public class EventDefinitionCollection extends NamedObjectCollection<EventDefinition> implements IDiffableObject
{
	/**
	 * Gives every auditable event the audit message token of an event defined on the named entity:
	 * the class name, the entity name and the event name, for example
	 * "com.brilabex.things.Thing.MyThing.Overheated".
	 */
	public void generateAuditMessageLocalizationTokens(Class<?> entityClass, String entityName)
	{
		// Events that are not auditable keep whatever token they already hold; entityClass must be
		// non-null whenever an auditable event is present.
		for (EventDefinition event : this.values())
		{
			if (event.isAuditable())
			{
				event.setAuditMessageLocalizationToken(entityClass.getName() + "." + entityName + "." + event.getName());
			}
		}
	}

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other)
	{
		// Any other type, or null, gives an empty difference set.
		if (!(other instanceof EventDefinitionCollection))
		{
			return new DifferenceCollection();
		}
		return getCollectionDifferences((EventDefinitionCollection) other);
	}

	// ***********************************************************************************
	// serialization
	// ***********************************************************************************
	public static EventDefinitionCollection fromXML(Element element, SerializationOptions options) throws Exception
	{
		EventDefinitionCollection events = new EventDefinitionCollection();
		// The child tag is the name of the EventDefinition relationship type constant, the same
		// string toXML writes, so renaming that constant changes both.
		for (Element eEvent : XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.EventDefinition.name()))
		{
			EventDefinition event = EventDefinition.fromXML(eEvent);
			// Keyed by the name the parsed event reports.
			events.put(event.getName(), event);
		}
		return events;
	}

	public Element toXML(Document doc, String name, SerializationOptions options) throws Exception
	{
		Element element = doc.createElement(name);
		for (EventDefinition event : this.values())
		{
			element.appendChild(event.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.EventDefinition.name()));
		}
		return element;
	}

	/**
	 * Keyed by event name; a null object gives an empty collection.
	 */
	public static EventDefinitionCollection fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception
	{
		EventDefinitionCollection events = new EventDefinitionCollection();
		if (jsonObject != null)
		{
			// The outer key is not used; each event is keyed by the name inside its own JSON,
			// which toJSON makes equal to the key.
			for (String key : jsonObject.keySet())
			{
				EventDefinition event = EventDefinition.fromJSON(jsonObject.getJSONObject(key));
				events.put(event.getName(), event);
			}
		}
		return events;
	}

	/**
	 * Same as the two-argument form with default options.
	 */
	public static EventDefinitionCollection fromJSON(JSONObject jsonObject) throws Exception
	{
		return fromJSON(jsonObject, new SerializationOptions());
	}

	public JSONObject toJSON(SerializationOptions options) throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		for (EventDefinition event : this.values())
		{
			// Keyed by event name, so fromJSON can place each entry under the same name.
			jsonObject.put(event.getName(), event.toJSON());
		}
		return jsonObject;
	}
}

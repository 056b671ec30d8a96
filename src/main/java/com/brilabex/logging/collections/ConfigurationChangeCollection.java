/*
 * Holds a list of configuration changes and merges another list into it without duplicates. It
 * also reads and writes the list as XML and JSON. Each reader builds a new collection by handing
 * every entry to ConfigurationChange's own reader. Each writer walks the list in order and appends
 * what each change writes for itself.
 */
package com.brilabex.logging.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.logging.ConfigurationChange;
import com.brilabex.relationships.RelationshipTypes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ConfigurationChangeCollection extends ArrayList<ConfigurationChange>
{
	//method
	public void mergeChanges(ConfigurationChangeCollection changes)
	{
		for(ConfigurationChange change : changes)
		{
			boolean found = false;
			for(ConfigurationChange existingChange : this)
			{
				// A change counts as already present only when its timestamp is equal and its
				// action is the same enum constant; other fields are not compared. An incoming
				// change with an equal timestamp but a different action is still appended. Because
				// matches are added to this list during the loop, a later duplicate inside the
				// incoming list is also skipped.
				if(change.getTimestamp().equals(existingChange.getTimestamp()) && change.getConfigurationChangeAction() == existingChange.getConfigurationChangeAction())
				{
					found = true;
					break;
				}
			}
			
			if(!found)
				this.add(change);
		}		
	}
	
	//Serialization
	public static ConfigurationChangeCollection fromXML(Element element) throws Exception
	{
		ConfigurationChangeCollection changes = new ConfigurationChangeCollection();
		
		// An element with no matching children yields an empty collection, and the changes keep
		// the order the helper returns.
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.ConfigurationChange.name());
		for(int i=0; i<nlElements.size(); i++)
		{
			Element eChange = nlElements.get(i);
			ConfigurationChange change = ConfigurationChange.fromXML(eChange);
			changes.add(change);
		}
		
		return changes;
	}
	
	public Element toXML(Document doc, String name)
	{
		Element element = doc.createElement(name);
		
		for (ConfigurationChange item : this)
		{
			// Each change is written under the same relationship type name that fromXML searches
			// for, so a written element reads back.
			Element eConfigurationChange = item.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ConfigurationChange.name());
			element.appendChild(eConfigurationChange);
		}
		
		return element;
	}
	
	public static ConfigurationChangeCollection fromJSON(JSONArray jsonArray) throws Exception
	{
		ConfigurationChangeCollection changes = new ConfigurationChangeCollection();
		
		int nItems = jsonArray.length();
		for(int i=0; i<nItems; i++)
		{
			// org.json's getJSONObject throws when an entry is not a JSON object, which aborts the
			// whole read.
			JSONObject jsonChange = jsonArray.getJSONObject(i);

			ConfigurationChange change = ConfigurationChange.fromJSON(jsonChange);
			changes.add(change);
		}
		
		return changes;
	}
	
	public JSONArray toJSON() throws Exception
	{
		JSONArray jsonArray = JSONUtilities.createJSONArray();
		
		for (ConfigurationChange change : this)
		{
			jsonArray.put(change.toJSON());
		}
		
		return jsonArray;		
	}
}

/*
 * Converts between a JSON object whose members each describe one VirtualThing and a name-keyed
 * collection of them, and lists the binding names of the entries. fromJSON hands each member to
 * VirtualThing.fromJSON, and toJSON writes each thing back under its own name.
 */
package com.brilabex.communications.client.things;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public final class VirtualThingCollection extends NamedObjectCollection<VirtualThing>
{

  public static VirtualThingCollection fromJSON(Object oJSON) throws Exception
  {
    JSONObject jsonEntities = (JSONObject)oJSON;
    VirtualThingCollection thingDefinitions = new VirtualThingCollection();

    String[] saThingNames = JSONObject.getNames(jsonEntities);
    // JSONObject.getNames returns null for an object with no members, so empty input gives an
    // empty collection.
    if (saThingNames != null)
    {
      for (String sThingName : saThingNames)
      {
        VirtualThing thingDefinition = VirtualThing.fromJSON(jsonEntities.getJSONObject(sThingName));
        // Stored under the name the parsed thing reports, not under the JSON key it came from.
        thingDefinitions.put(thingDefinition.getName(), thingDefinition);
      }
    }

    return thingDefinitions;
  }

  public JSONObject toJSON() throws Exception
  {
    JSONObject json = JSONUtilities.createJSON();

    for (VirtualThing thingDefinition : values())
    {
      json.put(thingDefinition.getName(), thingDefinition.toJSON());
    }

    return json;
  }


  public ArrayList<String> getBindingNames()
  {
    ArrayList<String> alNames = new ArrayList<String>();

    for (VirtualThing thing : values())
    {
      alNames.add(thing.getBindingName());
    }

    // Natural String order; any repeated binding names are all kept.
    Collections.sort(alNames);
    return alNames;
  }

}

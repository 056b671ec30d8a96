/*
 * Holds pending values three levels deep: thing name to property name to a list of VTQs, with
 * every lookup and insert inherited from HashMap. PropertyUpdateManager creates the inner maps and
 * lists when a thing or property first appears.
 */
package com.brilabex.system.subsystems.federation.replication;

import com.brilabex.types.VTQList;

import java.util.HashMap;

/// <summary>
/// Stores Property Updates in a Thing, Property, VTQ hierarchy.
/// </summary>
public final
class PropertyUpdateCollection
    extends HashMap<String, HashMap<String, VTQList>>
{
    public PropertyUpdateCollection() {}

    private void writeThingsToBinary()
    {

    }

    private void writeThingToBinary()
    {

    }

    private void writePropertiesToBinary()
    {

    }

    private void writePropertyToBinary()
    {

    }

    private void writeVTQListToBinary()
    {

    }

    private void writeVTQToBinary()
    {

    }
}

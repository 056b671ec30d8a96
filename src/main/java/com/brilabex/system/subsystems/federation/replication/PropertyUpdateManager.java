/*
 * Buffers property value changes per thing and property behind a lazily created single instance,
 * and hands them out as one time-ordered batch. processDataChange appends a VTQ to the nested
 * collection and counts it. getAllUpdates flattens the collection into PropertyUpdate objects,
 * then swaps in an empty collection and zeroes the count. Both methods, and the count reader, lock
 * on the instance, so the collection and the counter change together.
 */
package com.brilabex.system.subsystems.federation.replication;

import com.brilabex.types.VTQList;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.joda.time.DateTime;

public final
class PropertyUpdateManager
{
    /**
     * Marked volatile so a thread that sees a non-null reference outside the lock also sees a
     * fully constructed instance.
     */
    private static volatile PropertyUpdateManager singleton = null;

    private
    PropertyUpdateManager() { super(); }

    public static PropertyUpdateManager getInstance() {

        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops a thread that waited on the lock from building a second instance.
        if (singleton == null) {
            synchronized (PropertyUpdateManager.class) {
                if (singleton == null) {
                    singleton = new PropertyUpdateManager();
                }
            }
        }
        return singleton;
    }

    /// <summary>
    /// Thing / Property / VTQs structure for fast adds.
    /// </summary>
    private PropertyUpdateCollection _updateList = new PropertyUpdateCollection();
    private boolean _folding = false;
    private int _pendingUpdates = 0;

    private
    void processDataChange(String thing, String property, DateTime timestamp, VTQ newValue)
    {
        synchronized (this) {
            // Inner maps and lists are created the first time a thing or property is seen, so the
            // list used below is never null.
            HashMap<String, VTQList> propList = _updateList.get(thing);
            VTQList valueList = null;

            if (propList == null) {
                propList = new HashMap<String, VTQList>();
                valueList = new VTQList();
                propList.put(property, valueList);
                _updateList.put(thing, propList);
            } else {
                valueList = propList.get(property);

                if (valueList == null) {
                    valueList = new VTQList();
                    propList.put(property, valueList);
                }
            }

            // If we're folding updates and there are updates
            // already in our pending list, clear any pending
            // updates from the counter.
            if ( _folding && valueList.isEmpty() == false ) {
                // Example with folding on: the list holds one value and the counter is 5. Clearing
                // drops the counter to 4, and the add below brings it back to 5, so each property
                // counts once.
                valueList.clear();
                _pendingUpdates--;
            }

            valueList.add(newValue);
            _pendingUpdates++;
        }
    }

    private
    int getPendingUpdateCount()
    {
        synchronized (this) {
            return _pendingUpdates;
        }
    }

    private
    ArrayList<PropertyUpdate> getAllUpdates()
    {
        ArrayList<PropertyUpdate> updates = new ArrayList<PropertyUpdate>();

        synchronized (this) {
            for ( String thingName : _updateList.keySet() ) {
                HashMap<String, VTQList> propList = _updateList.get(thingName);

                for ( String propName : propList.keySet() ) {
                    VTQList valueList = propList.get(propName);

                    for ( VTQ value : valueList ) {
                        PropertyUpdate update = new PropertyUpdate(thingName, propName, value);
                        updates.add(update);
                    }
                }
            }

            // The new collection and the zeroed counter are set under the same lock as the copy. A
            // value added at the same moment therefore lands in this batch or the next, never in
            // both.
            _updateList = null;
            _updateList = new PropertyUpdateCollection();
            _pendingUpdates = 0;
        }

        // The sort runs after the lock is released, ascending by each VTQ's time. Collections.sort
        // is stable, so equal times keep the map's iteration order, which HashMap does not define.
        Comparator<PropertyUpdate> comparator = new Comparator<PropertyUpdate>()
        {
            public int compare (final PropertyUpdate entry1, final PropertyUpdate entry2)
            {
                return entry1.getVtq().getTime().compareTo(entry2.getVtq().getTime());
            }
        };
        Collections.sort(updates, comparator);

        return updates;
    }
}

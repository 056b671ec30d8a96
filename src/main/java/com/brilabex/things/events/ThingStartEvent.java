/*
 * Builds a ThingStart event whose source is the given thing's name and whose data is a new
 * InfoTable.
 */
package com.brilabex.things.events;

import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;

public final class ThingStartEvent
{
    public static final String THING_START_EVENT = "ThingStart";

    /**
     * Private so this static-only class is never instantiated.
     */
    private ThingStartEvent()
    {
        // Intentionally Blank
    }

    public static BrilabexEvent createThingStartEvent(Thing thing) throws Exception
    {
        BrilabexEvent event = new BrilabexEvent();
        event.setSource(thing.getName());
        event.setEventName(THING_START_EVENT);
        event.setEventData(new InfoTable());

        return event;
    }
}

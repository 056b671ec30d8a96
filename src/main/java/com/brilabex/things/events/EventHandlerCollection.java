/*
 * A final HashMap from String keys to EventHandlerSet values.
 */
package com.brilabex.things.events;

import java.util.HashMap;

public final class EventHandlerCollection extends HashMap<String, EventHandlerSet>
{
    public EventHandlerCollection()
    {
        super();
    }

}

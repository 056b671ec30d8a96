/*
 * Creates the event for a remote thing connecting: the thing's name is the source, the event name
 * is fixed, and the payload is an empty InfoTable.
 */
package com.brilabex.things.events;

import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;

public final class RemoteThingConnectedEventFactory {
    public static final String REMOTE_THING_CONNECTED_EVENT_NAME = "RemoteThingConnectedEvent";

    private RemoteThingConnectedEventFactory() { ; }

    public static BrilabexEvent createRemoteThingConnectedEvent(Thing remoteThing){
        BrilabexEvent event = new BrilabexEvent();
        event.setSource(remoteThing.getName());
        event.setEventName(REMOTE_THING_CONNECTED_EVENT_NAME);
        event.setEventData(new InfoTable());

        return event;
    }
}

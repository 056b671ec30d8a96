/*
 * Holds events in insertion order, keeping duplicates once. dispatchEvents hands each event to the
 * background dispatch of the thing named as its source, then empties the set.
 */
package com.brilabex.system.subsystems.eventprocessing;

import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.things.Thing;
import com.brilabex.things.events.BrilabexEvent;

import java.util.LinkedHashSet;

import org.slf4j.Logger;

/**
 * A set of events queued up to be dispatched
 */
public final class QueuedEvents extends LinkedHashSet<BrilabexEvent> {
    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(QueuedEvents.class);

    /**
     * Dispatches all of the {@link BrilabexEvent}s to their corresponding
     * {@link Thing}s.
     */
    public void dispatchEvents () {
        for (BrilabexEvent event : this) {
            Thing thing = ThingUtilities.findThingDirect(event.getSource());
            // A source that no longer resolves to a thing is logged and skipped, so the remaining
            // events still go out.
            if(thing == null){
            	logger.warn("Failed to dispatch the event. Invalid Thing in the Event or Thing got deleted "+event.getEventDescriptor()+":"+event.getSource());
            	continue;
            }
            thing.dispatchBackgroundEvent(event);
        }
        this.clear();
    }

    @Override
    public QueuedEvents clone(){
        // The copy shares the event objects; clearing it leaves this set untouched.
        QueuedEvents queuedEvents = new QueuedEvents();
        queuedEvents.addAll(this);
        return queuedEvents;
    }

} // end class QueuedEvents

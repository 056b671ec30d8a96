package com.brilabex.types.events.collections;

import com.brilabex.types.InfoTable;
import com.brilabex.types.events.EventOccurrence;

import java.util.ArrayList;

/**
 * Events waiting to be sent, oldest first. A sender drains the queue, and on failure puts the
 * drained events back in front of those queued since.
 */
public class PendingEvents extends ArrayList<EventOccurrence> {
	private static final long serialVersionUID = 1L;

	public synchronized void addEvent(EventOccurrence event) {
		add(event);
	}

	/**
	 * Moves every queued event into a new queue and leaves this one empty.
	 */
	public synchronized PendingEvents drainPendingEvents() {
		PendingEvents drained = new PendingEvents();
		drained.addAll(this);
		// The copy and the clear run under the same lock as addEvent, so no event added between
		// them is lost.
		clear();
		return drained;
	}

	/**
	 * Puts drained events back ahead of the ones queued since the drain.
	 */
	public synchronized void replaceEvents(PendingEvents drained) {
		// Inserting at index 0 keeps the drained events in front, in their original order.
		addAll(0, drained);
	}

	/**
	 * One row per event in queue order, in the event occurrence shape (eventName, eventTime,
	 * source, sourceProperty, eventData).
	 */
	public synchronized InfoTable toInfoTable() {
		InfoTable it = new InfoTable();
		// A clone of the shared shape is set, so the table does not hold the static instance.
		it.setDataShape(EventOccurrence.getDataShape().clone());
		for (EventOccurrence event : this) {
			it.addRow(event.getPayload());
		}
		return it;
	}
}

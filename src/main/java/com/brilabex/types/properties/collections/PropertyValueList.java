package com.brilabex.types.properties.collections;

import com.brilabex.types.properties.PropertyValue;

import java.util.ArrayList;

/**
 * The pending updates of one property, oldest first. The queue operations synchronize on the
 * list, because producers add while a sender drains.
 */
public class PropertyValueList extends ArrayList<PropertyValue> {
	private static final long serialVersionUID = 1L;

	/**
	 * Appends an update.
	 */
	public synchronized void queue(PropertyValue value) {
		add(value);
	}

	/**
	 * Replaces every pending update with this one (folded properties keep only the latest).
	 */
	public synchronized void replaceWith(PropertyValue value) {
		clear();
		add(value);
	}

	/**
	 * Moves every pending update into a new list and leaves this one empty.
	 */
	public synchronized PropertyValueList drain() {
		// Copy and clear happen under one lock, so an update queued concurrently lands in either
		// the drained list or the emptied one and is never lost.
		PropertyValueList drained = new PropertyValueList();
		drained.addAll(this);
		clear();
		return drained;
	}

	/**
	 * Puts updates that were drained but could not be sent back at the head of the queue, ahead
	 * of anything queued since, so the order of values is kept.
	 */
	public synchronized void replaceInQueue(PropertyValueList drained) {
		if (drained != null) {
			// Example: drained [a, b] with [c] queued since gives [a, b, c]. A null list changes
			// nothing.
			addAll(0, drained);
		}
	}
}

package com.brilabex.types.properties.collections;

import com.brilabex.types.properties.PropertyValue;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Pending property updates keyed by thing name.
 */
public class PendingPropertyUpdatesByThing extends ConcurrentHashMap<String, PendingPropertyUpdatesByProperty> {
	private static final long serialVersionUID = 1L;

	/**
	 * The live updates of the thing, or null when it never had any.
	 */
	public PendingPropertyUpdatesByProperty getPendingUpdates(String thingName) {
		return get(thingName);
	}

	public boolean hasPendingPropertyUpdates(String thingName) {
		PendingPropertyUpdatesByProperty updates = get(thingName);
		// An unknown thing has nothing pending.
		return updates != null && updates.hasPendingUpdates();
	}

	/**
	 * Moves the thing's pending updates out (see PendingPropertyUpdatesByProperty
	 * .drainPendingPropertyUpdates); an unknown thing gives an empty collection.
	 */
	public PendingPropertyUpdatesByProperty drainPendingUpdates(String thingName) {
		PendingPropertyUpdatesByProperty updates = get(thingName);
		if (updates == null) {
			// The empty result is not stored, so the thing stays absent from this map.
			return new PendingPropertyUpdatesByProperty();
		}
		return updates.drainPendingPropertyUpdates();
	}

	/**
	 * Queues the update behind those pending for the same property of the thing.
	 */
	public void queuePropertyUpdate(String thingName, PropertyValue value) {
		// Entries are created atomically on first use. Folding is not applied on this path.
		computeIfAbsent(thingName, name -> new PendingPropertyUpdatesByProperty()).queuePropertyUpdate(value);
	}
}

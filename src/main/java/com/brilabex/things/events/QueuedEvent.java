/*
 * Holds an event together with the thing property it concerns and that property's new value, so
 * the three travel as one object. The constructor sets the fields and getters expose them; nothing
 * rejects null, so any of them may be null.
 */
package com.brilabex.things.events;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.primitives.structs.VTQ;

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class QueuedEvent {

	private ThingProperty _property = null;
	private BrilabexEvent _event = null;
	private VTQ _newValue;

	public QueuedEvent(ThingProperty property, BrilabexEvent event, VTQ newValue) {
		_property = property;
		_event = event;
		_newValue = newValue;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public ThingProperty getProperty() {
		return _property;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public BrilabexEvent getEvent() {
		return _event;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public VTQ getNewValue() {
		return _newValue;
	}

}

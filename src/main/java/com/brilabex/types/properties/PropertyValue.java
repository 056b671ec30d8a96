package com.brilabex.types.properties;

import com.brilabex.types.primitives.structs.VTQ;

/**
 * A named value, time and quality: one pending property update.
 */
public class PropertyValue extends VTQ {
	/**
	 * Taken as given and not checked for null or blank.
	 */
	private String _name;

	/**
	 * A snapshot of the property as it is now; later writes to the property do not change it.
	 */
	public PropertyValue(Property property) {
		// Needs a definition. A property without one throws NullPointerException here.
		this(property.getPropertyDefinition().getName(), property);
	}

	/**
	 * Copies value, time and quality out of the given VTQ (the value itself is cloned).
	 */
	public PropertyValue(String name, VTQ value) {
		super(value.getValue() == null ? null : value.getValue().clone(), value.getTime(), value.getQuality());
		_name = name;
	}

	public String getName() {
		return _name;
	}
}

/*
 * Property subclass for thing properties that also holds a last-changed VTQ, set and read through
 * a plain accessor pair. Each constructor passes through to a Property constructor. The value-only
 * constructor stamps the current time and GOOD quality. The last-changed value is stored
 * separately from the property's own value, time and quality.
 */
package com.brilabex.things.properties;

import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.types.properties.Property;

import org.joda.time.DateTime;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class ThingProperty extends Property {
	// Package-private and null until setLastChangedValue is called; the setter stores the given
	// reference as it is.
	VTQ _lastChangedValue;

	public ThingProperty() {
		super();
	}

	public ThingProperty(PropertyDefinition propertyDefinition) {
		super(propertyDefinition);
	}

	public ThingProperty(IPrimitiveType value, DateTime time, QualityStatus quality) {
		super(value, time, quality);
	}

	public ThingProperty(IPrimitiveType value) {
		// Time is taken at construction, so two properties built from the same value a moment
		// apart carry different timestamps.
		super(value, new DateTime(), QualityStatus.GOOD);
	}

	public void setLastChangedValue(VTQ value) {
		_lastChangedValue = value;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public VTQ getLastChangedValue() {
		return _lastChangedValue;
	}

}

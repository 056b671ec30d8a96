/*
 * Holds a typed collection of ThingProperty objects along with a flag recording whether their
 * values have been initialized. The flag's getter and setter are synchronized on the collection,
 * so a value written on one thread is seen by readers on others.
 */
package com.brilabex.things.collections;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.GenericObjectCollection;

/**
 * This class represents ThingProperty collection.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class ThingPropertyCollection extends GenericObjectCollection<ThingProperty> {

	// Starts false and changes only through the synchronized setter.
	private boolean propertyValuesInitialized = false;
	
	public ThingPropertyCollection() {
		super();
	}

	public ThingPropertyCollection(int initialCapacity) {
		super(initialCapacity);
	}

	// Builds a new InfoTable without copying any of this collection's properties into it.
	public InfoTable toInfoTable() {
		return new InfoTable();
	}
	
	@BrilabexExtensionApiMethod(since = {6, 6})
	synchronized public boolean isPropertyValuesInitialized() {
		return propertyValuesInitialized;
	}
	
	synchronized public void setPropertyValuesInitialized(boolean propertyValuesInitialized) {
		this.propertyValuesInitialized = propertyValuesInitialized;
	}

}

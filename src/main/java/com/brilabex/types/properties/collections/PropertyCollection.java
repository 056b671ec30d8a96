/*
 * Keeps Property objects keyed by name, adding nothing to the generic object collection it extends
 * except a serial version.
 */
package com.brilabex.types.properties.collections;

import com.brilabex.types.collections.GenericObjectCollection;
import com.brilabex.types.properties.Property;

/**
 * Properties by name.
 */
public class PropertyCollection extends GenericObjectCollection<Property> {
	private static final long serialVersionUID = 1L;
}

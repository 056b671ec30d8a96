/*
 * Singleton handler that sends NumberPrimitive values out as SQL DOUBLE, indexed in value_double;
 * primitives of any other class convert to null.
 */
package com.brilabex.persistence.common.sql.properties;

import com.brilabex.types.primitives.NumberPrimitive;

public class NumberPropertyHandler extends AbstractPropertyHandler {

	private static final String PROPERTY_VTQ_INDEXED_COLUMN_NAME = "value_double";
	private static final NumberPropertyHandler instance = new NumberPropertyHandler();
	
	public static NumberPropertyHandler getInstance() {
		return instance;
	}

	protected NumberPropertyHandler() {
		super(java.sql.Types.DOUBLE, true, PROPERTY_VTQ_INDEXED_COLUMN_NAME, NumberPrimitive.class);
	}
}

/*
 * Singleton handler that sends BooleanPrimitive values out as SQL BOOLEAN, indexed in
 * value_boolean; any other primitive class converts to null.
 */
package com.brilabex.persistence.common.sql.properties;

import com.brilabex.types.primitives.BooleanPrimitive;

public class BooleanPropertyHandler extends AbstractPropertyHandler {

	private static final String PROPERTY_VTQ_INDEXED_COLUMN_NAME = "value_boolean";
	private static final BooleanPropertyHandler instance = new BooleanPropertyHandler();
	
	public static BooleanPropertyHandler getInstance() {
		return instance;
	}

	/**
	 * Protected so that subclasses can reuse these settings; callers go through getInstance.
	 */
	protected BooleanPropertyHandler() {
		super(java.sql.Types.BOOLEAN, true, PROPERTY_VTQ_INDEXED_COLUMN_NAME, BooleanPrimitive.class);
	}
}

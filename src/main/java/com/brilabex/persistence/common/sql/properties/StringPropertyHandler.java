/*
 * Singleton handler storing string values as SQL VARCHAR, indexed in value_string.
 */
package com.brilabex.persistence.common.sql.properties;

import com.brilabex.types.primitives.GUIDPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;

public class StringPropertyHandler extends AbstractPropertyHandler {

	private static final String PROPERTY_VTQ_INDEXED_COLUMN_NAME = "value_string";
	private static final StringPropertyHandler instance = new StringPropertyHandler();
	
	public static StringPropertyHandler getInstance() {
		return instance;
	}

	protected StringPropertyHandler() {
		super(java.sql.Types.VARCHAR, true, PROPERTY_VTQ_INDEXED_COLUMN_NAME, StringPrimitive.class);
	}
	
	/**
	 * A StringPrimitive passes the base check, and a GUIDPrimitive gets a second chance, with its
	 * raw value returned as is. Any other primitive gives null unless it is an instance of one of
	 * these two classes.
	 */
	@Override
	public Object getSqlValue(IPrimitiveType<?, ?> primitive) {
		Object value = super.getSqlValue(primitive);
		if ((value == null) && (primitive instanceof GUIDPrimitive)) {
			value = primitive.getValue();
		}
		return value;
	}

}

/*
 * Singleton handler storing LongPrimitive values as SQL BIGINT, indexed in value_long.
 */
package com.brilabex.persistence.common.sql.properties;

import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LongPrimitive;

public class LongPropertyHandler extends AbstractPropertyHandler {

	private static final String PROPERTY_VTQ_INDEXED_COLUMN_NAME = "value_long";
	private static final LongPropertyHandler instance = new LongPropertyHandler();
	
	public static LongPropertyHandler getInstance() {
		return instance;
	}

	protected LongPropertyHandler() {
		super(java.sql.Types.BIGINT, true, PROPERTY_VTQ_INDEXED_COLUMN_NAME, LongPrimitive.class);
	}
	
	/**
	 * The base check gives null for anything but a LongPrimitive; an IntegerPrimitive is then
	 * widened, so 42 becomes 42L and both types share the long column. Any other primitive still
	 * returns null.
	 */
	@Override
	public Object getSqlValue(IPrimitiveType<?, ?> primitive) {
		Object value = super.getSqlValue(primitive);
		if ((value == null) && (primitive instanceof IntegerPrimitive)) {
			value = (long)((IntegerPrimitive)primitive).getValue().intValue();
		}
		return value;
	}

}

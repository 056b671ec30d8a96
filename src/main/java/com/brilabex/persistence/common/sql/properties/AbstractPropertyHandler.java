/*
 * Holds the SQL type, index flag and index column shared by the property handlers, and converts a
 * primitive to its SQL value, checking its class first when one is set.
 */
package com.brilabex.persistence.common.sql.properties;

import com.brilabex.types.primitives.IPrimitiveType;

public class AbstractPropertyHandler implements IPropertyHandler  {
	
	protected int sqlType;
	protected boolean indexable;
	protected String indexedColumnName;
	protected Class<? extends IPrimitiveType<?, ?>> expectedPrimitive;

	/**
	 * ex may be null, which turns off the class check in getSqlValue.
	 */
	protected AbstractPropertyHandler(int sqlType, boolean indexable, String indexedColName, Class<? extends IPrimitiveType<?, ?>> ex) {
		this.sqlType = sqlType;
		this.indexable = indexable;
		this.indexedColumnName = indexedColName;
		this.expectedPrimitive = ex;
	}

	@Override
	public int getSqlType() {
		return this.sqlType;
	}

	@Override
	public boolean isIndexable() {
		return this.indexable;
	}

	@Override
	public String getIndexedColumnName() {
		return this.indexedColumnName;
	}

	/**
	 * With an expected class set, a primitive of any other class, or a null primitive since
	 * isInstance(null) is false, yields null instead of an exception; subclasses read that null as
	 * a cue to try their own fallbacks. With no expected class, the raw value passes straight
	 * through.
	 */
	@Override
	public Object getSqlValue(IPrimitiveType<?, ?> primitive) {
		if (this.expectedPrimitive != null) {
			if (this.expectedPrimitive.isInstance(primitive)) {
				return primitive.getValue();
			}
			return null;
		}
		return primitive.getValue();
	}

}

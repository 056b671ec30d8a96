/*
 * Fallback singleton for types with no dedicated handler: values go out as SQL BINARY, are never
 * indexed and have no index column. With no expected class set, getSqlValue passes every
 * primitive's raw value through.
 */
package com.brilabex.persistence.common.sql.properties;

public class GenericPropertyHandler extends AbstractPropertyHandler {
	
	private static final GenericPropertyHandler instance = new GenericPropertyHandler();
	
	public static GenericPropertyHandler getInstance() {
		return instance;
	}

	protected GenericPropertyHandler() {
		super(java.sql.Types.BINARY, false, null, null);
	}

	@Override
	public int getSqlType() {
		return java.sql.Types.BINARY;
	}

	@Override
	public boolean isIndexable() {
		return false;
	}

	@Override
	public String getIndexedColumnName() {
		return null;
	}
}

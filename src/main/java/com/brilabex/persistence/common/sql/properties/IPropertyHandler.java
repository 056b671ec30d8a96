package com.brilabex.persistence.common.sql.properties;

import com.brilabex.types.primitives.IPrimitiveType;

/**
 * Describes how values of one family of base types are written to SQL. Handlers are obtained
 * through IPropertyHandlerFactory.
 */
public interface IPropertyHandler {

	/** @return the SQL Type for the Property */
	public int getSqlType();

	/** @return true if property value is indexed */
	public boolean isIndexable();

	/** @return the name of sql column that contained the indexed value of the property */
	public String getIndexedColumnName();

	/** convert the Primitive value into an sql type */
	public Object getSqlValue(IPrimitiveType<?, ?> primitive);
}

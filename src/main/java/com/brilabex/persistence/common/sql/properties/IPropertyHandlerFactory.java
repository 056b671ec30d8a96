/*
 * Picks the property handler to use for a given base type.
 */
package com.brilabex.persistence.common.sql.properties;

import com.brilabex.types.BaseTypes;

public interface IPropertyHandlerFactory {
	public IPropertyHandler getHandler(BaseTypes baseType);
}

package com.brilabex.common.interfaces;

import com.brilabex.metadata.DataShapeDefinition;

/**
 * Something that can resolve a data shape definition by name.
 */
public interface IDataShapeDefinitionProvider {
	/**
	 * The data shape definition of the given name, or null when there is none.
	 */
	DataShapeDefinition getDataShapeDefinition(String name);
}

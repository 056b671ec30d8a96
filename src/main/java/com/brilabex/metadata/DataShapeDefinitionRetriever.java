package com.brilabex.metadata;

/**
 * Looks up a data shape definition by data shape name, for definitions that refer to their shape
 * by name.
 */
public interface DataShapeDefinitionRetriever
{
	/**
	 * The definition of the named data shape, or null when there is none.
	 */
	DataShapeDefinition getDataShapeDefinition(String name);
}

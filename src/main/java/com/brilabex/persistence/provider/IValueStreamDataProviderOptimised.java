package com.brilabex.persistence.provider;

import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.types.InfoTable;

/**
 * A value stream data provider that builds the whole result table of a value stream query
 * itself.
 */
public interface IValueStreamDataProviderOptimised extends IValueStreamDataProvider {

	/**
	 * Queries the values of one property and returns a table with id, timestamp and value columns
	 * 
	 * @param queryCriteria
	 *            The query criteria
	 * @param context
	 *            The execution context
	 */
	InfoTable queryValueCollections(ValueStreamQueryCriteria queryCriteria, ExecutionContext context) throws Exception;

	/**
	 * Queries the values of several properties and returns a table with a column per property
	 * 
	 * @param queryCriteria
	 *            The query criteria
	 * @param context
	 *            The execution context
	 * @param propertyDefinitions
	 *            The properties to return
	 */
	InfoTable queryMultiPropertyValueCollections(ValueStreamQueryCriteria queryCriteria, ExecutionContext context,
			PropertyDefinitionCollection propertyDefinitions) throws Exception;
}

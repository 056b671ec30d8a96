package com.brilabex.persistence.provider;

import com.brilabex.metadata.DataShapeDefinition;

/**
 * A stream is handled as a thing, so every IThingModelProvider operation applies here as well. The
 * accumulated data shape, addressed by entity name, is the only extra state.
 */
public interface IStreamModelProvider extends IThingModelProvider {

	/**
	 * Returns the accumulated data shape for an EntityReference
	 * 
	 * @param entityName
	 *            The name of the EntityReference
	 * @return the accumulated data shape
	 * @throws Exception
	 *             In case there is an error getting the accumulated datashape
	 */
	DataShapeDefinition getAccumulatedDataShape(String entityName) throws Exception;

	/**
	 * Sets the accumulated data shape for an EntityReference
	 * 
	 * @param entityName
	 *            The name of the EntityReference
	 * @param accumulatedDataShape
	 *            The data shape to set
	 * @throws Exception
	 *             In case there's an error persisting the accumulated data
	 *             shape
	 */
	void setAccumulatedDataShape(String entityName, DataShapeDefinition accumulatedDataShape) throws Exception;
}

/*
 * Thing model provider that also reads and writes an accumulated DataShapeDefinition, keyed by
 * name.
 */
package com.brilabex.persistence.provider;

import com.brilabex.metadata.DataShapeDefinition;

public interface IDataTableModelProvider extends IThingModelProvider {
	
	DataShapeDefinition getAccumulatedDataShape(String name) throws Exception;
	
	void setAccumulatedDataShape(String name, DataShapeDefinition definition) throws Exception;
}

package com.brilabex.persistence.provider;

import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.types.InfoTable;

/**
 * A stream data provider that builds the whole result table of a stream query itself.
 */
public interface IStreamDataProviderOptimised extends IStreamDataProvider {

	/**
	 * Queries the stream and returns the finished result table
	 * 
	 * @param queryCriteria
	 *            The query criteria
	 * @param context
	 *            The execution context
	 * @return The entries that match the criteria
	 */
	InfoTable queryStreamOptimised(StreamQueryCriteria queryCriteria, ExecutionContext context) throws Exception;
}

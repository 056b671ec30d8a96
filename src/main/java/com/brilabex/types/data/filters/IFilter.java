package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.ValueCollection;

/**
 * A condition on the rows of an info table. resolveFields must be called with the rows' data shape
 * before evaluateFilter; until then field filters reject every row.
 */
public interface IFilter
{
	/**
	 * Records whether the filter's field exists in the shape. It must be called again after the
	 * field name or shape changes. Collections pass it on to every member.
	 */
	void resolveFields(DataShapeDefinition metadata);

	/**
	 * True when the row is kept.
	 */
	boolean evaluateFilter(ValueCollection row);

	/**
	 * The field a single filter tests; null for a collection of filters.
	 */
	String getFieldName();

	/**
	 * The filter's value in text form; null for a collection of filters.
	 */
	String getFilterExpression();

	/**
	 * Rebuilds this filter through the transformer, for example into another query language.
	 */
	<T> T transform(FilterTransformer<T> transformer);
}

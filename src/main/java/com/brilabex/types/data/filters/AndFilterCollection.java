/*
 * Combines member filters with logical AND, both when testing rows and when rebuilt through a
 * transformer.
 */
package com.brilabex.types.data.filters;

import com.brilabex.types.collections.ValueCollection;

/**
 * Keeps a row when every member keeps it.
 */
public final class AndFilterCollection extends FilterCollection
{
	@Override
	public boolean evaluateFilter(ValueCollection row)
	{
		for (IFilter filter : getFilters())
		{
			if (!filter.evaluateFilter(row))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public <T> T transform(FilterTransformer<T> transformer)
	{
		// With no members the loop above keeps every row, so the transform gives alwaysTrue to
		// match.
		if (getFilterCount() == 0)
		{
			return transformer.alwaysTrue();
		}
		return transformer.and(transformFilters(transformer));
	}
}

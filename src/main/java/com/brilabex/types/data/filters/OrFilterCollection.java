package com.brilabex.types.data.filters;

import com.brilabex.types.collections.ValueCollection;

/**
 * Keeps a row when any member keeps it. With no members it keeps every row, like an empty AND:
 * no condition means no filtering.
 */
public final class OrFilterCollection extends FilterCollection
{
	@Override
	public boolean evaluateFilter(ValueCollection row)
	{
		if (getFilterCount() == 0)
		{
			return true;
		}
		for (IFilter filter : getFilters())
		{
			// The first member that keeps the row ends the loop, so later members are not
			// evaluated for it.
			if (filter.evaluateFilter(row))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public <T> T transform(FilterTransformer<T> transformer)
	{
		if (getFilterCount() == 0)
		{
			// This matches evaluateFilter, which keeps every row for an empty collection.
			return transformer.alwaysTrue();
		}
		return transformer.or(transformFilters(transformer));
	}
}

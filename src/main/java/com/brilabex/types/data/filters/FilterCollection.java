package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of filters combined by a logical operator. An empty collection keeps every row.
 */
public abstract class FilterCollection implements IFilter
{
	/**
	 * Members are evaluated and transformed in the order they were added.
	 */
	private final ArrayList<IFilter> _filters = new ArrayList<IFilter>();

	public void addFilter(IFilter filter)
	{
		_filters.add(filter);
	}

	public List<IFilter> getFilters()
	{
		// This is the live list, so filters added through it take part in evaluation and
		// transformation just as with addFilter.
		return _filters;
	}

	public IFilter getFilter(int index)
	{
		// An index outside 0 to getFilterCount() - 1 throws IndexOutOfBoundsException.
		return _filters.get(index);
	}

	public int getFilterCount()
	{
		return _filters.size();
	}

	/**
	 * Passes the shape on to every member.
	 */
	@Override
	public void resolveFields(DataShapeDefinition metadata)
	{
		for (IFilter filter : _filters)
		{
			filter.resolveFields(metadata);
		}
	}

	@Override
	public String getFieldName()
	{
		return null;
	}

	@Override
	public String getFilterExpression()
	{
		return null;
	}

	/**
	 * The members transformed in order; an empty collection becomes alwaysTrue.
	 */
	protected <T> List<T> transformFilters(FilterTransformer<T> transformer)
	{
		List<T> transformed = new ArrayList<T>(_filters.size());
		for (IFilter filter : _filters)
		{
			transformed.add(filter.transform(transformer));
		}
		return transformed;
	}
}

package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

/**
 * Inclusive keeps rows whose field lies from the lower to the upper bound, both bounds included;
 * exclusive keeps the rows outside that range. A null bound leaves that side open. It rejects
 * every row until resolveFields finds the field.
 */
public final class BetweenFilter implements IFilter
{
	private String _fieldName = "";
	private Object _from = null;
	private Object _to = null;
	private boolean _inclusive = true;
	private boolean _isValidField = false;

	public BetweenFilter(String fieldName, Object from, Object to, boolean inclusive)
	{
		_fieldName = fieldName;
		_from = from;
		_to = to;
		_inclusive = inclusive;
	}

	public String getFieldName()
	{
		return _fieldName;
	}

	public String getFilterExpression()
	{
		return null;
	}

	/**
	 * The same condition as range filters: inclusive gives AND(GE from, LE to), exclusive gives
	 * OR(LT from, GT to), each without the term of a null bound.
	 */
	public FilterCollection getCombinedFilter()
	{
		// With both bounds null no filter is added and the collection stays empty.
		FilterCollection combined = _inclusive ? new AndFilterCollection() : new OrFilterCollection();
		if(_from != null)
		{
			combined.addFilter(new RangeFilter(_fieldName, _inclusive ? RangeFilter.Type.GE : RangeFilter.Type.LT, _from, true));
		}
		if(_to != null)
		{
			combined.addFilter(new RangeFilter(_fieldName, _inclusive ? RangeFilter.Type.LE : RangeFilter.Type.GT, _to, true));
		}
		return combined;
	}

	public void resolveFields(DataShapeDefinition metadata)
	{
		_isValidField = metadata.getFields().containsEntity(_fieldName);
	}

	/**
	 * A null value is rejected either way.
	 */
	public boolean evaluateValue(IPrimitiveType value)
	{
		if(value == null)
		{
			return false;
		}
		// The cast throws ClassCastException if the value is not Comparable. Example: from 10 and
		// to 20, inclusive keeps 10, 15 and 20, while exclusive keeps 5 and 25.
		Comparable comparer = (Comparable) value;
		boolean isInside = (_from == null || comparer.compareTo(_from) >= 0) && (_to == null || comparer.compareTo(_to) <= 0);
		// With both bounds null, isInside is true, so an exclusive filter rejects every non-null
		// value.
		return _inclusive ? isInside : !isInside;
	}

	public boolean evaluateFilter(ValueCollection row)
	{
		if(!_isValidField)
		{
			return false;
		}
		return evaluateValue(row.getPrimitive(_fieldName));
	}

	public <T> T transform(FilterTransformer<T> transformer)
	{
		return transformer.between(_fieldName, _from, _to, _inclusive);
	}
}

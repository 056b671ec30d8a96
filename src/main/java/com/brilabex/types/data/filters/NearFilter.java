package com.brilabex.types.data.filters;

import com.brilabex.common.utils.LocationUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.Location;

/**
 * Inclusive keeps rows whose location field lies within the distance of the anchor (the boundary
 * counts as within); exclusive keeps the rows farther away. The units are K (kilometres), M (miles)
 * or N (nautical miles). It rejects every row until resolveFields finds the field.
 */
public final class NearFilter implements IFilter
{
	private String _fieldName = "";
	private Location _anchorLocation = null;
	private double _distance = 0.0;
	private String _units = "";
	private boolean _inclusive = true;
	private boolean _isValidField = false;

	/**
	 * The distance may be any number, or text holding one.
	 */
	public NearFilter(String fieldName, Location anchorLocation, Object distance, String units, boolean inclusive)
	{
		_fieldName = fieldName;
		_anchorLocation = anchorLocation;
		// A Number is taken as it is, and anything else is parsed from its text, so "2.5" gives
		// 2.5. Text that is not a number throws NumberFormatException, and null throws
		// NullPointerException.
		_distance = (distance instanceof Number) ? ((Number) distance).doubleValue() : Double.parseDouble(distance.toString());
		_units = units;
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

	public void resolveFields(DataShapeDefinition metadata)
	{
		_isValidField = metadata.getFields().containsEntity(_fieldName);
	}

	/**
	 * A row without a location, or a filter without an anchor, is rejected either way.
	 */
	public boolean evaluateValue(IPrimitiveType value)
	{
		// instanceof is false for null, so a primitive holding no value, or holding a non-location
		// value, is also rejected.
		if(value == null || !(value.getValue() instanceof Location) || _anchorLocation == null)
		{
			return false;
		}
		// The units are passed through unchecked.
		boolean isNear = LocationUtilities.within((Location) value.getValue(), _anchorLocation, _distance, _units);
		return _inclusive ? isNear : !isNear;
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
		// The distance is handed on as the parsed double, even when it arrived as text.
		return transformer.near(_fieldName, _anchorLocation, _distance, _units, _inclusive);
	}
}

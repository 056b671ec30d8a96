package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

/**
 * Inclusive keeps rows whose field has no value (no primitive, or a primitive holding null).
 * Exclusive keeps the rows that have one. It rejects every row until resolveFields finds the field.
 */
public final class MissingValueFilter implements IFilter
{
	private String _fieldName = "";
	private boolean _inclusive = true;
	private boolean _isValidField = false;

	public MissingValueFilter(String fieldName, boolean inclusive)
	{
		_fieldName = fieldName;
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

	public boolean evaluateValue(IPrimitiveType value)
	{
		// A primitive holding null counts as missing, just like a row with no primitive for the
		// field.
		boolean isMissing = (value == null || value.getValue() == null);
		return _inclusive ? isMissing : !isMissing;
	}

	public boolean evaluateFilter(ValueCollection row)
	{
		if(!_isValidField)
		{
			// An unknown field rejects every row in both modes. This holds even when inclusive,
			// where a missing value would otherwise be kept.
			return false;
		}
		return evaluateValue(row.getPrimitive(_fieldName));
	}

	public <T> T transform(FilterTransformer<T> transformer)
	{
		return transformer.missingValue(_fieldName, _inclusive);
	}
}

package com.brilabex.diff;

/**
 * A value that both sides have but that differs: the old value is this side's, the new value the
 * other side's. Either may be null.
 */
public class ChangeDifference extends NamedDifferenceObject
{
	private final Object _newValue;

	public ChangeDifference(String name, String description, Object oldValue, Object newValue)
	{
		// The old value is kept as the base object, so getObject() and getOldValue() return the
		// same value.
		super(name, description, oldValue);
		_newValue = newValue;
	}

	public Object getOldValue()
	{
		return getObject();
	}

	public Object getNewValue()
	{
		return _newValue;
	}
}

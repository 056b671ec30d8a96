package com.brilabex.diff;

import com.brilabex.types.INamedObject;

/**
 * Names an object that was added or removed. The name identifies it within its container and the
 * description tells its kind (or the attribute it stands for).
 */
public class NamedDifferenceObject implements INamedObject
{
	private String _name;
	private String _description;
	/**
	 * Only the name and description can be reassigned; the object is fixed at construction.
	 */
	private final Object _object;

	public NamedDifferenceObject(String name, String description, Object object)
	{
		_name = name;
		_description = description;
		_object = object;
	}

	@Override
	public String getName()
	{
		return _name;
	}

	@Override
	public void setName(String value)
	{
		_name = value;
	}

	@Override
	public String getDescription()
	{
		return _description;
	}

	@Override
	public void setDescription(String value)
	{
		_description = value;
	}

	/**
	 * The added or removed object itself.
	 */
	public Object getObject()
	{
		return _object;
	}
}

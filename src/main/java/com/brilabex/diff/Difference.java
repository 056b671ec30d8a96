package com.brilabex.diff;

import com.brilabex.types.INamedObject;

/**
 * One entry of a DifferenceCollection: what kind of change, the type of the thing that changed,
 * and the object describing it (the added or removed object, a ChangeDifference, or a nested
 * DifferenceCollection).
 */
public class Difference
{
	public enum DiffType
	{
		ADD,
		REMOVE,
		CHANGE
	}

	private final DiffType _diffType;
	/**
	 * Set by the caller and never checked against the diff object's class.
	 */
	private final String _objectType;
	private final INamedObject _diffObject;

	/**
	 * Nothing is checked here, so any argument may be null and its getter then returns null.
	 */
	public Difference(DiffType diffType, String objectType, INamedObject diffObject)
	{
		_diffType = diffType;
		_objectType = objectType;
		_diffObject = diffObject;
	}

	public DiffType getDiffType()
	{
		return _diffType;
	}

	public String getObjectType()
	{
		return _objectType;
	}

	public INamedObject getDiffObject()
	{
		return _diffObject;
	}
}

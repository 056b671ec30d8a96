package com.brilabex.diff;

import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * How one property definition changed between two versions of a shape: added (only the new
 * definition), removed (only the old one) or changed (both), and for a change which storage
 * relevant traits moved.
 */
public final class PropertyDefinitionDifference
{
	/**
	 * The traits of a changed definition that matter for stored values.
	 */
	public enum ChangeType
	{
		DATATYPE_CHANGE,
		DEFAULT_VALUE_CHANGE,
		INDEXED_ADD,
		INDEXED_REMOVE,
		PERSISTENT_REMOVE
	}

	private final Difference.DiffType _diffType;
	private final PropertyDefinition _fromDefinition;
	private final PropertyDefinition _toDefinition;
	private final Set<ChangeType> _changes;

	private PropertyDefinitionDifference(Difference.DiffType diffType, PropertyDefinition fromDefinition, PropertyDefinition toDefinition)
	{
		_diffType = diffType;
		_fromDefinition = fromDefinition;
		_toDefinition = toDefinition;
		// ADD and REMOVE leave this set empty, so isChanged is false for them whatever traits are
		// asked.
		_changes = EnumSet.noneOf(ChangeType.class);
		if (fromDefinition != null && toDefinition != null)
		{
			if (fromDefinition.getBaseType() != toDefinition.getBaseType())
			{
				_changes.add(ChangeType.DATATYPE_CHANGE);
			}
			if (!sameDefaultValue(fromDefinition.getDefaultValue(), toDefinition.getDefaultValue()))
			{
				_changes.add(ChangeType.DEFAULT_VALUE_CHANGE);
			}
			// At most one of INDEXED_ADD and INDEXED_REMOVE is set, depending on which way
			// indexing moved.
			if (!fromDefinition.isIndexed() && toDefinition.isIndexed())
			{
				_changes.add(ChangeType.INDEXED_ADD);
			}
			if (fromDefinition.isIndexed() && !toDefinition.isIndexed())
			{
				_changes.add(ChangeType.INDEXED_REMOVE);
			}
			// A null persistence flag counts as not persistent, so true to null is a removal.
			// Gaining persistence is not tracked.
			if (Boolean.TRUE.equals(fromDefinition.isPersistent()) && !Boolean.TRUE.equals(toDefinition.isPersistent()))
			{
				_changes.add(ChangeType.PERSISTENT_REMOVE);
			}
		}
	}

	private static boolean sameDefaultValue(IPrimitiveType from, IPrimitiveType to)
	{
		if (from == null || to == null)
		{
			return from == to;
		}
		// Both missing counts as the same default. A value kept under a different base type counts
		// as changed.
		return from.getBaseType() == to.getBaseType() && Objects.equals(from.getValue(), to.getValue());
	}

	public static PropertyDefinitionDifference forAdd(PropertyDefinition definition)
	{
		return new PropertyDefinitionDifference(Difference.DiffType.ADD, null, definition);
	}

	public static PropertyDefinitionDifference forRemove(PropertyDefinition definition)
	{
		return new PropertyDefinitionDifference(Difference.DiffType.REMOVE, definition, null);
	}

	public static PropertyDefinitionDifference forChange(PropertyDefinition fromDefinition, PropertyDefinition toDefinition)
	{
		return new PropertyDefinitionDifference(Difference.DiffType.CHANGE, fromDefinition, toDefinition);
	}

	public Difference.DiffType getDiffType()
	{
		return _diffType;
	}

	/**
	 * The name of the property, taken from the new definition, or from the old one on removal.
	 */
	public String getPropertyName()
	{
		return (_toDefinition != null) ? _toDefinition.getName() : _fromDefinition.getName();
	}

	public PropertyDefinition getFromDefinition()
	{
		return _fromDefinition;
	}

	public PropertyDefinition getToDefinition()
	{
		return _toDefinition;
	}

	/**
	 * True when any of the given traits changed. Only a CHANGE has traits.
	 */
	public boolean isChanged(ChangeType first, ChangeType... more)
	{
		if (_changes.contains(first))
		{
			return true;
		}
		for (ChangeType type : more)
		{
			if (_changes.contains(type))
			{
				return true;
			}
		}
		return false;
	}
}

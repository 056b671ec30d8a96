package com.brilabex.common.utils;

import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.IPrimitiveType;

/**
 * Helpers for primitive values.
 */
public final class IPrimitiveTypeUtils
{
	/**
	 * Prevent construction of the object
	 */
	private IPrimitiveTypeUtils()
	{
	}

	/**
	 * @return TRUE if there is no primitive, it holds no value, or its string form is empty.
	 */
	@SuppressWarnings("rawtypes")
	public static boolean isNullOrEmpty(IPrimitiveType value)
	{
		// The checks run in order, so getStringValue is reached only for a primitive that exists
		// and holds a value.
		return value == null || value.getValue() == null || StringUtilities.isNullOrEmpty(value.getStringValue());
	}

	/**
	 * Converts a string to a primitive of the named base type.
	 *
	 * @param type The base type, by name (e.g. "STRING", "NUMBER"; case is ignored).
	 * @param value The value as text.
	 * @throws IllegalArgumentException if the type is unknown.
	 * @throws Exception if the value cannot be converted to the type.
	 */
	@SuppressWarnings("rawtypes")
	public static IPrimitiveType createIPrimitiveTypeFromString(String type, String value) throws Exception
	{
		BaseTypes baseType = BaseTypes.fromFriendlyName(type);
		// Checking for null here means an unknown name fails as a bad argument before any
		// conversion of the value is tried.
		if (baseType == null)
			throw new IllegalArgumentException("Unknown base type [" + type + "]");
		return BaseTypes.ConvertToPrimitive(value, baseType);
	}
}

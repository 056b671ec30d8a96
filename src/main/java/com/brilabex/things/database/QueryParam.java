/*
 * Mutable holder pairing a parameter name with its base type, defaulting to STRING.
 */
package com.brilabex.things.database;

import com.brilabex.types.BaseTypes;

public final class QueryParam {
	public String name;
	public BaseTypes basetype = BaseTypes.STRING;
}

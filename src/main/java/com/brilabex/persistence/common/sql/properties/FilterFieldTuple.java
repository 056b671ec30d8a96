/*
 * Immutable pairing of a field name with its BaseTypes value; both are final, set only in the
 * constructor, and not checked for null.
 */
package com.brilabex.persistence.common.sql.properties;

import com.brilabex.types.BaseTypes;

public class FilterFieldTuple {
	
	private final String _name;
	private final BaseTypes _type;

	public FilterFieldTuple(String name, BaseTypes type) {
		_name = name;
		_type = type;
	}

	public String getName() {
		return _name;
	}

	public BaseTypes getType() {
		return _type;
	}
}

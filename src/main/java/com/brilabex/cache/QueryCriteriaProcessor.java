package com.brilabex.cache;

import java.io.Serializable;
import java.util.Collection;

/**
 * Evaluates one query criteria of a {@link QueryableCache}: an array {operation, field name,
 * operand} tested against the named field of each stored value.
 */
public class QueryCriteriaProcessor implements Serializable {
	/**
	 * Serializable because the scan filter in IgniteQueryableCache captures this object.
	 */
	private static final long serialVersionUID = 1L;

	public enum QueryOps {
		/** The operand is a collection that holds the field's value. */
		CONTAINS
	}

	private final QueryOps operation;
	private final String fieldName;
	private final Object operand;

	public QueryCriteriaProcessor(Object[] criteria) {
		// Checked here so matches can cast without checks. The operand may be null unless the
		// operation is CONTAINS.
		if (criteria == null || criteria.length != 3 || !(criteria[0] instanceof QueryOps) || !(criteria[1] instanceof String)) {
			throw new IllegalArgumentException("Query criteria must be {QueryOps, field name, operand}");
		}
		this.operation = (QueryOps) criteria[0];
		this.fieldName = (String) criteria[1];
		this.operand = criteria[2];
		if (this.operation == QueryOps.CONTAINS && !(this.operand instanceof Collection)) {
			throw new IllegalArgumentException("The operand of CONTAINS must be a collection");
		}
	}

	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Tests the value of the criteria's field in one stored value.
	 */
	public boolean matches(Object fieldValue) {
		switch (operation) {
			case CONTAINS:
				// The field value arrives as null when the stored value is not a binary object.
				return ((Collection<?>) operand).contains(fieldValue);
			default:
				return false;
		}
	}
}

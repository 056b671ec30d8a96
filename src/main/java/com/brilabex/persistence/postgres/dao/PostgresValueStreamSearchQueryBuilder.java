/*
 * Adds value stream filters to the shared search query builder: each non-null argument appends one
 * placeholder condition and its bound value, and a null argument is skipped.
 */
package com.brilabex.persistence.postgres.dao;

import com.brilabex.types.BaseTypes;

public class PostgresValueStreamSearchQueryBuilder extends PostgresSearchQueryBuilder {

	public PostgresValueStreamSearchQueryBuilder addPropertyName(String propertyName) {	
		if(propertyName != null) {
			addSearchCriteria("property_name=?");
			_parameters.add(new String(propertyName));
		}
		return this;	
	}

	public PostgresValueStreamSearchQueryBuilder addPropertyType(BaseTypes propertyType) {
		if(propertyType != null) {
			addSearchCriteria("property_type=?");
			_parameters.add(new Byte(propertyType.code()));	
		}
		return this;
	}
	
}

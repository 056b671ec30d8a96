package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.types.collections.ValueCollection;

/**
 * Loads the ValueCollection that belongs to a given description.
 */
public interface IValueFactory {

	/**
	 * Returns the ValueCollection for the given description.
	 */
	ValueCollection loadValues(String description) throws Exception;

}

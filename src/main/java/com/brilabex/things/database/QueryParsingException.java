/*
 * Checked exception whose message describes a query parsing failure.
 */
package com.brilabex.things.database;

public class QueryParsingException extends Exception {

	public QueryParsingException(String message) {
		super(message);
	}
}

package com.brilabex.queryservice.response;

/**
 * 
 * Describes the status of a QueryService operation
 *
 */
public enum QueryServiceResponseCode {
	/**
	 * Returned when the query operation was successful
	 */
	SUCCESS,
	
	/**
	 * Returned when the query operation failed
	 */
	FAILED;
}

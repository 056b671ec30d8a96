/*
 * Checked exception reporting bulk-insert failures as a map from entry id to the failure's cause.
 */
package com.brilabex.persistence.exceptions;

import com.brilabex.persistence.common.EntryId;

import java.util.Map;

public class BulkInsertException extends Exception {
	
	private Map<? extends EntryId,Throwable> _errors;

	public BulkInsertException(Map<? extends EntryId,Throwable> errors){
		_errors = errors;
	}
	public BulkInsertException(String message,Map<? extends EntryId,Throwable> errors) {
		super(message);
		_errors = errors;
	}
	/**
	 * The wildcard return type lets callers read keys and values only as Object.
	 */
	public Map<?,?> getErrors(){
		return _errors;
	}
}

/*
 * Checked exception whose constructors pass a message, and optionally a cause, unchanged to
 * Exception, so callers must declare or catch it.
 */
package com.brilabex.security.directoryservices;

public class ValidationNotSupportedDirectoryServiceException extends Exception {

	public ValidationNotSupportedDirectoryServiceException(String message) {
		super(message);
	}
	
	public ValidationNotSupportedDirectoryServiceException(String message, Throwable cause){
		super(message, cause);
	}
}

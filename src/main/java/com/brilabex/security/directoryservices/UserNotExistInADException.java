/*
 * Checked exception whose two constructors hand a message, and optionally a cause, straight to
 * Exception.
 */
package com.brilabex.security.directoryservices;

public class UserNotExistInADException extends Exception {

	public UserNotExistInADException(String message) {
		super(message);
	}
	
	public UserNotExistInADException(String message, Throwable cause){
		super(message, cause);
	}

}

/*
 * Checked exception pairing an ErrorCode with a message and an optional cause. Unlike the data
 * access type, it carries no StatusCode and no web message.
 */
package com.brilabex.common.exceptions;

public class ModelAccessException extends Exception {

	private static final long serialVersionUID = 1L;
	private ErrorCode ERROR_CODE = null;

	public ModelAccessException(ErrorCode errorCode, String message) {
		super(message);
		
		ERROR_CODE = errorCode;
	}

	public ModelAccessException(ErrorCode errorCode, String error, Throwable cause) {
		super(error, cause);
		
		ERROR_CODE = errorCode;
	}

	public ErrorCode getErrorCode() {
		return ERROR_CODE;
	}

}

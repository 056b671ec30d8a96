/*
 * Checked exception carrying a server status code and an optional message.
 */
package com.brilabex.sdkbackport;

import com.brilabex.common.RESTAPIConstants;

public class RequestException extends Exception {
    private static final long serialVersionUID = 1L;
    
	private RESTAPIConstants.StatusCode resultCode;
	private String resultMessage;
	
	public RequestException(RESTAPIConstants.StatusCode resultCode, String resultMessage) {
		// The text is "Server returned an error with status" plus the code, with " and message:
		// ..." appended only for a non-null message.
		super("Server returned an error with status " + resultCode + (resultMessage == null ? "" : " and message: " + resultMessage));
		
		this.resultCode = resultCode;
		this.resultMessage = resultMessage;
	}
	
	public RESTAPIConstants.StatusCode getResultCode() {
		return resultCode;
	}
	
	public String getResultMessage() {
		return resultMessage;
	}
}

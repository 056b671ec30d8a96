package com.brilabex.dsl.exceptions;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;

import org.mozilla.javascript.RhinoException;

/**
 * The DSLRequestProcessingException represents a general Exception that occured as part of the 
 * processing of a Data Shape Language function or method.
 */
public class DSLRequestProcessingException extends InvalidRequestException {
	
	/**
	 * Set only when the cause is a RhinoException with a non-empty script stack. While it is null,
	 * getMessage and getWebStatusMessage fall back to their plain forms.
	 */
	private String _originService = null;
	private String _rhinoExceptionStack = null;
	
	public DSLRequestProcessingException(String message, RESTAPIConstants.StatusCode statusCode) {
		super(message, statusCode);
	}
	
	public DSLRequestProcessingException(String message, RESTAPIConstants.StatusCode statusCode, Throwable e) {
		super(message, statusCode, e);
		
		if(e instanceof RhinoException) {
			// Stays null unless the cause is a RhinoException, so getRhinoExceptionStack returns
			// null for the two-argument constructor and for any other cause.
			_rhinoExceptionStack = ((RhinoException)e).getScriptStackTrace();
			setOriginService((RhinoException)e);
		}
	}
	
	public DSLRequestProcessingException(String message, String webStatusMessage, RESTAPIConstants.StatusCode statusCode, Throwable e) {
		super(message, webStatusMessage, statusCode, e);
		
		if(e instanceof RhinoException) {
			_rhinoExceptionStack = ((RhinoException)e).getScriptStackTrace();
			setOriginService((RhinoException)e);
		}
	}
	
	/**
	 * Set the name of the service that caused this exception
	 * 
	 * @param e
	 * 	The RhinoException
	 */
	private void setOriginService(RhinoException e) {
		if(e.getScriptStack() != null && e.getScriptStack().length != 0) {
			// Only the last stack element is read, the outermost script frame. Its fileName names
			// the service that started the call chain.
			_originService = e.getScriptStack()[e.getScriptStack().length-1].fileName;
		}
	}

	/**
	 * @return
	 * 	The RhinoException stack trace (if any)
	 */
	public String getRhinoExceptionStack() {
		return _rhinoExceptionStack;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() {
		if(_originService != null) {
			return String.format("Execution error in service script [%s] :: %s", _originService, super.getMessage());
		}
		else
			return super.getMessage();
	}
	
	@Override
	public String getWebStatusMessage() {
		if(_originService != null) {
			return "Error executing service " + _originService + ". Message :: " + super.getWebStatusMessage() + " - See Script Error Log for more details.";
		}
		else 
			return "Error executing service. Message ::" + super.getWebStatusMessage() + " - See Script Error Log for more details.";
	}
}

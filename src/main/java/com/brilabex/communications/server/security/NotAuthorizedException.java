/*
 * Signals a refused action and carries a RESTAPIConstants.StatusCode alongside the message and
 * optional cause. A handler can read the status to report through getStatusCode, which returns
 * whatever code the constructor received, possibly null.
 */
package com.brilabex.communications.server.security;

import com.brilabex.common.RESTAPIConstants;

/**
 * This exception is thrown when an unauthorized action has been attempted
 */
public final class NotAuthorizedException extends Exception {
  private static final long serialVersionUID = 1L;
  private RESTAPIConstants.StatusCode statusCode = null;

  public NotAuthorizedException(RESTAPIConstants.StatusCode code, String message) {
    super(message);
    this.statusCode = code;
  }

  public NotAuthorizedException(RESTAPIConstants.StatusCode code, String message, Throwable cause) {
    super(message, cause);
    this.statusCode = code;
  }
  
  public RESTAPIConstants.StatusCode getStatusCode() {
    return this.statusCode;
  }
}

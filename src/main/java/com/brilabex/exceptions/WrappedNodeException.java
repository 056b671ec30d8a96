package com.brilabex.exceptions;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;

import org.json.JSONObject;

/**
 * A wrapper exception for Node Native exceptions and error codes.
 */
public final class WrappedNodeException extends InvalidRequestException {

  /**
   * Constructor.
   *
   * @param statusCode The status code returned by the Node process.
   * @param errorObject The object included in the error body of the response.
   */
  public WrappedNodeException(RESTAPIConstants.StatusCode statusCode, JSONObject errorObject) {
    // Builds the message as code, colon, message, e.g. 404 with "Not found" gives "404: Not
    // found". A missing "message" key gives "500: " because optString returns an empty string. The
    // %d specifier needs httpCode() to return an integer type.
    super(String.format("%d: %s", statusCode.httpCode(), errorObject.optString("message")), statusCode);
  }
}

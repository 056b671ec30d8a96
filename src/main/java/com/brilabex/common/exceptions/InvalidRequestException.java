/*
 * Narrows GenericHTTPException to a distinct type that callers can catch on its own. Each of its
 * four constructors passes its arguments straight to the matching parent constructor, so status
 * and web message behave the same as in the parent. It has no ResponseMessage constructor.
 */
package com.brilabex.common.exceptions;

import com.brilabex.common.RESTAPIConstants.StatusCode;

public class InvalidRequestException extends GenericHTTPException {

    public InvalidRequestException(String message, String webStatusMessage, StatusCode status) {
        super(message, webStatusMessage, status);
    }

    public InvalidRequestException(String message, StatusCode status) {
        super(message, status);
    }

    public InvalidRequestException(String message, String webStatusMessage, StatusCode status, Throwable cause) {
        super(message, webStatusMessage, status, cause);
    }

    public InvalidRequestException(String message, StatusCode status, Throwable cause) {
        super(message, status, cause);
    }

}

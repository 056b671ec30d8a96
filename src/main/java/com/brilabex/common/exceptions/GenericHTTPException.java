/*
 * Checked exception carrying a StatusCode and an optional message for web responses, kept apart
 * from the internal exception message. Constructors without a web message leave it null, so
 * getWebStatusMessage falls back to getMessage. The ResponseMessage constructor takes both the
 * text and the status from the response's context.
 */
package com.brilabex.common.exceptions;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.communications.common.messaging.ResponseMessage;

public class GenericHTTPException extends Exception {

    private StatusCode _status;
    private String _webStatusMessage = null;

    public GenericHTTPException(String message, String webStatusMessage, StatusCode status) {
        super(message);
        _webStatusMessage = webStatusMessage;
        _status = status;
    }

    public GenericHTTPException(String message, StatusCode status) {
        super(message);
        _status = status;
    }

    public GenericHTTPException(String message, String webStatusMessage, StatusCode status, Throwable cause) {
        super(message, cause);
        _webStatusMessage = webStatusMessage;
        _status = status;
    }
    
    /**
     * Calls getResponseContext three times, so both the response and its context must be non-null.
     * The result message becomes both the exception message and the web message.
     */
    public GenericHTTPException(ResponseMessage responseMessage) {
        super(responseMessage.getResponseContext().getResultMessage());
        _webStatusMessage = responseMessage.getResponseContext().getResultMessage();
        _status = responseMessage.getResponseContext().getResultCode();
    }

    public GenericHTTPException(String message, StatusCode status, Throwable cause) {
        super(message, cause);
        _status = status;
    }

    public StatusCode getStatusCode() {
        return _status;
    }

    public String getWebStatusMessage() {
        if (_webStatusMessage != null) return _webStatusMessage;
        return this.getMessage();
    }

}

package com.brilabex.common.exceptions;

import com.brilabex.common.RESTAPIConstants.StatusCode;

/**
 * A request refused because the configuration it needs is missing or invalid; carries the HTTP
 * status to report.
 */
public class InvalidConfigurationRequestException extends GenericHTTPException {

    private static final long serialVersionUID = 1L;

    /**
     * Takes only a message and a status; there is no form with a cause or a separate client
     * message.
     */
    public InvalidConfigurationRequestException(String message, StatusCode status) {
        super(message, status);
    }
}

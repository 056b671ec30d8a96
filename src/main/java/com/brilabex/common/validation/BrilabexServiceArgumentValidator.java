package com.brilabex.common.validation;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;

/**
 * Checks on service parameters. A failure is the caller's fault, so it is reported to the client
 * as 400 Bad Request rather than as an internal error.
 */
public final class BrilabexServiceArgumentValidator {

    private BrilabexServiceArgumentValidator() {
    }

    /**
     * @throws InvalidRequestException (400) naming the parameter if its value is null
     */
    public static void validateNotNull(String parameterName, Object value) throws InvalidRequestException {
        // This is the same check as ArgumentValidator.throwIllegalArgumentExceptionIfNull, but it
        // raises InvalidRequestException with STATUS_BAD_REQUEST, so the client receives 400.
        if (value == null) {
            throw new InvalidRequestException("Parameter [" + parameterName + "] can not be null.", StatusCode.STATUS_BAD_REQUEST);
        }
    }
}

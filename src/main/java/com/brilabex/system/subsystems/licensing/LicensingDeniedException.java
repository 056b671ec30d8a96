/*
 * Exception for refused licensing requests, passing a message and REST status code to
 * InvalidRequestException.
 */
package com.brilabex.system.subsystems.licensing;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;

public class LicensingDeniedException extends InvalidRequestException {
    public LicensingDeniedException(String sMessage, RESTAPIConstants.StatusCode status) {
        super(sMessage, status);
    }
}

/*
 * Checked exception that pairs a REST API status code with its message and optional cause,
 * returning the code from getCode.
 */
package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.common.RESTAPIConstants;

public final class TransferException extends Exception {

    /**
     * Assigned only in the constructors; it is null if a caller passes null.
     */
    private RESTAPIConstants.StatusCode code;

    public TransferException(RESTAPIConstants.StatusCode code, String message) {
        super(message);
        this.code = code;
    }

    public TransferException(RESTAPIConstants.StatusCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public RESTAPIConstants.StatusCode getCode() {
        return code;
    }
}

/*
 * Checked exception that signals a license violation, optionally with a numeric error code. Only
 * the three-argument constructor sets the code, so getErrorCode returns 0 for exceptions built
 * with the other constructors.
 */
package com.brilabex.system.subsystems.licensing;

public class ViolatedLicenseException extends Exception {
    private int _errorCode;

    public ViolatedLicenseException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this._errorCode = errorCode;
    }

    public ViolatedLicenseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ViolatedLicenseException(String message) {
        super(message);
    }

    public int getErrorCode(){
        return this._errorCode;
    }
}

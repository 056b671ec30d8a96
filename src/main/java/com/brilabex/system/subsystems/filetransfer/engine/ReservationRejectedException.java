/*
 * Unchecked exception for a rejected reservation; its five constructors only pass their arguments
 * on to the matching RuntimeException constructors, so callers need not declare or catch it.
 */
package com.brilabex.system.subsystems.filetransfer.engine;

public class ReservationRejectedException extends RuntimeException {

    public ReservationRejectedException() {
        super();
    }

    public ReservationRejectedException(String message) {
        super(message);
    }

    public ReservationRejectedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReservationRejectedException(Throwable cause) {
        super(cause);
    }

    public ReservationRejectedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}

/*
 * Lists the kinds of license transactions, each with a fixed integer code.
 */
package com.brilabex.system.subsystems.licensing;

public enum LicenseTransactionType {
    CHECK_IN(1),
    CHECK_OUT(2),
    SHUTDOWN_NOT_ENFORCED(3),
    SHUTDOWN_ENFORCED(4),
    UPDATE(5),
    UNKNOWN(6);


    public final int code;

    LicenseTransactionType(int code) {
        this.code = code;
    }


    /**
     * Maps a code back to its constant; any unlisted code, such as 0 or 7, gives UNKNOWN, as does
     * 6 itself.
     */
    public static LicenseTransactionType getLicenseTransactionType(int code) {
        switch (code) {
            case 1: return CHECK_IN;
            case 2: return CHECK_OUT;
            case 3: return SHUTDOWN_NOT_ENFORCED;
            case 4: return SHUTDOWN_ENFORCED;
            case 5: return UPDATE;
            default: return UNKNOWN;
        }
    }

}

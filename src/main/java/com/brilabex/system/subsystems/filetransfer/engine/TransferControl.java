package com.brilabex.system.subsystems.filetransfer.engine;

/**
 * The location that the transfer will be facilitated by.
 */
public enum TransferControl {
    PLATFORM("platform"),
    EDGE("edge"),
    CDN("cdn");

    private String value;

    TransferControl(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive. Null, "Edge" or any unknown value falls back to
     * PLATFORM rather than failing.
     */
    public static TransferControl fromValue(String fromValue) {
        for (TransferControl tc : values()) {
            if (tc.getValue().equals(fromValue)) {
                return tc;
            }
        }

        // default to platform
        return PLATFORM;

    }
}

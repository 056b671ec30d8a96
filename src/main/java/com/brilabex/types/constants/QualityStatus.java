/*
 * Pairs each quality status with a byte code. fromCode scans values() in declaration order and
 * returns null for an unmatched code such as 5.
 */
package com.brilabex.types.constants;

public enum QualityStatus {
    UNKNOWN((byte) -1), GOOD((byte) 0), BAD((byte) 10), OUT_OF_RANGE((byte) 20), UNVERIFIED_SOURCE((byte) 30);

    private byte _code;

    QualityStatus(byte code) {
        _code = code;
    }

    public byte code() {
        return _code;
    }

    public static QualityStatus fromCode(byte code) {
        for (QualityStatus type : QualityStatus.values()) {
            if (type.code() == code) {
                return type;
            }
        }
        return null;
    }
}

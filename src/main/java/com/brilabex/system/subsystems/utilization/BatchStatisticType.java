/*
 * Two batch statistic kinds, each carrying a one-byte code and a display name;
 * getBatchStatisticType maps a stored code back to its constant.
 */
package com.brilabex.system.subsystems.utilization;

public enum BatchStatisticType {
    COUNT((byte) 0, "Count"), DURATION((byte) 1, "Duration");

    private byte _code;
    private String _friendlyName;

    protected static final String COUNT_KEY = "Count";
    protected static final String DURATION_KEY = "Duration";

    BatchStatisticType(byte code, String friendlyName) {
        _code = code;
        _friendlyName = friendlyName;
    }

    public byte code() {
        return _code;
    }

    public String friendlyName() {
        return _friendlyName;
    }

    /**
     * Linear scan over the constants; an unknown code such as 5 matches nothing and returns null
     * rather than throwing, so callers must check the result.
     */
    public static BatchStatisticType getBatchStatisticType(byte code) {
        for(BatchStatisticType type : BatchStatisticType.values()) {
            if(type.code() == code) {
                return type;
            }
        }
        return null;
    }
}

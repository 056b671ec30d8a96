package com.brilabex.system.subsystems.websockets;

/**
 * This enum defines the allowable binding protection policy configuration options and also has the constants
 * pertaining to the 'BindProtectionConfigTable' table settings
 *
 */
public enum BindProtectionPolicy {

    /** The first bind to a resource is kept. */
    FIRST_IN_WINS,

    /** The latest bind to a resource is kept. */
    LAST_IN_WINS;

    public static final String BIND_PROTECTION_TABLE_NAME = "BindProtectionConfigTable";
    public static final String BIND_PROTECTION_POLICY_KEY = "BindProtectionPolicy";

    public static final String BIND_PROTECTION_POLICY_DEFAULT_STRING_VALUE = "FIRST_IN_WINS";
    /**
     * Resolved with valueOf when the enum is initialised. The string must exactly match a constant
     * name, or valueOf throws IllegalArgumentException and enum initialisation fails.
     */
    public static final BindProtectionPolicy BIND_PROTECTION_POLICY_DEFAULT_VALUE = BindProtectionPolicy.valueOf(BIND_PROTECTION_POLICY_DEFAULT_STRING_VALUE);
}

/*
 * Maps each listed platform release to an integer schema version and marks the newest as
 * SCHEMA_VERSION.
 */
package com.brilabex.platform.common;

/**
 * Schema version numbers of the platform releases. SCHEMA_VERSION is the current one.
 */
public final class SchemaVersionInfo {

	/**
	 * The values rise with each later release down the list, so two schema versions can be ordered
	 * by plain integer comparison; a new release needs a value above the last one.
	 */
	public static final int SCHEMA_VERSION_7_1_0 = 910;
	public static final int SCHEMA_VERSION_7_2_0 = 920;
	public static final int SCHEMA_VERSION_7_3_0 = 931;
    public static final int SCHEMA_VERSION_7_4_0 = 940;
    public static final int SCHEMA_VERSION_7_4_3 = 941;
    public static final int SCHEMA_VERSION_7_4_20 = 942;
    
    public static final int SCHEMA_VERSION_8_0_0 = 1000;
    public static final int SCHEMA_VERSION_8_0_18 = 1001;
    public static final int SCHEMA_VERSION_8_1_0 = 1010;
    public static final int SCHEMA_VERSION_8_1_14 = 1011;
    public static final int SCHEMA_VERSION_8_2_0 = 1020;
    public static final int SCHEMA_VERSION_8_2_12 = 1021;
    public static final int SCHEMA_VERSION_8_3_0 = 1030;
    public static final int SCHEMA_VERSION_8_3_7 = 1031;
    public static final int SCHEMA_VERSION_8_4_0 = 1040;
    public static final int SCHEMA_VERSION_8_4_3 = 1041;
    public static final int SCHEMA_VERSION_8_5_0 = 1050;
    public static final int SCHEMA_VERSION_8_5_1 = 1051;
    public static final int SCHEMA_VERSION_8_5_2 = 1052;
    public static final int SCHEMA_VERSION_8_5_4 = 1053;
    public static final int SCHEMA_VERSION_8_5_5 = 1054;
    public static final int SCHEMA_VERSION_9_0_0 = 1100;
    public static final int SCHEMA_VERSION_9_1_0 = 1110;
    public static final int SCHEMA_VERSION_9_1_1 = 1111;
    public static final int SCHEMA_VERSION_9_2_0 = 1120;
    public static final int SCHEMA_VERSION_9_3_0 = 1130;

	/**
	 * Must be repointed to any constant added after 9.3.0, or code reading SCHEMA_VERSION keeps
	 * the older value.
	 */
	public static final int SCHEMA_VERSION = SCHEMA_VERSION_9_3_0;

	/**
	 * Private, so the class only holds constants and cannot be instantiated.
	 */
	private SchemaVersionInfo() {
		super();
	}

}

/*
 * Holds the string names shared by the licensing code: license file locations, data shape and data
 * table names, info-table column names, feature names, and capability response and request file
 * names. It also holds the licensed model type enum.
 */
package com.brilabex.system.subsystems.licensing;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class LicenseManagerConstants {
    public static final String PLATFORM_DIR = "/BrilabexPlatform";
    public static final String LICENSE_FILE = "license.bin";
    /**
     * Built with File.separator, so on Unix this is "/BrilabexPlatform/license.bin"; on Windows
     * the last separator is a backslash.
     */
    public static final String LICENSE_FILE_ABSOLUTE_PATH = PLATFORM_DIR + File.separator + LICENSE_FILE;
    public static final String LICENSE_USAGE_DATA_SHAPE = "LicenseUsageDataShape";

    public static final String LICENSE_USAGE_DATA_TABLE = "LicenseUsageDataTable";

    public static final String LICENSE_INFOTABLE_DATA_SHAPE = "LicenseInfoTableDataShape";
	public static final String TRIAL = "trial";
	public static final String PAID = "paid";
	public static final String INTERNAL = "internal";
	public static final String NAMED_USER = "named";
	public static final String CONCURRENT = "concurrent";

	public static final String USER_NAME = "UserName";
	public static final String USAGE_COUNT = "UsageCount";

	/**
	 * Written as the expiration date of features that report no expiry.
	 */
	public static final String PERMANENT = "permanent";
	/**
	 * Stored in both the total and the available count columns for features with unlimited
	 * availability; LicenseManager skips available-count arithmetic on rows whose total holds it.
	 */
	public static final String UNCOUNTED = "uncounted";

	/**
	 * Column names of the license info table rows. The total and available counts are stored as
	 * strings and the in-use count as an integer.
	 */
	public static final String PRODUCT_NAME = "ProductName";
	public static final String LICENSE_MODEL = "LicenseModel";
	public static final String FEATURE_NAME = "FeatureName";
	public static final String TOTAL_FEATURE_COUNT = "TotalFeatureCount";
	public static final String IN_USE_FEATURE_COUNT = "InUseFeatureCount";
	public static final String AVAILABLE_FEATURE_COUNT = "AvailableFeatureCount";
	public static final String VERSION = "Version";
	public static final String DELAYED_ENFORCEMENT_DAYS = "DelayedEnforcement";
	public static final String EXPIRATION_DATE = "ExpirationDate";
	/**
	 * isFeatureLicensed treats a row lacking this column as licensed, and otherwise requires a
	 * value above 0.
	 */
	public static final String DAYS_REMAINING = "DaysRemaining";
	public static final String IS_ENFORCED = "IsEnforced";
	public static final String USAGE_ID = "UsageID";
	public static final String TRANSACTION_TYPE = "TransactionType";

	// feature names
	public static final String TWX_CLUSTER = "twx_cluster";
	public static final String TWX_THINGS = "twx_things";
	public static final String TWX_MASHUP_BUILDER = "twx_mashup_builder";
	public static final String TWX_NAMED_USER = "twx_named_user";
	public static final String TWX_COMPOSER = "twx_composer";
	public static final String TWX_UTILITIES = "twx_utilities";
	public static final String TWX_UTILITIES_WORKFLOWS = "twx_utilities_workflows";
	public static final String TWX_UTILITIES_SCM_PACKAGES = "twx_utilities_scm_packages";
	public static final String TWX_PLATFORM = "TWX_PLATFORM";
	public static final String TWX_SHUTDOWN = "twx_shutdown";

	public static final String IS_INTERNAL = "IsInternal";
	
    public static final String LICENSED_USER_ACCESS_DATA_TABLE = "LicensedUserAccessDataTable";
    public static final String LICENSED_USER_ACCESS_DATA_SHAPE = "LicensedUserAccessDataShape";
    public static final String GROUP_TYPE = "GroupType";
    public static final String GROUP_NAME = "GroupName";
    public static final String APP_NAME = "AppName";

	public static final String EXTENSION_BYPASS = "extensionBypass";
	
    public static final String NUMBER_OF_GROUP_LICENSES = "NumberGroupLicenses";
    public static final String NUMBER_OF_GROUP_LICENSES_ALLOCATED = "NumberGroupLicensesAllocated";
    public static final String NUMBER_OF_GROUP_LICENSES_UNIQUE = "NumberGroupLicensesUnique";
    public static final String LICENSE_GROUP_TYPE = "LicenseGroupType";

    public static final String CUSTOMER_ID_KEY = "customerId";
    public static final String INSTALLATION_GRACE_PERIOD_KEY = "installationGracePeriod";
    public static final String RETRY_ATTEMPTS_KEY = "retryAttempts";
    public static final String ARCHIVE = "archive";
    public static final String FNO_DEVICE_URI = "/flexnet/services/ManageDeviceService";
    public static final String REALTIME_DATA_PROCESSING = "twx_realtime_data_sub";


	public static final String CAPABILITY_RESPONSE_FILE = "license_capability_response.bin";
	public static final String UNPROCESSED_CAPABILITY_RESPONSE_FILE = "unprocessed_license_capability_response.bin";
	public static final String FULLY_PROCESSED_CAPABILITY_RESPONSE_FILE = "successful_license_capability_response.bin";
	public static final String REJECTED_CAPABILITY_RESPONSE_FILE = "ignored_license_capability_response.bin";
	public static final String LICENSE_REQUEST_FILE = "licenseRequestFile.txt";
	public static final String LICENSE_USAGE_REPORT = "licenseUsageReport";


	/**
	 * Fixed-size list from Arrays.asList: elements can be replaced, but adding or removing throws
	 * UnsupportedOperationException.
	 */
	public static final List<String> BASIC_LICENSE_MANAGER_TYPE = java.util.Arrays.asList(TWX_COMPOSER,
			TWX_MASHUP_BUILDER, TWX_THINGS, TWX_NAMED_USER);
	
	/**
	 * Represents the licensed Feature type
	 */
	public enum LicenseModelType {
		UNKNOWN,
		TRIAL,
		PAID,
		INTERNAL;
	}

	public static final String TWX_TELEMETRY_DATA_EXCEPTION = "twx_telemetry_data_exception";

	/**
	 * Declared final and false, so any check of it takes the disabled branch.
	 */
	public static final boolean IS_TELEMETRY_DATA_EXCEPTION_HANDLING_ENABLED = false;
}

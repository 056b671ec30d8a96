/*
 * Declares a single-row configuration table of log retention limits and stack-trace switches, lets
 * admins read or replace it through two services, checks new values before they are accepted, and
 * pushes the stored values into LogUtilities. Initialization sets the read service's output shape
 * from the table and then applies the settings. Every persist of the configuration tables applies
 * them again through initializeLogging. Applying re-reads the table through GetLoggingSettings,
 * replaces out-of-range values with fixed limits, writes those replacements back and persists,
 * which runs initializeLogging once more before the appenders are built.
 */
package com.brilabex.system.subsystems.logging;

import ch.qos.logback.classic.Logger;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.UnStoppableSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

@BrilabexConfigurationTableDefinitions(
    tables = {
        @BrilabexConfigurationTableDefinition(
            name = LoggingSubsystem.LOG_RETENTION_SETTINGS,
            description = "Log Retention Settings",
            isMultiRow = false,
            dataShape = @BrilabexDataShapeDefinition(
                fields = {
                    @BrilabexFieldDefinition(
                        name = LoggingSubsystem.PROP_MAX_FILE_SIZE,
                        description = "Maximum file size for each log file on disk.",
                        baseType = "INTEGER",
                        aspects = {
                            "defaultValue:100000", "friendlyName:Maximum File Size In KB"
                        },
                        ordinal = 0
                    ),
                    @BrilabexFieldDefinition(
                        name = LoggingSubsystem.PROP_MAX_FILE_HISTORY,
                        description = "Maximum number of days to retain archive files on disk",
                        baseType = "INTEGER",
                        aspects = {
                            "defaultValue:7", "friendlyName:Maximum Number Days For Archive"
                        },
                        ordinal = 1
                    ),
                    @BrilabexFieldDefinition(
                        name = LoggingSubsystem.PROP_TOTAL_SIZE_CAP,
                        description = "The total size in GB of all log files to retain on disk",
                        baseType = "INTEGER",
                        aspects = {
                            "defaultValue:10", "friendlyName:Total Size In GB Of All Log Files To Retain"
                        },
                        ordinal = 2
                    ),
                    @BrilabexFieldDefinition(
                        name = LoggingSubsystem.PROP_ENABLE_STACK,
                        description = "Whether or not to enable stack traces in error logs",
                        baseType = "BOOLEAN",
                        aspects = {
                            "defaultValue:false", "friendlyName:Enable Stack Tracing"
                        },
                        ordinal = 3
                    ),
                    @BrilabexFieldDefinition(
                        name = LoggingSubsystem.PROP_ENABLE_SCRIPT_STACK,
                        description = "Whether or not to enable script stack traces in the script error log",
                        baseType = "BOOLEAN",
                        aspects = {
                            "defaultValue:true", "friendlyName:Enable Script Stack Tracing"
                        },
                        ordinal = 4
                    )
                }
            )
        )
    }
)
public class LoggingSubsystem extends Subsystem implements UnStoppableSubsystem {

    // Table name used by the annotation above and by every lookup, write and check in this class.
    static final String LOG_RETENTION_SETTINGS = "LogRetentionSettings";

    // The five field names below are shared by the data shape annotation, the service parameters
    // and the row lookups, so a rename has to stay the same in all three places.
    static final String PROP_MAX_FILE_SIZE = "maxFileSizeInKB";

    static final String PROP_MAX_FILE_HISTORY = "maxFileHistory";

    static final String PROP_TOTAL_SIZE_CAP = "totalSizeCapInGB";

    static final String PROP_ENABLE_STACK = "enableStackTracing";

    static final String PROP_ENABLE_SCRIPT_STACK = "enableScriptStackTracing";

    // Only used to warn when a stored setting is out of range and is replaced during
    // initializeLogging.
    private static final Logger _logger = LogUtilities.getInstance().getApplicationLogger(LoggingSubsystem.class);

    // Holds the one LoggingSubsystem that getSubsystemInstance returns and initializeSubsystem
    // reads the configuration table from.
    private static final SubsystemSingleton<LoggingSubsystem> singleton = new SubsystemSingleton<>(LoggingSubsystem.class);

    @Override
    public void initializeSubsystem() throws Exception {
        // Base initialization comes first; the configuration table and service definition used on
        // the next line are read only after it.
        super.initializeSubsystem();
        // Gives GetLoggingSettings the same output shape as the retention table, so callers see
        // the five declared fields with their types.
        this.getInstanceServiceDefinition("GetLoggingSettings").setOutputDataShape(this.getSubsystemInstance()
            .GetConfigurationTable(LOG_RETENTION_SETTINGS).getDataShape());
        // Applies the settings last, once the service shape is set, because initializeLogging
        // reads them through GetLoggingSettings.
        this.initializeLogging();
    }

    public static LoggingSubsystem getSubsystemInstance() {
        return singleton.getInstance();
    }

    @BrilabexServiceDefinition(
        name = "GetLoggingSettings",
        description = "Return the configuration table for Logging settings",
        category = "Logging")
    @BrilabexServiceResult(name = "result", description = "Result Indicator", baseType = "INFOTABLE")
    public InfoTable GetLoggingSettings() throws Exception {
        // Callers outside the admin group are refused before any data is read; initializeLogging
        // goes through this method, so the same check covers it.
        UserUtilities.validateAdminMembership();
        // Returns the stored table itself, a single row holding the five settings.
        return this.getConfigurationData().getConfigurationTable(LOG_RETENTION_SETTINGS);
    }

    @BrilabexServiceDefinition(name = "UpdateLoggingSettings", description = "Update the settings for logging", category = "Logging")
    public void UpdateLoggingSettings(
        @BrilabexServiceParameter(
            name = PROP_MAX_FILE_SIZE,
            description = "Maximum file size for each log file on disk.",
            baseType = "INTEGER",
            aspects = {
                "defaultValue:100000",
                "friendlyName:Maximum File Size In KB"
            }
        ) Integer maxFileSizeInKB,
        @BrilabexServiceParameter(
            name = PROP_MAX_FILE_HISTORY,
            description = "Maximum number of days to retain archive files on disk",
            baseType = "INTEGER",
            aspects = {
                "defaultValue:7",
                "friendlyName:Maximum Number Days For Archive"
            }
        ) Integer maxFileHistory,
        @BrilabexServiceParameter(
            name = PROP_TOTAL_SIZE_CAP,
            description = "The total size of log files to keep on disk",
            baseType = "INTEGER",
            aspects = {
                "defaultValue:10",
                "friendlyName:Total Size Of Log Files To Retain In GB"
            }
        ) Integer totalSizeCapInGB,
        @BrilabexServiceParameter(
            name = PROP_ENABLE_STACK,
            description = "Whether or not to enable stack traces in error logs",
            baseType = "BOOLEAN",
            aspects = {
                "defaultValue:false",
                "friendlyName:Enable Stack Tracing"
            }
        ) Boolean enableStackTracing,
        @BrilabexServiceParameter(
            name = PROP_ENABLE_SCRIPT_STACK,
            description = "Whether or not to enable script stack traces in the script error log",
            baseType = "BOOLEAN",
            aspects = {
                "defaultValue:true",
                "friendlyName:Enable Script Stack Tracing"
            }
        ) Boolean enableScriptStackTracing
    ) throws Exception {

        // Only admins may replace the settings.
        UserUtilities.validateAdminMembership();

        // Starts from an empty table built from the stored table's data shape, so the new row has
        // exactly the declared fields.
        InfoTable configTable =
            InfoTableInstanceFactory.createInfoTableFromDataShape(this.getConfigurationTable(LOG_RETENTION_SETTINGS)
                .getDataShape());

        ValueCollection configValues = new ValueCollection();
        // The row is added first and its values are set on the following lines.
        configTable.addRow(configValues);

        // Each argument is stored under the field name matching its parameter, so the whole row is
        // replaced and no field keeps its earlier value.
        configValues.SetIntegerValue(PROP_MAX_FILE_SIZE, maxFileSizeInKB);
        configValues.SetIntegerValue(PROP_MAX_FILE_HISTORY, maxFileHistory);
        configValues.SetIntegerValue(PROP_TOTAL_SIZE_CAP, totalSizeCapInGB);
        configValues.SetBooleanValue(PROP_ENABLE_STACK, enableStackTracing);
        configValues.SetBooleanValue(PROP_ENABLE_SCRIPT_STACK, enableScriptStackTracing);

        // Hands the new single-row table to the base class, which is expected to run
        // preValidateConfigurationTable on it before the values take effect.
        this.SetConfigurationTable(LOG_RETENTION_SETTINGS, configTable, true);
    }

    @Override
    public void persistConfigurationTables() throws Exception {
        // The stored tables are saved before logging is rebuilt, so initializeLogging reads the
        // values just written.
        super.persistConfigurationTables();
        // Rebuilds appenders and stack-trace flags after each save; initializeLogging can call
        // back into this method, and on that pass the values it corrected are already in range.
        this.initializeLogging();
    }

    @Override
    public void preValidateConfigurationTable(String tableName, InfoTable configurationTable) throws Exception {
        // Only the first row is read, since the retention table is single-row; tableName is not
        // checked.
        Integer maxFileSizeInKB = (Integer) configurationTable.getFirstRow().getValue(PROP_MAX_FILE_SIZE);
        Integer maxFileHistory = (Integer) configurationTable.getFirstRow().getValue(PROP_MAX_FILE_HISTORY);
        Integer totalSizeCapInGB = (Integer) configurationTable.getFirstRow().getValue(PROP_TOTAL_SIZE_CAP);

        // Checks run in a fixed order (file size, history, total cap, then cap against file size),
        // and only the first failing one is reported, each as a bad-request error.
        if (maxFileSizeInKB >= 1 && maxFileSizeInKB <= LogUtilities.MAX_FILE_SIZE_IN_KB) {
            if (maxFileHistory >= 1 && maxFileHistory <= LogUtilities.MAX_FILE_HISTORY) {
                if (totalSizeCapInGB >= 1 && totalSizeCapInGB <= LogUtilities.MAX_TOTAL_SIZE_CAP_IN_GB) {
                    // Converts the cap to KB as cap times 1000 times 1000 to compare it with the
                    // per-file size; with the defaults, 10 GB gives 10,000,000 KB, which is above
                    // 100000 KB, so the row passes.
                    if ((totalSizeCapInGB * 1000 * 1000) > maxFileSizeInKB) {
                        // valid data
                    } else {
                        // A cap equal to the file size also fails; for example, a 1 GB cap gives
                        // 1,000,000 KB, so a file size of 1,000,000 KB is rejected.
                        throw new InvalidRequestException(PROP_TOTAL_SIZE_CAP + " must be greater than " + PROP_MAX_FILE_SIZE,
                            RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                    }
                } else {
                    throw new InvalidRequestException(PROP_TOTAL_SIZE_CAP + " must be between 1 and "
                        + LogUtilities.MAX_TOTAL_SIZE_CAP_IN_GB, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                }
            } else {
                throw new InvalidRequestException(PROP_MAX_FILE_HISTORY + " must be between 1 and "
                    + LogUtilities.MAX_FILE_HISTORY, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
        } else {
            throw new InvalidRequestException(PROP_MAX_FILE_SIZE + " must be between 1 and "
                + LogUtilities.MAX_FILE_SIZE_IN_KB, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
    }

    private void initializeLogging() throws Exception {
        // Reads the stored values through the service, so they come from the persisted
        // configuration and not from method arguments.
        InfoTable loggingSettings = this.GetLoggingSettings();

        Integer maxFileSizeInKB = (Integer) loggingSettings.getFirstRow().getValue(PROP_MAX_FILE_SIZE);
        Integer maxFileHistory = (Integer) loggingSettings.getFirstRow().getValue(PROP_MAX_FILE_HISTORY);
        Integer totalSizeCapInGB = (Integer) loggingSettings.getFirstRow().getValue(PROP_TOTAL_SIZE_CAP);
        Boolean enableStackTracing = (Boolean) loggingSettings.getFirstRow().getValue(PROP_ENABLE_STACK);
        Boolean enableScriptStackTracing = (Boolean) loggingSettings.getFirstRow().getValue(PROP_ENABLE_SCRIPT_STACK);

        // Records whether any value was replaced, so the corrected table is persisted only when
        // something changed.
        boolean settingChanged = false;
        // Unlike the pre-validation, which rejects bad input, this path replaces a stored value
        // that is out of range with the maximum and logs a warning.
        if (maxFileSizeInKB < 1 || maxFileSizeInKB > LogUtilities.MAX_FILE_SIZE_IN_KB) {
            _logger.warn("maxFileSizeInKB must be between 1 and {}. Defaulting to max value.",
                LogUtilities.MAX_FILE_SIZE_IN_KB);
            maxFileSizeInKB = LogUtilities.MAX_FILE_SIZE_IN_KB;
            // Writes the replacement into the stored table as well as the local variable, so the
            // next read sees the same value that was applied.
            this.setConfigurationSetting(LOG_RETENTION_SETTINGS, PROP_MAX_FILE_SIZE, maxFileSizeInKB);
            settingChanged = true;
        }

        if (maxFileHistory < 1 || maxFileHistory > LogUtilities.MAX_FILE_HISTORY) {
            _logger.warn("maxFileHistory must be between 1 and  {}. Defaulting to max value.",
                LogUtilities.MAX_FILE_HISTORY);
            maxFileHistory = LogUtilities.MAX_FILE_HISTORY;
            this.setConfigurationSetting(LOG_RETENTION_SETTINGS, PROP_MAX_FILE_HISTORY, maxFileHistory);
            settingChanged = true;
        }

        if (totalSizeCapInGB < 1 || totalSizeCapInGB > LogUtilities.MAX_TOTAL_SIZE_CAP_IN_GB) {
            _logger.warn("totalCapSizeInGB must be between 1 and {} . Defaulting to max value.",
                LogUtilities.MAX_TOTAL_SIZE_CAP_IN_GB);
            totalSizeCapInGB = LogUtilities.MAX_TOTAL_SIZE_CAP_IN_GB;
            this.setConfigurationSetting(LOG_RETENTION_SETTINGS, PROP_TOTAL_SIZE_CAP, totalSizeCapInGB);
            settingChanged = true;
        }

        // Runs after the clamps above, so it compares the corrected values; a failing cap is
        // replaced with the default cap, not the maximum, for example cap 1 GB with file size
        // 1,000,000 KB becomes LogUtilities.DEFAULT_TOTAL_SIZE_CAP_IN_GB.
        if ((totalSizeCapInGB * 1000 * 1000) <= maxFileSizeInKB) {
            _logger.warn("totalSizeCapInGB must be greater than {}. Defaulting to {}GB.", maxFileSizeInKB,
                LogUtilities.DEFAULT_TOTAL_SIZE_CAP_IN_GB);
            totalSizeCapInGB = LogUtilities.DEFAULT_TOTAL_SIZE_CAP_IN_GB;
            this.setConfigurationSetting(LOG_RETENTION_SETTINGS, PROP_TOTAL_SIZE_CAP, totalSizeCapInGB);
            settingChanged = true;
        }

        // Persisting calls initializeLogging again, which re-reads the corrected table.
        if (settingChanged) this.persistConfigurationTables();

        // The stack-trace flags are applied without range checks, since they are booleans taken
        // directly from the row.
        LogUtilities.enableStackTracing(enableStackTracing);
        LogUtilities.enableScriptStackTracing(enableScriptStackTracing);
        // Appenders are built last, from the corrected size, history and cap values held in the
        // local variables.
        LogUtilities.getInstance().initializeAppenders(maxFileSizeInKB, maxFileHistory, totalSizeCapInGB);
    }

}

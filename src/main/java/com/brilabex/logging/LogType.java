package com.brilabex.logging;

/**
 * Logging categories. The name of each type identifies its log.
 */
public enum LogType {
    /**
     * Each constant's name selects its log files, so renaming a constant changes which files
     * match.
     */
    ApplicationLog,
    ConfigurationLog,
    ScriptLog,
    SecurityLog,
    CommunicationLog,
    ScriptErrorLog,
    ErrorLog,
    DatabaseLog;

    /**
     * Returns the name of this logs, in this case just the same name as the enumeration type.
     */
    static String toLogName(LogType logType) {
        return logType.name();
    }

    /**
     * Returns the LogType with the given name.
     */
    static LogType toLogType(String logName) {
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // null.
        return valueOf(logName);
    }
}

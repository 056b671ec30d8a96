/*
 * Writes a diagnostic block to the configuration logger after a licensing start-up failure, framed
 * by header and footer lines. analyzeFlexErrors picks a helper by matching the errorType string
 * against the four public constants. Each helper builds one message string, either from the
 * exception message or by inspecting the file system. An Exception raised during analysis is
 * caught and logged, so it does not reach the caller.
 */
package com.brilabex.system.subsystems.licensing;

import com.brilabex.logging.LogUtilities;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Class is responsible for trying to analyze errors found in an unsuccesful licensing initialisation and
 * logging the result of the analysis.
 */

public class LicensingSubsystemErrorHandler {
    public static final String NO_LICENSE_FILE = "noLicenseFile";
    public static final String BAD_LICENSE_FILE = "badLicenseFile";
    public static final String NO_FLEX_DLLS = "noFlexDlls";
    public static final String FLX_EXCEPTION = "flxException";

    private final static String LICENSE_ANALYSIS_HEADER = "LICENSING ERROR ANALYSIS";
    private final static String HEADER_PREFIX = "**********";

    /**
     * The logger is obtained under the LicensingSubsystem class rather than this class.
     */
    private static Logger _logger = LogUtilities.getInstance().getConfigurationLogger(LicensingSubsystem.class);

    public void analyzeFlexErrors(String errorType, String platformDir, Throwable throwable) {
        try {
            _logger.error(HEADER_PREFIX + LICENSE_ANALYSIS_HEADER);
            // Switching on a null errorType throws NullPointerException, which the catch below
            // logs.
            switch (errorType) {
                case NO_LICENSE_FILE:
                    _logger.error(analyzeNoLicenseFile(platformDir));
                    break;
                case BAD_LICENSE_FILE:
                    _logger.error(analyzeBadLicenseFile(platformDir, throwable));
                    break;
                case FLX_EXCEPTION:
                    _logger.error(analyzeFlxException(platformDir, throwable));
                    break;
                case NO_FLEX_DLLS:
                    _logger.error(analyzeNoFlxDlls());
                    break;
                default:
                    _logger.error(errorType + " not found ");
            }
            _logger.error(HEADER_PREFIX + "END LICENSING ERROR ANALYIS");

        } catch (Exception ex) {
            _logger.error("License initialization failed but was unable to analyze why because {}", ex.getMessage(), ex);
        }
    }

    private String analyzeFlxException(String platformDir, Throwable ex) {
        StringBuilder sb = new StringBuilder();
        // A null throwable gives the bare text "Cannot load license because " with an empty
        // reason.
        String errorMsg = ex != null ? ex.getMessage() : "";
        sb.append("Cannot load license because ").append(errorMsg);
        return sb.toString();
    }

    private String analyzeBadLicenseFile(String platformDir, Throwable ex) {
        StringBuilder sb = new StringBuilder();
        String errorMsg = ex != null ? ex.getMessage() : "";
        sb.append("Cannot load license because ").append(errorMsg).append("  ");
        // Both checks are case-insensitive substring tests and are independent, so both hints are
        // appended when both texts appear. A null message matches neither but is appended as
        // "null".
        if (StringUtils.containsIgnoreCase(errorMsg, "Signature didn't pass validation")) {
            sb.append("License appears to be signed by the wrong key.  Is it out of date? ").append("License is found at ").append(platformDir);
        }
        if (StringUtils.containsIgnoreCase(errorMsg, "The size of provided data is incorrect")) {
            sb.append("License doesn't appear to be a license file. License is found at ").append(platformDir);
        }
        return sb.toString();
    }

    private String analyzeNoFlxDlls() {
        StringBuilder sb = new StringBuilder();
        String javaLibPaths = System.getProperty("java.library.path");
        int flexFileCounter = 0;
        if (null != javaLibPaths) {
            // Entries are split on the platform path separator (":" on Unix-like systems, ";" on
            // Windows) and trimmed before checking.
            for (String javaLibPath : javaLibPaths.split(File.pathSeparator)) {
                File libraryPathFile = new File(javaLibPath.trim());
                if (libraryPathFile.exists()) {
                    // Missing execute permission is only reported; listing still runs. listFiles
                    // returns null when the entry cannot be listed, and the loop then throws into
                    // the catch of analyzeFlexErrors.
                    if (!libraryPathFile.canExecute()) {
                        sb.append(libraryPathFile.getAbsolutePath()).append(" does not have execute privileges. ").append("  Platform does not have access to directory. ");
                    }
                    for (File libFile : libraryPathFile.listFiles()) {
                        // Any file whose lower-cased name contains "flx" matches, but only
                        // readable ones are counted.
                        if (libFile.getName().toLowerCase().contains("flx")) {
                            if (libFile.canRead()) {
                                sb.append("Flex licensing file found:  ").append(libFile.getAbsolutePath()).append(".  ");
                                flexFileCounter++;
                            } else {
                                sb.append("Flex licensing file found:  ").append(libFile.getAbsolutePath()).append(" but cant read it. Read permissions not set correctly.  ");
                            }
                        }
                    }
                } else {
                    sb.append(javaLibPath).append(" is listed as a java.library.path but it does not exist.  ");
                }
            }
        } else {
            sb.append("No java library paths found!  Is the -Djava.library.path set?  ");
        }

        // Because only readable matches are counted, unreadable flx files still produce this
        // closing line.
        if (flexFileCounter == 0) {
            sb.append("No flx dll files found.  Is the java.library.path set?");
        }
        return sb.toString();
    }

    /**
     * The argument is treated as a file path and its parent directory is listed: given
     * "/BrilabexPlatform", the listing is of "/". A path with no parent, such as a bare relative
     * name, makes getParentFile return null, and the resulting exception ends in the catch of
     * analyzeFlexErrors.
     */
    private String analyzeNoLicenseFile(String licenseFileStr) {
        StringBuilder sb = new StringBuilder();
        sb.append("license_capability_response.bin");
        sb.append(" file not found in brilabex platform dir");
        File licenseFile = new File(licenseFileStr);
        sb.append("Files in Platform Directory: ");
        File parentDir = licenseFile.getParentFile();
        sb.append("Brilabex Platform Settings Directory: ").append(parentDir.getAbsolutePath());
        sb.append(".  Files in that directory are ");
        if (parentDir.exists()) {
            // Only regular files are listed, each followed by ", ", so the message ends with a
            // trailing comma.
            for (File platformFile : parentDir.listFiles()) {
                if (platformFile.isFile()) {
                    sb.append(platformFile.getName()).append(", ");
                }
            }
        } else {
            sb.append(parentDir.getAbsolutePath()).append(": platform directory does not exist");
        }
        return sb.toString();

    }
}

/*
 * Writes a block of licensing diagnostics to the configuration logger: a header, one message
 * picked by error type, then a footer. Each private analyzer builds a single string from the
 * throwable's message or from file-system checks of the platform and library directories. Any
 * exception raised while analyzing is caught in analyzeFlexErrors, logged with its stack trace,
 * and the footer is skipped.
 */
package com.brilabex.system.subsystems.licensing;

import com.brilabex.logging.LogUtilities;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class LicensingSubsytemErrorHandler {
    /**
     * These four keys are the error types analyzeFlexErrors switches on.
     */
    public static final String NO_LICENSE_FILE = "noLicenseFile";
    public static final String BAD_LICENSE_FILE = "badLicenseFile";
    public static final String NO_FLEX_DLLS = "noFlexDlls";
    public static final String FLX_EXCEPTION = "flxException";

    private static final String LICENSE_ANALYSIS_HEADER = "LICENSING ERROR ANALYSIS";
    private static final String HEADER_PREFIX = "**********";
    private static Logger _logger = LogUtilities.getInstance().getConfigurationLogger(
            LicensingSubsystem.class);


    /**
     * A null errorType makes the String switch throw NullPointerException, which the catch below
     * turns into the "unable to analyze" log line. An unknown type logs "not found" and still
     * prints the footer.
     */
    public void analyzeFlexErrors(String errorType,String platformDir, Throwable throwable) {
        try{
            _logger.error(HEADER_PREFIX + LICENSE_ANALYSIS_HEADER);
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
        }
        catch(Exception ex) {
            _logger.error("License intialization failed but was unable to analyze why because {}", ex.getMessage(), ex);
        }



    }

    /**
     * Reports only the throwable's message, or an empty reason when there is no throwable.
     */
    private String analyzeFlxException(String platformDir, Throwable ex) {
        StringBuilder sb = new StringBuilder();
        String errorMsg = ex != null ? ex.getMessage() : "";
        sb.append("Cannot load license because ").append(errorMsg);
        return sb.toString();
    }

    /**
     * Each hint is appended when the message contains its phrase, ignoring case, so both hints can
     * appear together. Both hints point at platformDir as the license location.
     */
    private String analyzeBadLicenseFile(String platformDir, Throwable ex) {

        StringBuilder sb = new StringBuilder();
        String errorMsg = ex != null ? ex.getMessage() : "";
        sb.append("Cannot load license because ").append(errorMsg).append("  ");
        if(StringUtils.containsIgnoreCase(errorMsg,"Signature didn't pass validation")) {
            sb.append("License appears to be signed by the wrong key.  Is it out of date? ")
                    .append("License is found at ").append(platformDir);
        }
        if(StringUtils.containsIgnoreCase(errorMsg,"The size of provided data is incorrect")) {
            sb.append("License doesn't appear to be a license file. License is found at ").append(platformDir);
        }
        return sb.toString();

    }

    /**
     * Checks every entry of java.library.path, split on the platform path separator. It notes
     * directories without execute permission and entries that do not exist, and reports each file
     * whose lowercase name contains "flx".
     */
    private String analyzeNoFlxDlls() {

        StringBuilder sb = new StringBuilder();
        String javaLibPaths = System.getProperty("java.library.path");
        int flexFileCounter = 0;

        if(javaLibPaths != null) {
            String[] libPaths = javaLibPaths.split(File.pathSeparator);
            for (String javaLibPath : libPaths) {
                File libraryPathFile = new File(javaLibPath.trim());
                if (libraryPathFile.exists()) {
                    if (!libraryPathFile.canExecute()) {
                        sb.append(libraryPathFile.getAbsolutePath())
                            .append(" does not have execute privileges. ")
                            .append("  Platform does not have access to directory. ");
                    }
                    // listFiles returns null when the entry is a plain file or cannot be read. The
                    // loop then throws, and analyzeFlexErrors catches it.
                    for (File libFile : libraryPathFile.listFiles()) {
                        if (libFile.getName().toLowerCase().contains("flx")) {
                            if (libFile.canRead()) {
                                sb.append("Flex licensing file found:  ").append(libFile.getAbsolutePath())
                                        .append(".  ");
                                // Only readable flx files are counted, so a path holding only
                                // unreadable ones still ends with the "No flx dll files found"
                                // line.
                                flexFileCounter++;
                            } else {
                                sb.append("Flex licensing file found:  ").append(libFile.getAbsolutePath())
                                        .append(" but cant read it. Read permissions not set correctly.  ");
                            }
                        }
                    }

                } else {
                    sb.append(javaLibPath).append(" is listed as a java.library.path but it does not exist.  ");
                }
            }
        }
        else {
            sb.append("No java library paths found!  Is the -Djava.library.path set.  ");
        }
        if(flexFileCounter == 0) {
            sb.append("No flx dll files found.  Is the java.library.path set?");
        }
        return sb.toString();
    }

    /**
     * The argument is the expected license file path. Only its parent directory is examined: its
     * path is reported, then each regular file in it is listed followed by ", ". A path with no
     * parent gives a null parent, and the resulting exception is caught by analyzeFlexErrors.
     */
    private String analyzeNoLicenseFile(String licenseFileStr) {
        StringBuilder sb = new StringBuilder();
        sb.append("license.bin file not found in brilabex platform dir");
        File licenseFile = new File(licenseFileStr);
        sb.append("Files in Platform Directory: ");
        File parentDir = licenseFile.getParentFile();
        sb.append("Brilabex Platform Settings Directory: ").append(parentDir.getAbsolutePath());
        sb.append(".  Files in that directory are ");
        if(parentDir.exists()) {
            for (File platformFile : parentDir.listFiles()) {
                if(platformFile.isFile()) {
                    sb.append(platformFile.getName()).append(", ");
                }
            }
        }
        else {
           sb.append(parentDir.getAbsolutePath()).append(": platform directory does not exist");
        }
        return sb.toString();
    }



}

package com.brilabex.platform.common;

import com.brilabex.common.utils.StringUtilities;

/**
 * This class supplies version information on this build of the BrilaBex Platform.
 *
 */
public class VersionInfo {

    /** The major version of the BrilaBex Platform. */
	public static final String MAJOR_VERSION = "9";

    /** The minor version of the BrilaBex Platform. */
    public static final String MINOR_VERSION = "3";

    /** The revision of the BrilaBex Platform. */
    public static final String REVISION = "0";

    /** The build of the BrilaBex Platform. */
    public static final String BUILD = "b20";

    /**
     * The serialization version number
     */
    public static final int SERIALIZATION_VERSION = 1;

    /**
     * Return a string representation of the current version. If the includeBuild flag is set, the build ID is included
     * in the returned value.
     *
     * @param includeBuild If true, the build ID is returned.
     * @return The version of this build as a string.
     */
    public static String toString(boolean includeBuild) {

        char delimiter = ' ';
        char buildDelimiter = ' ';

        // Because this uses ||, one numeric part is enough to switch to dots and a dash. With the
        // current values the result is "9.3.0-b20", or "9.3.0" without the build.
        if (StringUtilities.isNumeric(MAJOR_VERSION) || StringUtilities.isNumeric(MINOR_VERSION) || StringUtilities.isNumeric(REVISION)) {
            delimiter = '.';
            buildDelimiter = '-';
        }

        if (includeBuild) {
            return MAJOR_VERSION + delimiter + MINOR_VERSION + delimiter + REVISION + buildDelimiter + BUILD;
        } else {
            return MAJOR_VERSION + delimiter + MINOR_VERSION + delimiter + REVISION;
        }
    }

}

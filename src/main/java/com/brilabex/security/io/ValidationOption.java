package com.brilabex.security.io;

/**
 * Options that relax the checks a {@link SafeFile} makes on its path.
 */
public enum ValidationOption {
    /**
     * Skip the check of the file name against the characters a file name may not hold.
     * The checks on the whole path still apply.
     */
    BYPASS_FILE_BLACKLIST
}

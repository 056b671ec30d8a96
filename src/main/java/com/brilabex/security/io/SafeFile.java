package com.brilabex.security.io;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A File whose path is checked when it is made. The whole path may not hold control characters
 * or any of * ? " < > |, and the file name (the last path element) may in addition not hold
 * \ / or : (the file blacklist; ValidationOption.BYPASS_FILE_BLACKLIST skips that part).
 * Children are made through {@link #getChild(String)}, which also keeps them inside this
 * directory.
 */
public class SafeFile extends File {

    private static final long serialVersionUID = 1L;

    /**
     * Applied to the whole path, so separators and a drive colon stay allowed there.
     */
    private static final Pattern DIRECTORY_BLACKLIST = Pattern.compile("[*?\"<>|]");
    /**
     * Applied to the name only. It adds \ / and : so that a name cannot carry another path
     * element.
     */
    private static final Pattern FILE_BLACKLIST = Pattern.compile("[\\\\/:*?\"<>|]");

    private final ValidationOption[] _options;

    public SafeFile(String path, ValidationOption... options) throws ValidationException {
        super(path);
        // The options are copied, so later changes to the caller's array have no effect on this
        // file.
        _options = copyOptions(options);
        validate();
    }

    public SafeFile(String parent, String child, ValidationOption... options) throws ValidationException {
        super(parent, child);
        _options = copyOptions(options);
        validate();
    }

    public SafeFile(File parent, String child, ValidationOption... options) throws ValidationException {
        super(parent, child);
        _options = copyOptions(options);
        validate();
    }

    /**
     * Resolves a relative path (one or more elements; leading separators are ignored) under this
     * directory. The child keeps this file's options.
     *
     * @throws ValidationException if the path is null, holds characters it may not hold, or
     *             resolves to a place outside this directory
     * @throws IOException if the canonical paths cannot be resolved
     */
    public SafeFile getChild(String childPath) throws IOException, ValidationException {
        if (childPath == null) {
            throw new ValidationException("Child path of [" + getPath() + "] is null");
        }
        // The child is validated for characters when it is made, before the containment check
        // below. It inherits this file's options.
        SafeFile child = new SafeFile(this, childPath, _options);

        // Canonical paths resolve ".." before the comparison, so "a/../../x" is judged by where it
        // really leads.
        String parentCanonical = getCanonicalPath();
        String childCanonical = child.getCanonicalPath();
        // The separator is appended so that /data/app2 does not count as inside /data/app. A root
        // such as / already ends with one.
        String parentPrefix = parentCanonical.endsWith(File.separator) ? parentCanonical : parentCanonical + File.separator;
        // The child may equal the parent, for example for "." or "".
        if (!childCanonical.equals(parentCanonical) && !childCanonical.startsWith(parentPrefix)) {
            throw new ValidationException("Path [" + childPath + "] is outside of directory [" + getPath() + "]");
        }
        return child;
    }

    private boolean hasOption(ValidationOption option) {
        for (ValidationOption o : _options) {
            if (o == option) {
                return true;
            }
        }
        return false;
    }

    private void validate() throws ValidationException {
        String path = getPath();
        checkControlCharacters(path);
        Matcher dirMatcher = DIRECTORY_BLACKLIST.matcher(path);
        if (dirMatcher.find()) {
            throw new ValidationException("Path [" + path + "] contains illegal character [" + dirMatcher.group() + "]");
        }
        if (!hasOption(ValidationOption.BYPASS_FILE_BLACKLIST)) {
            // getName is the last path element only, so directory names are held only to the
            // whole-path checks.
            String name = getName();
            Matcher fileMatcher = FILE_BLACKLIST.matcher(name);
            if (fileMatcher.find()) {
                throw new ValidationException("File name [" + name + "] contains illegal character [" + fileMatcher.group() + "]");
            }
        }
    }

    private static void checkControlCharacters(String path) throws ValidationException {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            // Codes 0 to 31 and 127 are rejected. Characters above 127 are allowed.
            if (c < 32 || c == 127) {
                throw new ValidationException("Path contains unprintable character [" + (int) c + "]");
            }
        }
    }

    private static ValidationOption[] copyOptions(ValidationOption[] options) {
        // An explicit null array passed as the varargs becomes an empty option list.
        return options == null ? new ValidationOption[0] : Arrays.copyOf(options, options.length);
    }
}

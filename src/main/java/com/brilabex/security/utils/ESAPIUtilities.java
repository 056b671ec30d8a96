package com.brilabex.security.utils;

import com.brilabex.security.filter.ESAPICustomValidator;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationException;
import com.brilabex.system.BrilaBexBootstrapper;
import com.veracode.annotation.CRLFCleanser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;
import org.owasp.esapi.HTTPUtilities;
import org.owasp.esapi.SecurityConfiguration;

/**
 * Static holder for the shared ESAPI objects and request limits. Every field stays null until
 * initialize runs, so each getter returns null before then.
 */
public class ESAPIUtilities {

    private static final String ESAPI_PROPERTIES = "ESAPI.properties";
    private static final String VALIDATION_PROPERTIES = "validation.properties";
    private static final String RESOURCE_PATH = "/com/brilabex/system/initialization/resources/";
    public static final String HTTP_PARAMETER_VALUE_TYPE = "HTTPParameterValue";
    public static final String HTTP_HEADER_VALUE_TYPE = "HTTPHeaderValue";

    private static ESAPICustomValidator _validator;
    private static Encoder _encoder;
    private static HTTPUtilities _httpUtilities;
    private static SecurityConfiguration _securityConfiguration;
    private static Pattern _defaultHeaderValuePattern;
    private static Pattern _defaultParameterValuePattern;
    private static Integer _httpRequestParameterMaxLength;
    private static Integer _httpRequestHeaderMaxLength;

    /**
     * List of characters that must be encoded.
     */
    private static final char[] CSS_CHARS_TO_ENCODE = {
            // Less-than symbol either opens an HTML tag or is seen in potentially invalid input
            '<',
            // Greater-than symbol either closes an HTML tag or is seen in potentially invalid input
            '>',
            // Backslash is used to escape characters in CSS
            '\\'
    };

    /*
     * Initialize the ESAPI with the property files in the given resource directory.
     * ESAPI.properties is always copied out of the jar into the directory; validation.properties only if it is missing.
     *
     * @param esapiLocation Directory of the ESAPI resources
     * @throws IOException
     * @throws ValidationException
     */
    public static void initialize(String esapiLocation, int httpRequestParameterMaxLength, int httpRequestHeaderMaxLength) throws IOException, ValidationException {
        // These properties must be set before the first ESAPI.encoder() or securityConfiguration()
        // call below, because ESAPI reads its resource directory and configuration class on first
        // access.
        System.setProperty("org.owasp.esapi.resources", esapiLocation);
        System.setProperty("org.owasp.esapi.SecurityConfiguration", "org.owasp.esapi.reference.DefaultSecurityConfiguration");
        System.setProperty("org.owasp.esapi.logSpecial.discard", "true");

        // Write ESAPI.properties even when there is a copy present at the location we want
        try (InputStream inputStream = BrilaBexBootstrapper.class.getResourceAsStream(RESOURCE_PATH + ESAPI_PROPERTIES)) {
            Path target = new SafeFile(esapiLocation, ESAPI_PROPERTIES).toPath();
            java.nio.file.Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
        }
        // Write validation.properties only when no copy is present yet
        try (InputStream inputStream = BrilaBexBootstrapper.class.getResourceAsStream(RESOURCE_PATH + VALIDATION_PROPERTIES)) {
            Path target = new SafeFile(esapiLocation, VALIDATION_PROPERTIES).toPath();
            // An existing validation.properties is left alone, so edits made to it in
            // esapiLocation survive later calls.
            if(java.nio.file.Files.notExists(target))
            {
                java.nio.file.Files.copy(inputStream, target);
            }
        }

        // This comes after both files are written, so the configuration ESAPI loads from
        // esapiLocation includes them.
        _encoder = ESAPI.encoder();
        _httpUtilities = ESAPI.httpUtilities();
        // The validator keeps the encoder it was built with. A later setEncoder call does not
        // change it.
        _validator = new ESAPICustomValidator(_encoder);
        _securityConfiguration = ESAPI.securityConfiguration();
        _defaultHeaderValuePattern = _securityConfiguration.getValidationPattern(HTTP_HEADER_VALUE_TYPE);
        _defaultParameterValuePattern = _securityConfiguration.getValidationPattern(HTTP_PARAMETER_VALUE_TYPE);

        _httpRequestParameterMaxLength = httpRequestParameterMaxLength;
        _httpRequestHeaderMaxLength = httpRequestHeaderMaxLength;
    }

    /**
     * Get the ESAPI encoder
     *
     * @return The encoder
     */
    public static Encoder getEncoder() {
        return _encoder;
    }

    /**
     * Replaces only the encoder used by getEncoder and cleanLoggedString. _validator still holds
     * the encoder from initialize.
     */
    public static void setEncoder(Encoder encoder) {
        _encoder = encoder;
    }

    /**
     * Get the ESAPI validator
     *
     * @return The validator
     */
    public static ESAPICustomValidator getValidator() {
        return _validator;
    }

    /**
     * Get the ESAPI HTTP Utilities
     *
     * @return The HTTP utilities
     */
    public static HTTPUtilities getHttpUtilities() {
        return _httpUtilities;
    }

    /**
     * Get the ESAPI Security Configuration class
     *
     * @return The security configuration
     */
    public static SecurityConfiguration getSecurityConfiguration() {
        return _securityConfiguration;
    }

    /**
     * Get the default pattern for http header values
     *
     * @return The header value pattern
     */
    public static Pattern getDefaultHeaderValuePattern() {
        return _defaultHeaderValuePattern;
    }

    /**
     * Get the default pattern for http parameter values
     *
     * @return The parameter value pattern
     */
    public static Pattern getDefaultParameterValuePattern() {
        return _defaultParameterValuePattern;
    }

    /**
     * Get the max length of an HTTP parameter
     *
     * @return The max length
     */
    public static Integer getHttpRequestParameterMaxLength() {
        return _httpRequestParameterMaxLength;
    }

    /**
     * Get the max length of a HTTP Header
     *
     * @return The max length
     */
    public static Integer getHttpRequestHeaderMaxLength() {
        return _httpRequestHeaderMaxLength;
    }

    /**
     * Null input returns null. When log encoding is required, the input is HTML-encoded and "
     * (Encoded)" is appended only if encoding changed it, e.g. "a<b" becomes "a&lt;b (Encoded)".
     * Otherwise each CR or LF becomes '_', so "a\r\nb" becomes "a__b". The encoding branch uses
     * _encoder, so initialize must have run.
     */
    @CRLFCleanser
    public static String cleanLoggedString(String uncleanedString) {
        String cleanedString = null;
        if(uncleanedString != null) {
            // Reads the live ESAPI configuration rather than the cached _securityConfiguration
            // field.
            if(ESAPI.securityConfiguration().getLogEncodingRequired()) {
                cleanedString = _encoder.encodeForHTML(uncleanedString);
                if(!uncleanedString.equals(cleanedString)) {
                    cleanedString += " (Encoded)";
                }
            }
            else {
                //This replaceAll call strips the carriage return and line feed characters to prevent CRLF injections
                cleanedString = uncleanedString.replaceAll("[\n\r]","_");
            }
        }

        return cleanedString;
    }

    /**
     * This encoder is only to be used when the URL encoded value is going to be written into a CSS script definition
     * ie <link type="text/css" rel="stylesheet" href="...">Text</link>
     *
     * This method encodes only a limited set of required characters "<", ">", and "\" with the "\{hex-code} " format,
     * and then removes the words "javascript" and "expression" regardless of case.
     *
     * @param uncleanedCssString the text to be encoded in a css file.
     * @return the encoded string, or null for null or empty input.
     */
    public static String customEncodeForCSS(String uncleanedCssString) {
        StringBuilder sb = new StringBuilder();
        String cleanedCssString = null;

        // Null and "" both skip this block and return null, not an empty string.
        if(StringUtils.isNotEmpty(uncleanedCssString)) {
            for(char c : uncleanedCssString.toCharArray()) {
                if(containsCharacter(CSS_CHARS_TO_ENCODE, c)) {
                    // Integer.toHexString gives lowercase digits without padding, so '<' becomes
                    // "\3c " and '\\' becomes "\5c ". The trailing space ends the CSS hex escape,
                    // so a following hex-like character is not read as part of the code. For
                    // example, "a<b" becomes "a\3c b".
                    sb.append("\\").append(Integer.toHexString(c)).append(" ");
                }
                else {
                    sb.append(c);
                }
            }

            cleanedCssString = sb.toString();
            // This runs on the already-encoded text and is case-insensitive, so "JavaScript" is
            // removed as well.
            String previousCssString;
            do {
                previousCssString = cleanedCssString;
                cleanedCssString = cleanedCssString.replaceAll("(?i)(javascript|expression)", "");
            } while(!previousCssString.equals(cleanedCssString));
        }

        return cleanedCssString;
    }

    /*
     * Private method used to check is the input character is found in the array.
     *
     * @return returns true if the character is found in the array, otherwise false.
     */
    private static boolean containsCharacter(char[] characterArray, char c) {
        for(char ch : characterArray) {
            if(c == ch) {
                return true;
            }
        }

        return false;
    }
}

package com.brilabex.communications.server.endpoints;

/**
 * Validator of claims in authentication message
 */
public class ClaimsValidator {
    /**
     * All flags start false, so a new validator supports no claim until a marker method is called.
     * No method here sets a flag back to false.
     */
    private boolean passwordSupported;
    private boolean appKeySupported;
    private boolean nonceKeySupported;
    /**
     * In the shown uses, a validator is fully configured in a static field initializer before any
     * connection reads it.
     */
    private boolean securityClaimsSupported;

    /**
     * Sets as include password-claim to list of supported claims.
     *
     * @return ClaimsValidator
     */
    public ClaimsValidator passwordSupported() {
        // Each marker returns this for chaining, e.g. new
        // ClaimsValidator().passwordSupported().appKeySupported().
        this.passwordSupported = true;
        return this;
    }

    /**
     * Sets as supported application key claim to list of supported claims.
     *
     * @return ClaimsValidator
     */
    public ClaimsValidator appKeySupported() {
        this.appKeySupported = true;
        return this;
    }

    /**
     * Sets as supported nonce-key claim to list of supported claims
     *
     * @return ClaimsValidator
     */
    public ClaimsValidator nonceKeySupported() {
        this.nonceKeySupported = true;
        return this;
    }

    /**
     * Sets as supported security-claims list of supported claims
     *
     * @return ClaimsValidator
     */
    public ClaimsValidator securityClaimsSupported() {
        this.securityClaimsSupported = true;
        return this;
    }

    /**
     * Marks all claims as supported
     *
     * @return ClaimsValidator
     */
    public ClaimsValidator allSupported() {
        // Same result as calling the four markers in any order. Calling it again, or after
        // individual markers, changes nothing.
        this.passwordSupported();
        this.appKeySupported();
        this.nonceKeySupported();
        this.securityClaimsSupported();
        return this;
    }

    /**
     * Returns argument that indicates if password-claim is supported by validator.
     *
     * @return boolean True if supported, otherwise false
     */
    public boolean isPasswordSupported() {
        return passwordSupported;
    }

    /**
     * Returns argument that indicates if application key claim is supported by validator.
     *
     * @return boolean True if supported, otherwise false
     */
    public boolean isAppKeySupported() {
        return appKeySupported;
    }

    /**
     * Returns argument that indicates if nonce-key claim is supported by validator.
     *
     * @return boolean True if supported, otherwise false
     */
    public boolean isNonceKeySupported() {
        return nonceKeySupported;
    }

    /**
     * Returns argument that indicates if security-claims are supported by validator.
     *
     * @return boolean True if supported, otherwise false
     */
    public boolean isSecurityClaimsSupported() {
        return securityClaimsSupported;
    }
}

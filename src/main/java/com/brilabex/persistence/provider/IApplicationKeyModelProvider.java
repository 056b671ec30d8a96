package com.brilabex.persistence.provider;

import com.brilabex.security.applicationkeys.ApplicationKey;

import org.joda.time.DateTime;

/**
 * Adds single-field updates on stored application keys, each addressed by the key id.
 */
public interface IApplicationKeyModelProvider extends IRootEntityModelProvider<ApplicationKey> {
    /**
     * Sets the ClientName field of an existing ApplicationKey in the database
     */
    void setClientName(String keyId, String newName) throws Exception;

    /**
     * Sets the userNameReference field of an existing ApplicationKey in the database
     */
    void setUserNameReference(String keyId, String userNameReference) throws Exception;

    /**
     * Sets the IPWhitelist field of an existing ApplicationKey in the database
     */
    void setIPWhitelist(String keyId, String IPWhitelist) throws Exception;

    /**
     * Sets the expirationDate field of an existing ApplicationKey in the database
     */
    void setExpirationDate(String keyId, DateTime expirationDate) throws Exception;

    /**
     * Sets the keyId field of an existing ApplicationKey in the database
     */
    void setKeyId(String oldKeyId, String newKeyId) throws Exception;
}

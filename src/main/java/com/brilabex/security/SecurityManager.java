package com.brilabex.security;

import com.brilabex.platform.security.keystore.BrilabexKeyStore;
import com.brilabex.security.encryption.SecureData;
import com.brilabex.security.encryption.SecureInternal;
import com.brilabex.security.encryption.SecurityKeys;

import java.io.File;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Keeps the platform's secrets (license id, installation date, keys for encryption, metrics and
 * Flow keys...) in the BrilabexKeyStore, and encodes values with the platform's key (e.g. the key
 * ids of application keys and encrypted property values).
 */
public class SecurityManager {

    /**
     * 32 bytes = 256 bits. Base64 turns this into a 44-character string ending in one '=' pad.
     */
    private static final int GENERATED_KEY_SIZE_IN_BYTES = 32;

    private final SecretProvider _secretProvider;

    SecurityManager(SecretProvider secretProvider) {
        _secretProvider = secretProvider;
    }

    public SecretProvider getSecretProvider() {
        return _secretProvider;
    }

    /**
     * @return the secret, or null if there is none under this name
     */
    public String getSecret(String name) throws Exception {
        return _secretProvider.getSecret(name);
    }

    /**
     * Stores the secret under this name; a null or empty value removes it.
     */
    public void setSecret(String name, String value) throws Exception {
        _secretProvider.setSecret(name, value);
    }

    /**
     * Encrypts the value with the platform's key in the form a password value takes (SecureData,
     * see SecurityKeys). The text is taken as UTF-8, the charset its callers give.
     */
    public String encode(String value, Charset charset) throws Exception {
        return SecureData.encryptBase64Internal(value);
    }

    /**
     * Reverses {@link #encode(String, Charset)}.
     *
     * @throws java.security.GeneralSecurityException if the value was not encoded with the platform's key
     */
    public String decode(String value, Charset charset) throws Exception {
        return SecureInternal.decrypt(value);
    }

    /**
     * The keystore the secrets are kept in.
     */
    public static final class SecretProvider {

        /**
         * Only these names get a random key from initialize. Any other secret exists only once
         * setSecret stores it.
         */
        private static final String[] GENERATED_KEY_NAMES = { SecurityKeys.SHARED_KEY_NAME };

        private final BrilabexKeyStore _keyStore;
        /**
         * nextBytes is only called inside the synchronized initialize, so this generator is not
         * used concurrently from here.
         */
        private final SecureRandom _random = new SecureRandom();

        SecretProvider(BrilabexKeyStore keyStore) {
            _keyStore = keyStore;
        }

        /**
         * Creates what is missing: the keystore password file and the keys the platform generates
         * for itself (random, 256 bits, kept Base64 encoded). Existing ones are kept.
         */
        public synchronized void initialize() throws Exception {
            // The mkdirs results are ignored, so folders that already exist are not an error.
            new File(_keyStore.getBrilabexPlatformRoot()).mkdirs();
            new File(_keyStore.getBrilabexStorageRoot()).mkdirs();
            _keyStore.createKeyStorePasswordFile();
            for (String name : GENERATED_KEY_NAMES) {
                String existing = _keyStore.getEntry(name);
                // An empty entry counts as missing and gets a new key, in line with setSecret,
                // which never stores an empty value.
                if (existing == null || existing.isEmpty()) {
                    byte[] key = new byte[GENERATED_KEY_SIZE_IN_BYTES];
                    _random.nextBytes(key);
                    _keyStore.addEntry(name, Base64.getEncoder().encodeToString(key));
                }
            }
        }

        /**
         * Package-private, so code outside this package reaches secrets through SecurityManager.
         */
        String getSecret(String name) throws Exception {
            return _keyStore.getEntry(name);
        }

        void setSecret(String name, String value) throws Exception {
            if (value == null || value.isEmpty()) {
                _keyStore.removeEntry(name);
            } else {
                _keyStore.addEntry(name, value);
            }
        }
    }
}

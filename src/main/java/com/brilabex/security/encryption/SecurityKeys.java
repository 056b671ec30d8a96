package com.brilabex.security.encryption;

import com.brilabex.security.SecurityManagerBootstrapper;

import java.security.GeneralSecurityException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names of the keys the encryption classes use. The platform generates its own key and keeps it
 * in its keystore (SecurityManager.SecretProvider.initialize); SecureInternal, SecurityManager.encode
 * (EncryptionServices Encrypt and EncryptPropertyValue) and the shared form use it, so what these
 * give is a value a password field takes.
 * <p>
 * The encryption key name selects the key for the shared form (SecureData.encryptBase64Shared and
 * decryptBase64Shared, which password values use): blank means the platform's own key,
 * any other name a key an administrator put into the keystore under that name, so that values
 * can move between platforms that hold the same key. The name is one setting for the whole
 * platform; callers that change it for one serialization put the old name back afterwards.
 * <p>
 * A key is read from the keystore once and then kept in memory, so a key that is replaced in the
 * keystore takes effect at the next start.
 */
public final class SecurityKeys {

    /** Keystore name of the platform's own key. */
    public static final String SHARED_KEY_NAME = "SharedEncryptionKey";

    /**
     * Volatile so that a name set on one thread is seen by the next key lookup on any other
     * thread. A blank name selects SHARED_KEY_NAME.
     */
    private static volatile String _encryptionKeyName = "";
    /**
     * Keys are cached by keystore name and entries are never removed. A key replaced in the
     * keystore is therefore seen only after a restart.
     */
    private static final ConcurrentHashMap<String, String> _keys = new ConcurrentHashMap<>();

    private SecurityKeys() {
    }

    public static String getEncryptionKeyName() {
        return _encryptionKeyName;
    }

    /**
     * Null is kept as blank.
     */
    public static void setEncryptionKeyName(String encryptionKeyName) {
        _encryptionKeyName = (encryptionKeyName == null) ? "" : encryptionKeyName;
    }

    static String getInternalKey() throws Exception {
        return getKey(SHARED_KEY_NAME);
    }

    static String getSharedKey() throws Exception {
        // The field is read once, so the blank check and the lookup use the same name even if
        // another thread changes it between them.
        String name = _encryptionKeyName;
        return getKey(name.trim().isEmpty() ? SHARED_KEY_NAME : name);
    }

    private static String getKey(String name) throws Exception {
        // Two threads that miss the cache at the same time may both read the keystore. The later
        // put then overwrites the earlier one with the key it read.
        String key = _keys.get(name);
        if (key == null) {
            key = SecurityManagerBootstrapper.getInstance().getSecret(name);
            // A missing or empty secret is never cached, so the next call asks the keystore again.
            if (key == null || key.isEmpty()) {
                throw new GeneralSecurityException("Encryption key [" + name + "] is not in the keystore");
            }
            _keys.put(name, key);
        }
        return key;
    }
}

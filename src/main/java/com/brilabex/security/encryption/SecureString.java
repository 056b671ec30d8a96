package com.brilabex.security.encryption;

/**
 * Encryption of strings with a key the caller holds (e.g. the 56 hex character keys of the
 * EncryptWithKey services, or a data table's key). The same key and text always give the same
 * value, so encrypted values can be looked up; see SecureData for the form.
 */
public final class SecureString {

    private SecureString() {
    }

    public static String encrypt(String key, String data) throws Exception {
        // The key string is passed through as given. Decrypting needs the very same key string,
        // because a different key makes decrypt throw.
        return SecureData.encryptBase64(key, data);
    }

    /**
     * @throws java.security.GeneralSecurityException if the value was not made with this key
     */
    public static String decrypt(String key, String data) throws Exception {
        return SecureData.decryptBase64(key, data);
    }
}

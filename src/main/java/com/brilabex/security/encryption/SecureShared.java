package com.brilabex.security.encryption;

/**
 * Decryption with the shared key (see {@link SecurityKeys#getEncryptionKeyName()}); the values are
 * those SecureData.encryptBase64Shared makes.
 */
public final class SecureShared {

    private SecureShared() {
    }

    public static String decrypt(String data) throws Exception {
        // Which key is used is decided inside SecureData. This class adds no checks of its own.
        return SecureData.decryptBase64Shared(data);
    }
}

package com.brilabex.security.encryption;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Encryption with the platform's internal key, which the platform generates and keeps in its
 * keystore. Values are in the form SecureData describes.
 */
public final class SecureInternal {

    private SecureInternal() {
    }

    public static String encrypt(String data) throws Exception {
        // The key is looked up on every call. SecurityKeys keeps it in memory after the first
        // keystore read, so later calls do not go back to the keystore.
        return SecureData.encryptBase64(SecurityKeys.getInternalKey(), data);
    }

    /**
     * @throws java.security.GeneralSecurityException if the value was not made with the internal key
     */
    public static String decrypt(String data) throws Exception {
        return SecureData.decryptBase64(SecurityKeys.getInternalKey(), data);
    }

    /**
     * Reads a file written with the UTF-8 bytes of {@link #encrypt(String)} and decrypts it.
     */
    public static String decryptFile(String path) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        // Surrounding whitespace, such as a trailing newline left in the file, is trimmed off
        // before decryption. Without the trim, the value would not decode.
        return decrypt(data.trim());
    }
}

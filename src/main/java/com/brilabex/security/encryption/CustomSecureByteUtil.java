package com.brilabex.security.encryption;

import com.brilabex.security.SecurityManagerBootstrapper;

import java.security.GeneralSecurityException;
import java.util.Base64;

/**
 * Decrypts data that BrilaBex Flow sends encrypted (e.g. connector credentials). Flow and the
 * platform share the Flow encryption key: an administrator imports it into the platform's
 * keystore under FLOW_ENCRYPTION_KEY_NAME, as the Base64 form of an AES key of 128, 192 or 256
 * bits. The data is Base64 of the SecureBytes form (IV, cipher text and tag of AES-GCM).
 */
public final class CustomSecureByteUtil {

    private static final String FLOW_ENCRYPTION_KEY_NAME = "flow_encryption_key";

    private CustomSecureByteUtil() {
    }

    public static byte[] decrypt(String data) throws Exception {
        String key = SecurityManagerBootstrapper.getInstance().getSecret(FLOW_ENCRYPTION_KEY_NAME);
        // A blank key is reported as missing rather than handed to the cipher.
        if (key == null || key.trim().isEmpty()) {
            throw new GeneralSecurityException("Flow encryption key [" + FLOW_ENCRYPTION_KEY_NAME + "] is not in the keystore");
        }
        try {
            // Both key and data are trimmed before Base64 decoding, and null data throws
            // NullPointerException. Failures from SecureBytes, such as a wrong key or altered
            // data, pass through unwrapped.
            return SecureBytes.decrypt(Base64.getDecoder().decode(key.trim()), Base64.getDecoder().decode(data.trim()));
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Flow encryption key or data is not Base64", e);
        }
    }
}

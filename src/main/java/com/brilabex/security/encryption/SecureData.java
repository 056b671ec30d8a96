package com.brilabex.security.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of strings with a key given as a string, with JDK cryptography only.
 * <p>
 * The scheme is deterministic and authenticated (in the manner of AES-SIV): the key string is
 * hashed with SHA-256, and two keys are derived from that with HMAC-SHA256, one for a MAC and one
 * for AES. The synthetic IV is the first 16 bytes of the HMAC of the plain text; the plain text is
 * encrypted with AES/CTR under that IV, and the result is Base64 of IV followed by cipher text.
 * The same key and text always give the same result (data tables look up encrypted keys), and a
 * value that was not made with the same key fails to decrypt with a GeneralSecurityException.
 * <p>
 * The internal and shared forms use keys the platform generates and keeps in its keystore (see
 * {@link SecurityKeys}).
 */
public final class SecureData {

    /**
     * This is the AES block size, so the IV serves as the full CTR counter block.
     */
    private static final int IV_SIZE = 16;
    private static final byte[] MAC_KEY_LABEL = "mac".getBytes(StandardCharsets.UTF_8);
    private static final byte[] ENCRYPTION_KEY_LABEL = "enc".getBytes(StandardCharsets.UTF_8);

    private SecureData() {
    }

    /**
     * Encrypts data with the given key. Null data gives null.
     */
    public static String encryptBase64(String key, String data) throws GeneralSecurityException {
        // An empty string still encrypts, to a 16 byte IV alone, which is 24 Base64 characters.
        if (data == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(encrypt(key, data.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Decrypts a value made by {@link #encryptBase64(String, String)} with the same key. Null data
     * gives null.
     *
     * @throws GeneralSecurityException if the value was not made with this key
     */
    public static String decryptBase64(String key, String data) throws GeneralSecurityException {
        if (data == null) {
            return null;
        }
        byte[] bytes;
        try {
            // Surrounding whitespace is removed before decoding.
            bytes = Base64.getDecoder().decode(data.trim());
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Encrypted value is not Base64", e);
        }
        return new String(decrypt(key, bytes), StandardCharsets.UTF_8);
    }

    /**
     * Encrypts data with the platform's internal key (the same form as SecureInternal.encrypt).
     */
    public static String encryptBase64Internal(String data) throws Exception {
        return encryptBase64(SecurityKeys.getInternalKey(), data);
    }

    /**
     * Encrypts data with the shared key (see SecurityKeys.getEncryptionKeyName), e.g. password
     * values when entities are serialized.
     */
    public static String encryptBase64Shared(String data) throws Exception {
        return encryptBase64(SecurityKeys.getSharedKey(), data);
    }

    /**
     * Decrypts a value made by {@link #encryptBase64Shared(String)} with the same shared key.
     */
    public static String decryptBase64Shared(String data) throws Exception {
        return decryptBase64(SecurityKeys.getSharedKey(), data);
    }

    private static byte[] encrypt(String key, byte[] plainText) throws GeneralSecurityException {
        byte[][] keys = deriveKeys(key);
        // The IV depends only on the MAC key and the text, which is what makes equal inputs give
        // equal outputs.
        byte[] iv = syntheticIV(keys[0], plainText);
        byte[] cipherText = ctr(Cipher.ENCRYPT_MODE, keys[1], iv, plainText);
        // For example, "abc" gives 16 + 3 = 19 bytes, which is 28 Base64 characters.
        byte[] result = new byte[IV_SIZE + cipherText.length];
        System.arraycopy(iv, 0, result, 0, IV_SIZE);
        System.arraycopy(cipherText, 0, result, IV_SIZE, cipherText.length);
        return result;
    }

    private static byte[] decrypt(String key, byte[] data) throws GeneralSecurityException {
        // Anything shorter than the IV cannot have been produced by encrypt.
        if (data.length < IV_SIZE) {
            throw new GeneralSecurityException("Encrypted value is too short");
        }
        byte[][] keys = deriveKeys(key);
        byte[] iv = Arrays.copyOfRange(data, 0, IV_SIZE);
        // The text must be decrypted first, because the check is a MAC over the plain text.
        byte[] plainText = ctr(Cipher.DECRYPT_MODE, keys[1], iv, Arrays.copyOfRange(data, IV_SIZE, data.length));
        // The constant time comparison avoids revealing how many leading bytes matched.
        if (!MessageDigest.isEqual(iv, syntheticIV(keys[0], plainText))) {
            throw new GeneralSecurityException("Encrypted value does not match the key");
        }
        return plainText;
    }

    // [0] the MAC key, [1] the AES key
    private static byte[][] deriveKeys(String key) throws GeneralSecurityException {
        // A null or empty key is rejected here, so no value is ever derived from an empty key.
        if (key == null || key.isEmpty()) {
            throw new GeneralSecurityException("No encryption key");
        }
        // SHA-256 gives 32 bytes for any key length. Each HMAC-SHA256 output is also 32 bytes, so
        // AES runs with a 256 bit key.
        byte[] master = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // The distinct labels make the MAC key and the AES key differ.
        return new byte[][] { hmac(master, MAC_KEY_LABEL), hmac(master, ENCRYPTION_KEY_LABEL) };
    }

    private static byte[] syntheticIV(byte[] macKey, byte[] plainText) throws GeneralSecurityException {
        // The 32 byte HMAC is truncated to the 16 byte IV.
        return Arrays.copyOf(hmac(macKey, plainText), IV_SIZE);
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] ctr(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}

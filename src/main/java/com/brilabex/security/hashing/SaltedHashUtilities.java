package com.brilabex.security.hashing;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Salted password hashes made with a PBKDF2 algorithm of the JDK (e.g. PBKDF2WithHmacSHA512).
 * A hash is stored as "iterations:salt:hash", salt and hash in hex.
 */
public final class SaltedHashUtilities {

    /**
     * The whole string must match: digits, a colon, hex, a colon, hex. For example
     * "1000:0a1b:ff00" passes and "1000:xyz:ff" does not.
     */
    private static final String HASH_PATTERN = "^\\d+:[0-9a-fA-F]+:[0-9a-fA-F]+$";
    private static final SecureRandom RANDOM = new SecureRandom();

    private SaltedHashUtilities() {
    }

    /**
     * Hashes data with a new random salt.
     *
     * @return "iterations:salt:hash" with salt and hash in hex
     */
    public static String createHash(char[] data, String algorithm, int saltSizeInBytes, int hashSizeInBytes,
            int iterationCount) throws Exception {
        byte[] salt = new byte[saltSizeInBytes];
        RANDOM.nextBytes(salt);
        byte[] hash = pbkdf2(data, salt, algorithm, iterationCount, hashSizeInBytes);
        return iterationCount + ":" + Hex.encodeHexString(salt) + ":" + Hex.encodeHexString(hash);
    }

    /**
     * True when data hashes to the stored hash with the stored salt and iteration count. A stored
     * hash that is not of the form "iterations:salt:hash" never matches.
     */
    public static boolean validateData(char[] data, String algorithm, String storedHash) throws Exception {
        if (!matchesHashPattern(storedHash)) {
            return false;
        }
        String[] parts = storedHash.split(":");
        int iterationCount;
        byte[] salt;
        byte[] expected;
        try {
            // Some values pass the pattern but fail here: an iteration count too large for an int,
            // or hex of odd length such as "abc". Both give false instead of throwing.
            iterationCount = Integer.parseInt(parts[0]);
            salt = Hex.decodeHex(parts[1].toCharArray());
            expected = Hex.decodeHex(parts[2].toCharArray());
        } catch (NumberFormatException | DecoderException e) {
            return false;
        }
        // The stored hash length sets the derived length, so hashes of any size validate. A
        // 64-byte stored hash asks for 512 bits.
        byte[] actual = pbkdf2(data, salt, algorithm, iterationCount, expected.length);
        // MessageDigest.isEqual compares the whole arrays instead of stopping at the first
        // differing byte.
        return MessageDigest.isEqual(expected, actual);
    }

    /**
     * True when value has the form "iterations:salt:hash" with salt and hash in hex.
     */
    public static boolean matchesHashPattern(String value) {
        return value != null && value.matches(HASH_PATTERN);
    }

    private static byte[] pbkdf2(char[] data, byte[] salt, String algorithm, int iterationCount, int sizeInBytes)
            throws Exception {
        // PBEKeySpec takes the key length in bits, so 32 bytes becomes 256. An iteration count of
        // 0 passes the hash pattern but makes PBEKeySpec throw IllegalArgumentException.
        PBEKeySpec spec = new PBEKeySpec(data, salt, iterationCount, sizeInBytes * 8);
        try {
            return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
        } finally {
            // Clears the spec's own copy of the characters even when hashing fails. The caller's
            // array is not touched.
            spec.clearPassword();
        }
    }
}

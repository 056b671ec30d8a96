package com.brilabex.security.encryption;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of bytes with a raw AES key of 128, 192 or 256 bits. The result is a random
 * 12 byte IV followed by the cipher text and its 16 byte tag.
 */
public final class SecureBytes {

    private static final int IV_SIZE = 12;
    private static final int TAG_SIZE_IN_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecureBytes() {
    }

    /**
     * @param size key size in bits: 128, 192 or 256
     */
    public static byte[] generateKey(int size) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // A size other than 128, 192 or 256 is rejected by the generator.
        generator.init(size, RANDOM);
        return generator.generateKey().getEncoded();
    }

    public static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_SIZE];
        // A fresh random IV is drawn on each call, because reusing an IV with the same GCM key
        // breaks both secrecy and the tag.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_SIZE_IN_BITS, iv));
        byte[] cipherText = cipher.doFinal(data);
        // The output holds the IV, the cipher text and the tag. For example, 5 bytes of data give
        // 5 + 16 = 21 bytes of cipher text, so 33 bytes in all.
        byte[] result = new byte[IV_SIZE + cipherText.length];
        System.arraycopy(iv, 0, result, 0, IV_SIZE);
        System.arraycopy(cipherText, 0, result, IV_SIZE, cipherText.length);
        return result;
    }

    /**
     * @throws GeneralSecurityException if the data was not made by {@link #encrypt(byte[], byte[])}
     *             with this key
     */
    public static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        // The first 12 bytes are the IV. Data that is too short to also hold the 16 byte tag fails
        // later in doFinal.
        if (data.length < IV_SIZE) {
            throw new GeneralSecurityException("Encrypted data is too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_SIZE_IN_BITS, data, 0, IV_SIZE));
        // doFinal checks the tag before returning anything. A wrong key or altered data throws
        // AEADBadTagException, which is a GeneralSecurityException.
        return cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
    }
}

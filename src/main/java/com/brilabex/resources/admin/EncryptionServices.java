/*
 * Exposes encryption operations as services on a Resource. It offers single-argument encryption
 * through an internal encryptor and through the security manager, plus two deprecated services
 * that take a key of 56 hex characters. The custom-key services work with Base64 keys of 128, 192
 * or 256 bits, which GenerateKey produces. On that path the inputs are checked for emptiness, the
 * key is decoded and its bit length checked, and the ciphertext leaves as Base64. Decryption
 * decodes the Base64 data and reads the result as UTF-8 text.
 */
package com.brilabex.resources.admin;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.Base64Decoder;
import com.brilabex.common.utils.Base64Encoder;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.resources.Resource;
import com.brilabex.security.SecurityManagerBootstrapper;
import com.brilabex.security.encryption.SecureBytes;
import com.brilabex.security.encryption.SecureInternal;
import com.brilabex.security.encryption.SecureString;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.slf4j.Logger;

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class EncryptionServices extends Resource {

    // Per-instance logger, used only for the warnings that the deprecated services log.
    private Logger _logger = LogUtilities.getInstance().getApplicationLogger(EncryptionServices.class);

    // Allowed key lengths in bits. They are boxed Integers so that Arrays.asList gives a
    // List<Integer> whose contains works against the autoboxed int in getKeyBytes; an int[] would
    // become a one-element list.
    private static final Integer[] SUPPORTED_KEY_SIZE = { 128, 192, 256 };

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(
            name = "Encrypt",
            description = "Returns an encrypted password",
            category = "Encryption")
    @BrilabexServiceResult(
            name = "result",
            description = "Encrypted data",
            baseType = "STRING")
    public String Encrypt(
            @BrilabexServiceParameter(
                    name = "data",
                    description = "Data to encrypt",
                    baseType = "STRING") String data) throws Exception {
        // The result comes straight from SecureInternal; this method checks nothing about the
        // input.
        return SecureInternal.encrypt(data);
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(
            name = "EncryptPropertyValue",
            description = "Returns an encrypted property value",
            category = "Encryption")
    @BrilabexServiceResult(
            name = "result",
            description = "Encrypted data",
            baseType = "STRING")

    public String EncryptPropertyValue(
            @BrilabexServiceParameter(
                    name = "data",
                    description = "Data to encrypt",
                    baseType = "STRING") String data) throws Exception {
        // Encoding goes through the security manager singleton, with UTF-8 passed as the charset
        // for the text.
        return SecurityManagerBootstrapper.getInstance().encode(data, StandardCharsets.UTF_8);
    }

    @Deprecated
    @BrilabexExtensionApiMethod(since = { 6, 6 }, deprecatedSince = { 8, 3 })
    @BrilabexServiceDefinition(
            name = "EncryptWithKey",
            description = "Returns an encrypted string using a specified key. This service is deprecated since release 8.3. Please use EncryptWithCustomKey service instead.",
            category = "Encryption")
    @BrilabexServiceResult(
            name = "result",
            description = "Encrypted data",
            baseType = "STRING")
    public String EncryptWithKey(
            @BrilabexServiceParameter(
                    name = "key",
                    description = "Encryption key to use (56 hex characters)",
                    baseType = "STRING") String key,
            @BrilabexServiceParameter(
                    name = "data",
                    description = "Data to encrypt",
                    baseType = "STRING") String data) throws Exception {
        // A warning is logged on every call. The key must then pass the 56-character hex check
        // before SecureString uses it.
        _logger.warn("Deprecated service EncryptWithKey has been called. Suggest to use EncryptWithCustomKey service.");
        StringUtilities.validateHexString(key, 56);
        return SecureString.encrypt(key, data);
    }

    @Deprecated
    @BrilabexExtensionApiMethod(since = { 6, 6 }, deprecatedSince = { 8, 3 })
    @BrilabexServiceDefinition(name = "DecryptWithKey",
            description = "Returns an decrypted string using a specified key. This service is deprecated since release 8.3. Please use DecryptWithCustomKey service instead.",
            category = "Encryption")
    @BrilabexServiceResult(name = "result", description = "Decrypted data", baseType = "STRING")
    public String DecryptWithKey(
            @BrilabexServiceParameter(name = "key", description = "Encryption key to use (56 hex characters)", baseType = "STRING") String key,
            @BrilabexServiceParameter(name = "data", description = "Data to decrypt", baseType = "STRING") String data)
            throws Exception {
        _logger.warn("Deprecated service DecryptWithKey has been called. Suggest to use DecryptWithCustomKey service.");
        // Uses the same warning and the same 56-character hex key check as EncryptWithKey before
        // SecureString decrypts.
        StringUtilities.validateHexString(key, 56);
        return SecureString.decrypt(key, data);
    }

    @BrilabexExtensionApiMethod(since = { 8, 3 })
    @BrilabexServiceDefinition(name = "GenerateKey",
            description = "Returns a Base64 encoded AES encryption key. Supports AES key sizes, i.e. 128, 192 or 256 bits",
            category = "Encryption")
    @BrilabexServiceResult(name = "key", description = "Base64 encoded key", baseType = "STRING")
    public String GenerateKey(
            @BrilabexServiceParameter(name = "size",
                    description = "Size of the key to be generated in bits. Supported key sizes are 128, 192 and 256 bits",
                    baseType = "INTEGER") Integer size)
            throws Exception {
        // The size goes to SecureBytes unchecked here. The raw key bytes are Base64-encoded so the
        // result can be passed back as the key of the custom-key services. Example: 256 gives 32
        // bytes, which getKeyBytes accepts because 8 × 32 = 256.
        byte[] kb = SecureBytes.generateKey(size);
        Base64Encoder encoder = new Base64Encoder(kb);
        return encoder.processString();
    }

    @BrilabexExtensionApiMethod(since = { 8, 3 })
    @BrilabexServiceDefinition(name = "EncryptWithCustomKey",
            description = "Returns an encrypted string using a Base64 encoded key with AES 128 supported key lengths; 128, 192 or 256 bits",
            category = "Encryption")
    @BrilabexServiceResult(name = "result", description = "Encrypted data", baseType = "STRING")
    public String EncryptWithCustomKey(
            @BrilabexServiceParameter(name = "key", description = "Based64 encoded key with key size of 128, 192 or 256 bits",
                    baseType = "STRING") String key,
            @BrilabexServiceParameter(name = "data", description = "Plain text data to encrypt", baseType = "STRING") String data)
            throws Exception {

        // Validation comes first, so an empty key or empty data is rejected with NOT_ACCEPTABLE
        // before any decoding.
        validateKeyAndData(key, data);

        byte[] keyBytes = getKeyBytes(key);
        // Plain text is taken as UTF-8 bytes and the ciphertext is returned as Base64, which is
        // the form DecryptWithCustomKey expects.
        byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
        byte[] encryptedData = SecureBytes.encrypt(keyBytes, dataBytes);
        Base64Encoder encoder = new Base64Encoder(encryptedData);
        return encoder.processString();
    }

    @BrilabexExtensionApiMethod(since = { 8, 3 })
    @BrilabexServiceDefinition(name = "DecryptWithCustomKey",
            description = "Returns decrypted data using the Base64 encoded key with valid sizes; 128, 192 or 256 bits",
            category = "Encryption")
    @BrilabexServiceResult(name = "result", description = "Decrypted data", baseType = "STRING")
    public String DecryptWithCustomKey(
            @BrilabexServiceParameter(name = "key", description = "Based64 encoded key with sizes of 128, 192 or 256 bits",
                    baseType = "STRING") String key,
            @BrilabexServiceParameter(name = "encryptedData", description = "Data encrypted using Brilabex EncryptWithCustomKey service", baseType = "STRING") String encryptedData)
            throws Exception {
        // encryptedData must be the Base64 text produced by EncryptWithCustomKey with the same
        // key; the decrypted bytes are read as UTF-8 to reverse the encryption step.
        validateKeyAndData(key, encryptedData);

        byte[] keyBytes = getKeyBytes(key);
        byte[] dataBytes = getDataBytes(encryptedData);
        byte[] decryptedBytes = SecureBytes.decrypt(keyBytes, dataBytes);
        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }

    // Both failures raise InvalidRequestException with status NOT_ACCEPTABLE; the key is checked
    // first, so when both are empty the message is about the key.
    private void validateKeyAndData(String key, String data) throws InvalidRequestException {
        if (StringUtilities.isNullOrEmpty(key)) {
            throw new InvalidRequestException(
                    "Encryption key cannot be empty or null",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        if (StringUtilities.isNullOrEmpty(data)) {
            throw new InvalidRequestException(
                    "Data to encrypt/decrypt cannot be empty or null",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
    }

    private byte[] getKeyBytes(String key) throws Exception {
        if (StringUtilities.isNullOrEmpty(key)) {
            throw new InvalidRequestException(
                    "Encryption key cannot be empty or null",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // The bit length is 8 times the decoded byte count. Example: 24 bytes give 192 bits and
        // pass, while 20 bytes give 160 bits and are rejected.
        Base64Decoder keyDecoder = new Base64Decoder(key);
        byte[] kb = keyDecoder.processBytes();
        if (!Arrays.asList(SUPPORTED_KEY_SIZE).contains(8 * kb.length)) {
            throw new InvalidRequestException(
                    "Invalid key size; it shall be 128, 192 or 256 bits",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        return kb;
    }

    private byte[] getDataBytes(String data) throws Exception {
        if (StringUtilities.isNullOrEmpty(data)) {
            throw new InvalidRequestException(
                    "Data cannot be empty or null",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Turns Base64 ciphertext back into the raw bytes that SecureBytes.decrypt takes.
        Base64Decoder decoder = new Base64Decoder(data);
        return decoder.processBytes();
    }
}

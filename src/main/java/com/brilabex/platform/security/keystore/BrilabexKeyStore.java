/*
 * Stores string values as secret-key entries in a password-protected JCEKS keystore file under the
 * storage root, with the keystore password kept encrypted in a file under the platform root. The
 * command-line entry point sets both roots, ensures the password file exists, then adds one entry.
 * Each add, read or remove loads the whole keystore from disk (or starts an empty one), works on
 * it in memory and, for changes, writes it all back, holding this instance's lock.
 */
package com.brilabex.platform.security.keystore;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.encryption.SecureData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

public class BrilabexKeyStore {
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BrilabexKeyStore.class);

	private static final String KEYSTORE_TYPE = "JCEKS";
	private static final String KEYSTORE_ALGORITHM = "DESede";
	/**
	 * This is a bit count for BigInteger, not a character count: 64 random bits give a decimal
	 * string from 0 up to 18446744073709551615, so at most 20 characters.
	 */
	private static final int KEYSTORE_PASSWORD_LENGTH = 64;
	private static final String KEYSTORE_PASSWORD_FILE_NAME = "keystore-password";
	private static final String KEYSTORE_FILE_NAME = "keystore.jks";

	private String brilabexPlatformRoot;
	private String brilabexStorageRoot;
	/**
	 * Filled only when createKeyStorePasswordFile writes a new password file; otherwise
	 * getKeystorePassword reads the file on every call.
	 */
	private char[] keyStorePassword;

	/**
	 * Expects key and value, then optional platform and storage roots; a missing root falls back
	 * to its default, so "k v /opt/p" uses /BrilabexStorage for storage.
	 */
	public static void main(String[] args) throws Exception {
		if (args == null || args.length < 2) {
			throw new IllegalArgumentException(usage());
		}

		String keystoreKey = args[0];
		String keystoreValue = args[1];

		if (keystoreKey == null || keystoreValue == null) {
			throw new IllegalArgumentException(usage());
		}

		String brilabexPlatformRoot = "/BrilabexPlatform";
		String brilabexStorageRoot = "/BrilabexStorage";

		if (args.length >= 3) {
			brilabexPlatformRoot = args[2];
		}
		if (args.length >= 4) {
			brilabexStorageRoot = args[3];
		}

		BrilabexKeyStore brilabexKeyStore = new BrilabexKeyStore();
		brilabexKeyStore.setBrilabexPlatformRoot(brilabexPlatformRoot);
		brilabexKeyStore.setBrilabexStorageRoot(brilabexStorageRoot);

		brilabexKeyStore.createKeyStorePasswordFile();
		brilabexKeyStore.addEntry(keystoreKey, keystoreValue);
	}

	/**
	 * An existing password file is left as it is, so later runs reuse the password that already
	 * protects the keystore; replacing it would leave an existing keystore unreadable.
	 */
	public void createKeyStorePasswordFile() throws Exception {
		File passwordFile = new File(getBrilabexPlatformRoot() + File.separator + KEYSTORE_PASSWORD_FILE_NAME);

		if (!passwordFile.isFile()) {
			// create the password file
			passwordFile.createNewFile();

			Random random = new SecureRandom();
			String keyStorePassword = new BigInteger(KEYSTORE_PASSWORD_LENGTH, random).toString();

			String encryptedKeyStorePassword = SecureData.encryptBase64("6979a0d2f8f375e4f162c3abf794136b184979edaa23adeccba8ec4a",
					keyStorePassword);

			this.keyStorePassword = keyStorePassword.toCharArray();

			try (BufferedWriter writer = new BufferedWriter(new FileWriter(passwordFile))) {
				writer.write(encryptedKeyStorePassword);
			}

		}
	}

	/**
	 * Returns the in-memory password when set, else decrypts the first line of the password file;
	 * with no file it returns null.
	 */
	private char[] getKeystorePassword() throws Exception {
		if (this.keyStorePassword != null) {
			return this.keyStorePassword;
		}

		char[] keyStorePassword = null;

		File keyStorePasswordFile = new File(getBrilabexPlatformRoot() + File.separator + KEYSTORE_PASSWORD_FILE_NAME);

		if (keyStorePasswordFile.isFile()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(keyStorePasswordFile))) {
				String tempKeyStorePassword = reader.readLine();

				keyStorePassword = SecureData.decryptBase64("6979a0d2f8f375e4f162c3abf794136b184979edaa23adeccba8ec4a", tempKeyStorePassword)
						.toCharArray();

			}

		}

		return keyStorePassword;
	}

	private static String usage() {
		return "Usage: com.brilabex.platform.security.keystore.BrilabexKeyStorage <key_to_add_to_keystore> <value_to_add_to_keystore> "
				+ " [brilabex_platform_location] [brilabex_storage_location]";
	}

	public String getBrilabexPlatformRoot() {
		return brilabexPlatformRoot;
	}

	/**
	 * Set-once: the first non-blank value is kept and later calls are silently ignored, though
	 * blank values are still rejected.
	 */
	public void setBrilabexPlatformRoot(String value) {
		ArgumentValidator.checkNotBlank(value, "Brilabex platform root cannot be blank");
		if (brilabexPlatformRoot == null) {
			brilabexPlatformRoot = value;
		}
	}

	public String getBrilabexStorageRoot() {
		return brilabexStorageRoot;
	}

	public void setBrilabexStorageRoot(String value) {
		ArgumentValidator.checkNotBlank(value, "Brilabex storage root cannot be blank");
		if (brilabexStorageRoot == null) {
			brilabexStorageRoot = value;
		}
	}

	/**
	 * A missing keystore file is not an error; it yields a new empty keystore that exists only in
	 * memory until save is called.
	 */
	public KeyStore load() throws KeyStoreException {
		KeyStore keyStore;

		if (getBrilabexStorageRoot() == null) {
			throw new KeyStoreException(new IllegalArgumentException("No key store file path specified."));
		}

		final File keyStoreFile = new File(getBrilabexStorageRoot() + File.separator + KEYSTORE_FILE_NAME);
		if (keyStoreFile.isFile()) {
			keyStore = loadExisting(keyStoreFile);
		} else {
			keyStore = loadNew();
		}

		return keyStore;
	}

	/**
	 * The whole load, change and save runs under the lock so two adds on this instance cannot
	 * overwrite each other's file.
	 */
	public void addEntry(final String key, final String value) throws Exception {
		synchronized (this) {

			final KeyStore keyStore = load();

			// The value's bytes in the platform default charset become the key material; getEntry
			// turns them back into a string the same way, so both sides must share that charset.
			KeyStore.SecretKeyEntry secretKeyEntry = new KeyStore.SecretKeyEntry(
					new SecretKeySpec(value.getBytes(), KEYSTORE_ALGORITHM));

			_logger.debug("Adding key=[{}] to KeyStore", key);
			try {
				keyStore.setEntry(key, secretKeyEntry, new KeyStore.PasswordProtection(getKeystorePassword()));
			} catch (IOException error) {
				// An IOException, such as one from reading the password file, is only logged; the
				// keystore is still saved, without this entry.
				_logger.warn("KeyStore access error", error);
			}

			save(keyStore);
		}
	}

	/**
	 * Returns null both when the key is absent and when reading fails, since every exception is
	 * logged and swallowed.
	 */
	public String getEntry(final String key) throws KeyStoreException {
		String result = null;

		synchronized (this) {
			KeyStore keyStore = load();

			try {
				SecretKey secretKey = (SecretKey) keyStore.getKey(key, getKeystorePassword());
				if (secretKey != null) {
					result = new String(secretKey.getEncoded());
				}
			} catch (Exception e) {
				_logger.error("Error reading the key: (" + key + ")", e);
			}
		}

		return result;
	}

	private KeyStore loadExisting(final File keyStoreFile) throws KeyStoreException {
		KeyStore result = null;

		try (final FileInputStream fis = new FileInputStream(keyStoreFile)) {
			result = KeyStore.getInstance(KEYSTORE_TYPE);
			result.load(fis, getKeystorePassword());
		} catch (Exception e) {
			_logger.error(e.getLocalizedMessage(), e);
			throw new KeyStoreException("Could not load keystore file.", e);
		}

		return result;
	}

	private KeyStore loadNew() throws KeyStoreException {
		KeyStore result;

		result = KeyStore.getInstance(KEYSTORE_TYPE);
		try {
			// Loading from a null stream is how KeyStore starts an empty store.
			result.load(null, getKeystorePassword());
		} catch (Exception e) {
			_logger.error(e.getLocalizedMessage(), e);
			throw new KeyStoreException("Could not create a new keystore", e);
		}

		return result;
	}

	public void removeEntry(final String key) throws KeyStoreException {
		synchronized (this) {
			final KeyStore keyStore = load();

			keyStore.deleteEntry(key);
			save(keyStore);
		}
	}

	/**
	 * Overwrites the whole keystore file with the in-memory store, protected by the current
	 * password.
	 */
	private void save(KeyStore keyStore) throws KeyStoreException {
		try (FileOutputStream fos = new FileOutputStream(getBrilabexStorageRoot() + File.separator + KEYSTORE_FILE_NAME)) {
			keyStore.store(fos, getKeystorePassword());
			fos.flush();
		} catch (Exception e) {
			throw new KeyStoreException("Could not save keystore to (" + getBrilabexStorageRoot() + ")", e);
		}
	}

}

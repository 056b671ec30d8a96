package com.brilabex.resources.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.security.SecurityManagerBootstrapper;
import com.brilabex.security.encryption.SecureInternal;
import com.brilabex.testsupport.TemporaryPlatform;
import com.brilabex.types.primitives.PasswordPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 39: the encryption services and password values encrypt with the platform's keys, kept in
 * the keystore under the storage folder, or with a key the caller gives; what was made with
 * another key is refused.
 */
public class EncryptionServicesTest {

	/**
	 * Shared by all tests and built only after the platform has started, since the services work
	 * with its keys.
	 */
	private static EncryptionServices services;

	@BeforeClass
	public static void platform() throws Exception {
		// Starting the platform gives the storage folder in which the keystore file is looked for.
		TemporaryPlatform.start();
		services = new EncryptionServices();
	}

	/**
	 * Any exception passes, so this proves only that the call is refused, not how.
	 */
	private static void assertRefused(String what, ThrowingCall call) {
		try {
			call.run();
			fail(what + " was accepted");
		} catch (Exception expected) {
			// refused
		}
	}

	private interface ThrowingCall {
		void run() throws Exception;
	}

	@Test
	public void platformKeysFromTheKeystore() throws Exception {
		String encrypted = services.Encrypt("pump secret");
		assertNotEquals("pump secret", encrypted);
		assertEquals("pump secret", SecureInternal.decrypt(encrypted));
		// The keystore file is checked after an encryption has run.
		assertTrue(new File(TemporaryPlatform.storageFolder(), "keystore.jks").isFile());

		String property = services.EncryptPropertyValue("property secret");
		assertEquals("property secret", SecurityManagerBootstrapper.getInstance().decode(property, StandardCharsets.UTF_8));
		// what both services give is a value a password field takes
		assertEquals("property secret", PasswordPrimitive.convertFromObject(property).getValue());
		assertEquals("pump secret", PasswordPrimitive.convertFromObject(encrypted).getValue());

		// a password value is stored encrypted and read back as the plain value
		PasswordPrimitive password = new PasswordPrimitive("Pa55word!");
		String stored = password.getEncryptedValue();
		assertFalse(stored.contains("Pa55word!"));
		assertEquals("Pa55word!", PasswordPrimitive.convertFromObject(stored).getValue());

		// values made with another key are not taken for the platform's
		String otherKey = services.EncryptWithCustomKey(services.GenerateKey(256), "pump secret");
		assertRefused("a value of another key", () -> SecureInternal.decrypt(otherKey));
		assertRefused("a password of another key", () -> PasswordPrimitive.convertFromObject(otherKey));
		assertRefused("a property value of another key", () -> SecurityManagerBootstrapper.getInstance().decode(otherKey, StandardCharsets.UTF_8));
	}

	@Test
	public void callerKeys() throws Exception {
		// 128 bits here and 256 above: both key lengths are taken.
		String key = services.GenerateKey(128);
		String encrypted = services.EncryptWithCustomKey(key, "Temperatur 21,5 °C");
		assertEquals("Temperatur 21,5 °C", services.DecryptWithCustomKey(key, encrypted));
		try {
			// Another key must fail with GeneralSecurityException, not just any exception.
			services.DecryptWithCustomKey(services.GenerateKey(128), encrypted);
			fail("decrypted with another key");
		} catch (GeneralSecurityException expected) {
			// refused
		}
		// a key of 160 bits is not an AES key
		try {
			// A key of the wrong length is reported as InvalidRequestException, unlike a wrong key
			// of the right length.
			services.EncryptWithCustomKey("AAAAAAAAAAAAAAAAAAAAAAAAAAA=", "data");
			fail("160 bit key accepted");
		} catch (InvalidRequestException expected) {
			// refused
		}

		// the older services take 56 hex characters; the same key and text give the same value
		String hexKey = "0123456789abcdef0123456789abcdef0123456789abcdef01234567";
		// Equal output for equal key and text means EncryptWithKey has no random part per call;
		// adding one would break this assertion.
		String deterministic = services.EncryptWithKey(hexKey, "line 7");
		assertEquals(deterministic, services.EncryptWithKey(hexKey, "line 7"));
		assertEquals("line 7", services.DecryptWithKey(hexKey, deterministic));
		assertRefused("a value of another hex key",
				() -> services.DecryptWithKey("1123456789abcdef0123456789abcdef0123456789abcdef01234567", deterministic));
	}
}

package com.brilabex.security.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brilabex.resources.sessioninfo.SessionInfo;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.ResourceManager;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.testsupport.TemporaryPlatform;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 4 and 5: a user's password is kept only as a salted hash made with the user management
 * subsystem's hash settings; the log-in check accepts the password and refuses others, and a
 * password change needs the old password and a password the policy accepts.
 */
public class UserPasswordTest {

	private static final String PASSWORD = "correct-horse-staple-42";

	@BeforeClass
	public static void userManagement() throws Exception {
		TemporaryPlatform.start();
		SessionInfo sessionInfo = new SessionInfo();
		sessionInfo.setName("CurrentSessionInfo");
		// The session info and the subsystem are put into their managers' collections under their
		// names, so lookups by those names find these instances.
		ResourceManager.getInstance().getEntityCollection().put(sessionInfo.getName(), sessionInfo);
		UserManagementSubsystem subsystem = new UserManagementSubsystem();
		subsystem.setName(UserManagementSubsystem.class.getSimpleName());
		subsystem.updateConfigurationTableStructure(ContextType.NONE);
		SubsystemManager.getInstance().getEntityCollection().put(subsystem.getName(), subsystem);
		subsystem.initializeSubsystem();
		// All tests run as the super user on this thread; leave clears it so later tests do not
		// inherit it.
		ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
	}

	@AfterClass
	public static void leave() {
		ThreadLocalContext.clearSecurityContext();
	}

	private static User user(String name) throws Exception {
		User user = new User();
		user.setName(name);
		// PASSWORD must meet the subsystem's policy, or setting it throws as "short1" does below.
		user.setPlainTextPassword(PASSWORD.toCharArray());
		return user;
	}

	@Test
	public void hashedPasswordChecksTheLogIn() throws Exception {
		User user = user("alice");
		String hash = user.getPasswordHash();
		assertFalse(hash.contains(PASSWORD));
		assertEquals("PBKDF2WithHmacSHA512", user.getPasswordHashAlgorithm());
		// a second user with the same password gets another salt
		assertFalse(hash.equals(user("bob").getPasswordHash()));

		assertFalse(user.validatePassword("correct-horse-staple-43"));
		// Case counts: the upper-case form is refused.
		assertFalse(user.validatePassword(PASSWORD.toUpperCase()));
		assertTrue(user.validatePassword(PASSWORD));
		// the hash met the current settings, so the log-in kept it
		assertEquals(hash, user.getPasswordHash());
		try {
			// An empty password throws rather than returning false.
			user.validatePassword("");
			fail("an empty password was checked");
		} catch (Exception expected) {
			// refused before any check
		}
	}

	@Test
	public void changeNeedsTheOldPasswordAndThePolicy() throws Exception {
		User user = user("carol");
		String hash = user.getPasswordHash();
		try {
			user.ChangePassword("not-the-old-password", "a-new-long-password-7", "a-new-long-password-7");
			fail("password changed without the old one");
		} catch (Exception expected) {
			// The message text is compared exactly.
			assertEquals("Invalid Password", expected.getMessage());
		}
		try {
			user.setPlainTextPassword("short1".toCharArray());
			fail("a password below the minimum length was set");
		} catch (IllegalArgumentException expected) {
			// refused by the subsystem's policy
		}
		// Both failed attempts leave the stored hash and the old password in force.
		assertEquals(hash, user.getPasswordHash());
		assertTrue(user.validatePassword(PASSWORD));
	}
}

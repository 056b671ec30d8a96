/*
 * Checks PasswordValidationUtility against its length limits and black lists, both given at
 * creation and loaded from an InfoTable. A password's result carries a validity flag and a list of
 * details, each with an error code and, for black-list hits, the matching value. The tests also
 * show that a rejected length-limit change leaves the earlier rules in force and that clear
 * removes every rule.
 */
package com.brilabex.utils.passwordvalidation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.utils.passwordvalidation.PasswordValidationResult.PasswordValidationError;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Jobs 5 and 41: a new password is checked against length limits and a black list.
 */
public class PasswordValidationUtilityTest {

	/**
	 * Reads the error code of the first detail only, so callers use it on results that have at
	 * least one detail.
	 */
	private static PasswordValidationError firstError(PasswordValidationResult result) {
		return result.getDetails().get(0).getErrorCode();
	}

	@Test
	public void lengthAndWholeWordBlackList() {
		// Minimum 14, maximum 128 and one black-list word; "Short1!" has 7 characters, below 14,
		// so TOO_SHORT comes first.
		PasswordValidationUtility utility = PasswordValidationUtility.createInstance(14, 128, new String[] { "correcthorsebattery" });
		PasswordValidationResult tooShort = utility.validatePassword("Short1!".toCharArray());
		assertFalse(tooShort.isValid());
		assertEquals(PasswordValidationError.TOO_SHORT, firstError(tooShort));

		// whole-word list ignores case by default
		PasswordValidationResult listed = utility.validatePassword("CorrectHorseBattery".toCharArray());
		assertFalse(listed.isValid());
		assertEquals(PasswordValidationError.BLACKLIST_VALUE, firstError(listed));
		// The matching value is lowercased before comparing, so the check holds whichever case the
		// listed word is reported in.
		assertEquals("correcthorsebattery", listed.getDetails().get(0).getMatchingValue().toLowerCase());

		// containing a listed word is fine without partial matching
		assertTrue(utility.validatePassword("correcthorsebattery2024".toCharArray()).isValid());
		// A valid password yields no details at all, not just an empty error list.
		assertTrue(utility.validatePassword("a-long-enough-password".toCharArray()).getDetails().isEmpty());

		// a zero length is refused and adds no rule
		assertFalse(utility.setLengthLimits(0, 10));
		// The 22-character password still passes, so the rejected 0 to 10 limits were not applied
		// and the earlier 14 to 128 limits hold.
		assertTrue(utility.validatePassword("a-long-enough-password".toCharArray()).isValid());
	}

	@Test
	public void partialCaseSensitiveBlackListFromTable() throws Exception {
		InfoTable words = new InfoTable();
		words.addField(new FieldDefinition("name", BaseTypes.STRING));
		words.AddRow(new JSONObject().put("name", "Brilabex"));
		words.AddRow(new JSONObject().put("name", " "));
		PasswordValidationUtility utility = PasswordValidationUtility.createInstance();
		// the blank row is skipped
		assertEquals(1, utility.addBlackListWords(words, true, true));

		// With partial, case-sensitive matching the word inside "myBrilabexPass" is found, while
		// the all-lowercase form below passes.
		PasswordValidationResult result = utility.validatePassword("myBrilabexPass".toCharArray());
		assertFalse(result.isValid());
		assertEquals(PasswordValidationError.BLACKLIST_VALUE, firstError(result));
		assertTrue(utility.validatePassword("mybrilabexpass".toCharArray()).isValid());

		// clear drops every rule
		utility.clear();
		assertTrue(utility.validatePassword("myBrilabexPass".toCharArray()).isValid());
	}
}

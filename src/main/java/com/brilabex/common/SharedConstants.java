package com.brilabex.common;

import java.util.regex.Pattern;

/**
 * Constants shared across subsystems.
 */
public final class SharedConstants {

	/**
	 * The ASCII unit separator (0x1F), which never appears in printable text and so can join
	 * values into one key.
	 */
	public static final String NONPRINTABLE_UNIT_CHAR = "\u001F";

	/**
	 * Finds what a name may not hold: a leading digit, or any character other than a letter, a
	 * digit or '_' (so no spaces or special characters).
	 */
	public static final Pattern INVALID_NAME_PATTERN = Pattern.compile("^[0-9]|[^A-Za-z0-9_]");

	/**
	 * What the import of an extension package that is not HA compatible does in clustered mode:
	 * WARN imports it and reports a warning, DENY refuses it, ALLOW imports it without a report.
	 */
	public enum HACompatibilityImportLevel {
		/**
		 * The levels are declared from least to most strict, so ordinal() rises with strictness.
		 * Reordering them changes any ordinal or compareTo comparison.
		 */
		ALLOW,
		WARN,
		DENY
	}

	private SharedConstants() {
	}
}

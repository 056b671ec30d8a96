package com.brilabex.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;

/**
 * Null-safe string helpers used across the platform: emptiness tests, splitting and joining,
 * encoding for URLs and escaping for pattern filters.
 */
public final class StringUtilities
{
	/** Characters that have a meaning in a regular expression. */
	private static final String REGEX_SPECIAL_CHARACTERS = "\\^$.|?*+()[]{}";

	/** Characters that have a meaning in a Lucene query. */
	private static final String LUCENE_SPECIAL_CHARACTERS = "\\+-!():^[]\"{}~*?|&/";

	/** Separator of the lists handled by stringToList and splitStringAndTrim. */
	private static final String LIST_SEPARATOR = ",";

	/**
	 * Prevent construction of the object
	 */
	private StringUtilities()
	{
	}

	/**
	 * @return TRUE if the string is null or has no characters.
	 */
	public static boolean isNullOrEmpty(String value)
	{
		return (value == null || value.isEmpty());
	}

	/**
	 * @return TRUE if the characters (e.g. a password) are null or none.
	 */
	public static boolean isNullOrEmpty(char[] value)
	{
		return (value == null || value.length == 0);
	}

	/**
	 * @return TRUE if the string is non-null and has one or more characters.
	 */
	public static boolean isNonEmpty(String value)
	{
		return !isNullOrEmpty(value);
	}

	/**
	 * @return TRUE if the string is null, empty or only whitespace.
	 */
	public static boolean isBlank(String value)
	{
		// String.trim removes only characters up to U+0020, so a string made only of non-breaking
		// spaces is not blank.
		return (value == null || value.trim().isEmpty());
	}

	/**
	 * @return TRUE if the string holds at least one non-whitespace character.
	 */
	public static boolean isNotBlank(String value)
	{
		return !isBlank(value);
	}

	/**
	 * @return TRUE if the string is null, empty or the single wildcard "*" (a search for everything).
	 */
	public static boolean isNullOrEmptyOrWildcard(String value)
	{
		return (isNullOrEmpty(value) || "*".equals(value));
	}

	/**
	 * Compares two strings ignoring case. Two nulls are equivalent; a null and a non-null are not.
	 */
	public static boolean areEquivalent(String first, String second)
	{
		// With exactly one null the reference comparison gives false, and with both null it gives
		// true.
		if (first == null || second == null)
			return (first == second);
		return first.equalsIgnoreCase(second);
	}

	/**
	 * @return the string trimmed, or null for null.
	 */
	public static String trim(String value)
	{
		return (value == null) ? null : value.trim();
	}

	/**
	 * Reads "true" (any case) as true and anything else, null included, as false.
	 */
	public static boolean parseBoolean(String value)
	{
		// The null check is needed because trim runs first; trimming lets " TRUE " read as true.
		return (value != null && Boolean.parseBoolean(value.trim()));
	}

	/**
	 * @return TRUE if the string is made only of decimal digits (at least one).
	 */
	public static boolean isNumeric(String value)
	{
		if (isNullOrEmpty(value))
			return false;
		for (int i = 0; i < value.length(); i++)
		{
			// Character.isDigit accepts the digits of any script, not only ASCII 0-9. There is no
			// length limit, so a string that passes may still not fit in an int or a long.
			if (!Character.isDigit(value.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * @return TRUE if the string can be parsed as a (double) number.
	 */
	public static boolean isNumber(String value)
	{
		if (isBlank(value))
			return false;
		try
		{
			// Double.parseDouble also accepts "NaN", "Infinity", a trailing "d" or "f" and
			// hexadecimal floating point, and it ignores surrounding whitespace.
			Double.parseDouble(value);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * Checks that a string is made only of hexadecimal digits and has the given length.
	 *
	 * @throws InvalidRequestException (bad request) if it does not.
	 */
	public static void validateHexString(String value, int length) throws InvalidRequestException
	{
		if (value == null || value.length() != length)
			throw new InvalidRequestException("Value must be a hexadecimal string of " + length + " characters", StatusCode.STATUS_BAD_REQUEST);
		for (int i = 0; i < value.length(); i++)
		{
			// Both upper and lower case a-f pass this check, and the length is checked before any
			// character is looked at.
			if (Character.digit(value.charAt(i), 16) < 0)
				throw new InvalidRequestException("Value must be a hexadecimal string of " + length + " characters", StatusCode.STATUS_BAD_REQUEST);
		}
	}

	/**
	 * Lower-cases the first character, e.g. "CommonResults" gives "commonResults".
	 */
	public static String toCamelCase(String value)
	{
		if (isNullOrEmpty(value))
			return value;
		// Only the first character changes, so "URL" gives "uRL".
		return Character.toLowerCase(value.charAt(0)) + value.substring(1);
	}

	/**
	 * Upper-cases the first character and keeps the rest, e.g. "fieldName" gives "FieldName".
	 */
	public static String capitalize(String value)
	{
		if (isNullOrEmpty(value))
			return value;
		return Character.toUpperCase(value.charAt(0)) + value.substring(1);
	}

	/**
	 * Upper-cases the first character and lower-cases the rest, e.g. "STRING" gives "String".
	 */
	public static String toCapitalized(String value)
	{
		if (isNullOrEmpty(value))
			return value;
		// toLowerCase uses the default locale, so the result for some letters depends on the
		// locale the JVM runs with.
		return Character.toUpperCase(value.charAt(0)) + value.substring(1).toLowerCase();
	}

	/**
	 * Splits a comma separated list into its items, trimmed. Null or empty gives an empty array.
	 */
	public static String[] stringToList(String value)
	{
		return splitStringAndTrim(value);
	}

	/**
	 * Splits a comma separated string and trims every item. Null or empty gives an empty array.
	 */
	public static String[] splitStringAndTrim(String value)
	{
		if (isNullOrEmpty(value))
			return new String[0];
		// String.split drops trailing empty items but keeps inner ones, so "a, ,b," gives ["a",
		// "", "b"] and "," alone gives an empty array.
		String[] items = value.split(LIST_SEPARATOR);
		for (int i = 0; i < items.length; i++)
			items[i] = items[i].trim();
		return items;
	}

	/**
	 * Joins the parts with the separator between them.
	 */
	public static String join(String separator, String... parts)
	{
		return String.join(separator, parts);
	}

	/**
	 * @return a comparator ordering strings alphabetically without regard to case.
	 */
	public static Comparator<String> getIgnoreCaseComparator()
	{
		return String.CASE_INSENSITIVE_ORDER;
	}

	/**
	 * @return the UTF-8 bytes of the string, or null for null.
	 */
	public static byte[] stringToByteArray(String value)
	{
		return (value == null) ? null : value.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * @return the string held by UTF-8 bytes, or null for null.
	 */
	public static String byteArrayToString(byte[] bytes)
	{
		return (bytes == null) ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Reads a whole text file (UTF-8).
	 */
	public static String readFromFile(File file) throws IOException
	{
		// The whole file is held in memory, and bytes that are not valid UTF-8 become replacement
		// characters.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Reads a stream to its end as UTF-8 text, and closes it when asked.
	 */
	public static String readFromStream(InputStream stream, boolean close) throws IOException
	{
		try
		{
			// The whole stream is read into memory before it is decoded. The finally block closes
			// the stream even when reading fails, and leaves it open for the caller when close is
			// false.
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
		finally
		{
			if (close)
				stream.close();
		}
	}

	/**
	 * URL-encodes a string (UTF-8, form encoding). Null gives null.
	 */
	public static String encodeString(String value)
	{
		// Form encoding turns a space into "+", not "%20".
		return (value == null) ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * URL-encodes a string twice, so that it survives one decoding by the servlet container as a
	 * single, still encoded, path segment (a name holding "/" or "%" stays one segment).
	 */
	public static String doubleEncode(String value)
	{
		// For example, "a/b" encodes to "a%2Fb" and then to "a%252Fb"; one decoding leaves
		// "a%2Fb", which is still a single segment.
		return encodeString(encodeString(value));
	}

	/**
	 * Turns a wildcard pattern ("*" any run of characters, "?" one character) into a regular
	 * expression for String.matches; every other character is taken literally.
	 */
	public static String wildcardToRegex(String wildcard)
	{
		// A null pattern throws NullPointerException here, unlike the escape methods, which return
		// null. For example, "a?.txt" gives "a.\.txt".
		StringBuilder regex = new StringBuilder(wildcard.length() + 8);
		for (char c : wildcard.toCharArray())
		{
			if (c == '*')
				regex.append(".*");
			else if (c == '?')
				regex.append('.');
			else
				appendEscaped(regex, c, REGEX_SPECIAL_CHARACTERS);
		}
		return regex.toString();
	}

	/**
	 * Escapes every regular expression character of an entity name, so that a regular expression
	 * LikeFilter matches the name literally.
	 */
	public static String escapeEntitySpecialCharacters(String value)
	{
		return escape(value, REGEX_SPECIAL_CHARACTERS);
	}

	/**
	 * Escapes the regular expression characters of a search term for an SQL-style LikeFilter,
	 * leaving its wildcards ("*" and "%") in force.
	 */
	public static String escapeBrilaBexSpecialCharacters(String value)
	{
		// Unlike REGEX_SPECIAL_CHARACTERS, this set lacks "*", so "a.b*" becomes "a\.b*" and the
		// star still matches; "%" is in none of the sets here and is never escaped.
		return escape(value, "\\^$.|?+()[]{}");
	}

	/**
	 * Escapes the regular expression characters of a file name mask for an SQL-style LikeFilter,
	 * leaving the file mask wildcards ("*", "%" and "?") in force.
	 */
	public static String escapeSpecialCharactersForGetFileListing(String value)
	{
		// This set also lacks "?", so a mask such as "log?.txt" keeps both wildcards and becomes
		// "log?\.txt".
		return escape(value, "\\^$.|+()[]{}");
	}

	/**
	 * Escapes the characters that have a meaning in a Lucene query.
	 */
	public static String escapeLuceneTerm(String value)
	{
		return escape(value, LUCENE_SPECIAL_CHARACTERS);
	}

	/**
	 * Puts a backslash before every character of the string that is in specialCharacters.
	 */
	private static String escape(String value, String specialCharacters)
	{
		if (value == null)
			return null;
		// The extra 8 is only an initial capacity; the builder grows as needed.
		StringBuilder sb = new StringBuilder(value.length() + 8);
		for (char c : value.toCharArray())
			appendEscaped(sb, c, specialCharacters);
		return sb.toString();
	}

	private static void appendEscaped(StringBuilder sb, char c, String specialCharacters)
	{
		// Each character is looked at once, so a backslash in the input becomes two; escaping the
		// same text twice doubles them again.
		if (specialCharacters.indexOf(c) >= 0)
			sb.append('\\');
		sb.append(c);
	}
}

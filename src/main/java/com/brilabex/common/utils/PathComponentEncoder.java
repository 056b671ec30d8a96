package com.brilabex.common.utils;

import java.nio.charset.Charset;

/**
 * Encodes a name (entity, extension package, export file...) so that it can be used as one
 * component of a file system path. ASCII letters, digits and a few harmless punctuation characters
 * are kept; every other character, including path separators and '%', is written as %XX escapes
 * of its bytes in the given character set. "." and ".." are encoded as a whole so they cannot
 * name the current or parent directory.
 */
public final class PathComponentEncoder
{
	private static final String SAFE_PUNCTUATION = " -_.~()!,+=@'";
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Prevent construction of the object
	 */
	private PathComponentEncoder()
	{
	}

	/**
	 * @param name The name to encode (null gives null).
	 * @param charsetName The character set of the escaped bytes, e.g. "UTF8".
	 * @return The encoded path component.
	 */
	public static String encode(String name, String charsetName)
	{
		if (name == null)
			return null;
		// The charset is looked up only after the null check, so a null name returns null even
		// when the character set name is unknown. Otherwise an unknown name throws.
		Charset charset = Charset.forName(charsetName);
		boolean dotsOnly = name.equals(".") || name.equals("..");
		StringBuilder sb = new StringBuilder(name.length() + 16);
		int i = 0;
		while (i < name.length())
		{
			int codePoint = name.codePointAt(i);
			int length = Character.charCount(codePoint);
			if (!dotsOnly && isSafe(codePoint))
			{
				// This cast cannot lose data because isSafe accepts only ASCII code points.
				sb.append((char) codePoint);
			}
			else
			{
				// The substring is taken by code point, so a surrogate pair is encoded as one
				// character. Example in UTF-8: "é" gives "%C3%A9", "/" gives "%2F" and ".." gives
				// "%2E%2E". Masking with 0xF drops the sign extension of negative bytes.
				for (byte b : name.substring(i, i + length).getBytes(charset))
					sb.append('%').append(HEX_DIGITS[(b >> 4) & 0xF]).append(HEX_DIGITS[b & 0xF]);
			}
			i += length;
		}
		return sb.toString();
	}

	private static boolean isSafe(int c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || SAFE_PUNCTUATION.indexOf(c) >= 0;
	}
}

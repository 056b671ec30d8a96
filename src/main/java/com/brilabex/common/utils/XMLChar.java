package com.brilabex.common.utils;

/**
 * XML name checks, after the Name production of XML 1.0 (fifth edition).
 */
public final class XMLChar
{
	/**
	 * Prevent construction of the object
	 */
	private XMLChar()
	{
	}

	/**
	 * @return TRUE if the string is a valid XML name (so it can be an element or attribute name).
	 */
	public static boolean isValidName(String name)
	{
		if (name == null || name.isEmpty())
			return false;
		int i = 0;
		boolean first = true;
		while (i < name.length())
		{
			// codePointAt joins a surrogate pair into one code point, so supplementary characters
			// are checked whole. A lone surrogate comes back as itself and fails both checks.
			int c = name.codePointAt(i);
			if (first ? !isNameStartChar(c) : !isNameChar(c))
				return false;
			first = false;
			// This advances 2 chars after a pair and 1 otherwise, so the index never lands on a
			// low surrogate.
			i += Character.charCount(c);
		}
		return true;
	}

	private static boolean isNameStartChar(int c)
	{
		return c == ':' || (c >= 'A' && c <= 'Z') || c == '_' || (c >= 'a' && c <= 'z')
			|| (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
			|| (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
			|| (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF)
			|| (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
	}

	private static boolean isNameChar(int c)
	{
		// Digits, '-', '.' and combining marks may follow but never start a name. For example,
		// "a-1" is valid and "1a" is not.
		return isNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
			|| (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
	}
}

package com.brilabex.common.utils;

import java.util.regex.Pattern;

/**
 * A name pattern with wildcards: "*" stands for any run of characters and "?" for one character;
 * every other character stands for itself. The whole name must match. A null or empty pattern
 * matches every name.
 */
public final class WildcardPattern
{
	private final Pattern _pattern;

	/**
	 * @param wildcard The pattern (may be null).
	 * @param caseSensitive Whether letters must match in case.
	 */
	public WildcardPattern(String wildcard, boolean caseSensitive)
	{
		// Null and empty both leave _pattern null, which matches() treats as match-all, even for a
		// null name.
		if (StringUtilities.isNullOrEmpty(wildcard))
			_pattern = null;
		else
			_pattern = Pattern.compile(StringUtilities.wildcardToRegex(wildcard),
				caseSensitive ? 0 : (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
	}

	/**
	 * @return TRUE if the name matches the pattern (a null name matches only an empty pattern).
	 */
	public boolean matches(String name)
	{
		if (_pattern == null)
			return true;
		return name != null && _pattern.matcher(name).matches();
	}
}

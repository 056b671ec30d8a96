package com.brilabex.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Encodes binary content (or the UTF-8 bytes of a string) as standard Base64 text.
 */
public final class Base64Encoder
{
	/** Whole-string match of standard, padded Base64. */
	private static final Pattern BASE64_PATTERN = Pattern.compile("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)?$");

	private final byte[] _data;

	public Base64Encoder(byte[] data)
	{
		_data = data;
	}

	public Base64Encoder(String data)
	{
		// A null string throws NullPointerException here.
		this(data.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the Base64 text of the content.
	 */
	public String processString()
	{
		// No line breaks are inserted, however long the content is.
		return Base64.getEncoder().encodeToString(_data);
	}

	/**
	 * @return TRUE if the string has the form of standard padded Base64 text.
	 */
	public static boolean matchesBase64Pattern(String value)
	{
		// Null gives false. Unpadded text and line-wrapped text do not match.
		return value != null && BASE64_PATTERN.matcher(value).matches();
	}
}

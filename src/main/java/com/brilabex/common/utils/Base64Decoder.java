package com.brilabex.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes Base64 text. Line breaks and other characters outside the Base64 alphabet (as found in
 * CDATA sections of exported content) are skipped.
 */
public final class Base64Decoder
{
	private final String _encoded;

	public Base64Decoder(String encoded)
	{
		_encoded = encoded;
	}

	/**
	 * @return the decoded bytes.
	 */
	public byte[] processBytes()
	{
		// The MIME decoder skips characters outside the alphabet, but malformed padding still
		// throws IllegalArgumentException.
		return Base64.getMimeDecoder().decode(_encoded);
	}

	/**
	 * @return the decoded bytes read as UTF-8 text.
	 */
	public String processString()
	{
		return new String(processBytes(), StandardCharsets.UTF_8);
	}
}

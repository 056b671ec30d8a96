package com.brilabex.communications.client.utilities;

import java.io.File;

/**
 * File name helpers.
 */
public final class FileUtilities
{
	/** The name separator of this system, as a string. */
	public static final String SYSTEM_SEPARATOR_STRING = File.separator;

	/**
	 * The sole method is static, so the class has no instances.
	 */
	private FileUtilities()
	{
	}

	/**
	 * Replaces every backslash with a forward slash; null stays null.
	 */
	public static String separatorsToUnix(String path)
	{
		// When there is no backslash the same string comes back without building a new one.
		if (path == null || path.indexOf('\\') == -1)
		{
			return path;
		}
		return path.replace('\\', '/');
	}
}

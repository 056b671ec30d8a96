package com.brilabex.extensibility.utils;

import java.io.File;

/**
 * A UI registration file paired with the directory that holds its optimized content.
 */
final class RegistrationIO
{
	private final File registrationFile;
	private final String optimizedContentDir;

	/**
	 * Holds the pair as given; nothing is checked. Each update pairs one registration file with
	 * the directory its combined file is written to.
	 */
	RegistrationIO(File registrationFile, String optimizedContentDir)
	{
		this.registrationFile = registrationFile;
		this.optimizedContentDir = optimizedContentDir;
	}

	File getRegistrationFile()
	{
		return registrationFile;
	}

	String getOptimizedContentDir()
	{
		return optimizedContentDir;
	}
}

/*
 * Filters directory listings down to names that end with the JAR extension constant.
 */
package com.brilabex.extensibility;

import java.io.File;
import java.io.FilenameFilter;

public final class JarFileFilter implements FilenameFilter 
{
	@Override
	public boolean accept(File dir, String name)
	{
		boolean includeFile = false;

		// String.endsWith is case-sensitive, and the dir argument is never consulted.
		if (name.endsWith(ExtensionPackageConstants.JAR_EXT))
		{
			includeFile = true;
		}

		return includeFile;
	}
}

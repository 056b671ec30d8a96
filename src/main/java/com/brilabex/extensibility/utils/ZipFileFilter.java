package com.brilabex.extensibility.utils;

import com.brilabex.extensibility.ExtensionPackageConstants;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names that end in ".zip" (case-sensitive). The dir argument is ignored.
 */
public final class ZipFileFilter implements FilenameFilter
{
	@Override
	public boolean accept(File dir, String name)
	{
		// A null name throws NullPointerException here.
		return name.endsWith(ExtensionPackageConstants.ZIP_EXT);
	}
}

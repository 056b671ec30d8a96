package com.brilabex.contentmanagement;

import java.io.File;

/**
 * Define methods for splitting data into pieces.
 */
public interface IFileSplitter {
	
	/**
	 * Returns a single File for the given input file.
	 */
	File split(File file) throws Exception;
}

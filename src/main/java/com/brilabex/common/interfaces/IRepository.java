package com.brilabex.common.interfaces;

/**
 * An entity that keeps files in a folder of the file system.
 */
public interface IRepository {
	/**
	 * The file system path of the repository's root folder.
	 */
	String getRootPath();
}

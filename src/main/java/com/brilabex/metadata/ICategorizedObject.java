package com.brilabex.metadata;

/**
 * 
 * Interface for an object that has a category
 *
 */

public interface ICategorizedObject 
{

	/**
	 * PropertyDefinition starts this as an empty string.
	 */
	String getCategory();

	void setCategory(String category);

}

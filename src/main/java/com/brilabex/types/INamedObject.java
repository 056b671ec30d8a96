package com.brilabex.types;

/**
 * An object with a name and a description.
 */
public interface INamedObject {
	/**
	 * ConfigurationTable writes this value as its "name" attribute or JSON key.
	 */
	public String getName();

	public void setName(String value);

	public String getDescription();

	public void setDescription(String value);
}

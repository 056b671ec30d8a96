package com.brilabex.common.interfaces;

import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;

/**
 * Implemented by resources whose settings are read and replaced as one
 * ConfigurationTableCollection.
 */
public interface IConfigurableObject {

	/**
	 * Gets the configuration data object from the resource
	 * @return ConfigurationTableCollection
	 */
	public ConfigurationTableCollection getConfigurationData();

	/**
	 * Sets the configuration data object on the resource
	 * @param configurationData
	 */
	public void setConfigurationData(ConfigurationTableCollection configurationData);

	/**
	 * Gets the definitions of the resource's configuration tables
	 * @return ConfigurationTableDefinitionCollection
	 */
	public ConfigurationTableDefinitionCollection getConfigurationTableDefinitions();

	/**
	 * Sets the definitions of the resource's configuration tables
	 * @param configurationTableDefinitions
	 */
	public void setConfigurationTableDefinitions(ConfigurationTableDefinitionCollection configurationTableDefinitions);
}

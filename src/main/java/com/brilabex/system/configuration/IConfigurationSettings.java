package com.brilabex.system.configuration;

/**
 * Declares contract for implementations of storage containers of configuration information.
 */
public interface IConfigurationSettings
{
    /**
     * Loads the configuration settings into memory and returns as a string.
     * 
     * @return configuration settings document.
     */
    public String load() throws Exception;

    /**
     * Indicates if the configuration file currently exists.
     * 
     * @return boolean flag indicates if the configuration file exists.
     */
    public boolean exists();

    /**
     * Retrieves the module location from within which configuration settings will be retrieved.
     * 
     * @return module location.
     */
    public String getConfigurationLocation();

    /**
     * Retrieves the resource (e.g. filename) from which configuration information will be
     * retrieved.
     * 
     * @return resource name.
     */
    public String getConfigurationResource();
}

package com.brilabex.system.configuration;

import com.brilabex.common.utils.StringUtilities;

import java.io.File;

/**
*  This class implementation will provide loading of the BrilaBexModelConfiguration
*  settings from disk.
**/
public class BrilabexModelConfigurationFile implements IConfigurationSettings
{
	private final static String CONFIG_FILE = "modelproviderconfig.json";
	private final static String DEFAULT_LOCATION = "/BrilabexPlatform";

	private File _configFile = null;

	public BrilabexModelConfigurationFile() {
		// The directory is resolved once here, so later environment changes do not move this file.
		this._configFile = new File(getConfigurationLocation(), CONFIG_FILE);
	}

	@Override
	public String load() throws Exception	{
		// if file exist, only then we load.
		if (this.exists()) return StringUtilities.readFromFile(_configFile);
		// else we return an empty string.
		else return "";
	}

	/**
	 * Does nothing, so settings read from this file are never written back.
	 */
	public void save(String value) throws Exception {
		// saving is not supported.
	}


	@Override
	public String getConfigurationLocation() {
		// An unset or empty variable falls back to "/BrilabexPlatform", the same directory the
		// platform settings file uses.
		String configLocation = System.getenv(PlatformSettings.ENV_VAR);
		if (StringUtilities.isNullOrEmpty(configLocation))
			configLocation = DEFAULT_LOCATION;
		return configLocation;
	}

	@Override
	public String getConfigurationResource() {
		return _configFile.getAbsolutePath();
	}

	@Override
	public boolean exists() {
		return _configFile.exists();
	}
}

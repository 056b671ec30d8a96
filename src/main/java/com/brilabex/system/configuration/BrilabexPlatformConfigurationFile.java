package com.brilabex.system.configuration;

import com.brilabex.common.utils.StringUtilities;

import java.io.File;

/**
 * Reads the platform settings document from a single JSON file, located by the
 * BRILABEX_PLATFORM_SETTINGS environment variable or by /BrilabexPlatform.
 */
public class BrilabexPlatformConfigurationFile implements IConfigurationSettings {
	public static final String DEFAULT_LOCATION = "/BrilabexPlatform";
	private static final String CONFIG_FILE = "platform-settings.json";
	private final File _configFile;

	public BrilabexPlatformConfigurationFile() {
		// The path is fixed here. With the variable unset this is
		// /BrilabexPlatform/platform-settings.json.
		this._configFile = new File(getConfigurationLocation(), CONFIG_FILE);
	}

	public BrilabexPlatformConfigurationFile(File configFile) {
		this._configFile = configFile;
	}

	@Override
	public String load() throws Exception {
		// A missing file yields an empty string rather than an exception.
		if (exists()) {
			return StringUtilities.readFromFile(_configFile);
		}
		return "";
	}

	@Override
	public String getConfigurationLocation() {
		String configLocation = System.getenv("BRILABEX_PLATFORM_SETTINGS");
		// An unset or empty variable falls back to DEFAULT_LOCATION.
		if (StringUtilities.isNullOrEmpty(configLocation)) {
			configLocation = DEFAULT_LOCATION;
		}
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

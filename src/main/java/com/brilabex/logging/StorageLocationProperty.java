package com.brilabex.logging;

import ch.qos.logback.core.PropertyDefinerBase;

import com.brilabex.system.configuration.PlatformSettings;

/**
 * Defines a logback property whose value is the platform's log location
 */
public class StorageLocationProperty extends PropertyDefinerBase {
	/**
	 * Resolved by logback during configuration, so log paths follow the configured log location.
	 */
	public String getPropertyValue() {
		return PlatformSettings.getInstance().getLogLocation();
	}
}

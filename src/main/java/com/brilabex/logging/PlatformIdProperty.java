package com.brilabex.logging;

import ch.qos.logback.core.PropertyDefinerBase;

import com.brilabex.system.configuration.PlatformSettings;

/**
 * Defines a logback property whose value is the platform id
 */
public class PlatformIdProperty extends PropertyDefinerBase {
	/**
	 * Resolved by logback while it processes the configuration that defines this property.
	 */
	public String getPropertyValue() {
		return PlatformSettings.getInstance().getPlatformId();
	}
}

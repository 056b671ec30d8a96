/*
 * Gives logback configuration a property holding whether the platform runs in clustered mode.
 */
package com.brilabex.logging;

import ch.qos.logback.core.PropertyDefinerBase;

import com.brilabex.system.configuration.PlatformSettings;

public class LogbackClusteredProperty extends PropertyDefinerBase
{

    @Override
    public String getPropertyValue()
    {
        // Read on each lookup; booleanAsStr gives the text "true" or "false".
        return booleanAsStr(PlatformSettings.getInstance().isClusteredModeEnabled());
    }

}

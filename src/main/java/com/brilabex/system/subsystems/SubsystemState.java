/*
 * Enumerates the lifecycle states a subsystem reports through getSubsystemState and its
 * GetSubsystemState service name.
 */
package com.brilabex.system.subsystems;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

/**
 * Identifies subsystem state.
 */
@BrilabexExtensionApiClass(since = {6,6})
public enum SubsystemState
{
    // stopInternal acts only from RUNNING, while startInternal acts only from STOPPED or ERROR.
    RUNNING, 
    STOPPED,
    DISABLED,
    STARTING, 
    STOPPING,
    ERROR
}

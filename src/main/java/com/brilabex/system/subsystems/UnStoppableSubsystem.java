package com.brilabex.system.subsystems;

/**
 * Marks a subsystem that can not be stopped or disabled.
 */
public interface UnStoppableSubsystem {
}

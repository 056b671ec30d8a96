package com.brilabex.system.subsystems;

import com.brilabex.system.managers.SubsystemManager;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A simple helper class for wrapping SubsystemManager getSubsystemSingletonName method
 * 
 */
public class SubsystemSingleton<T extends Subsystem> {
    /**
     * The subsystem type.
     */
    private final Class<T> subsystemType;
    /**
     * Holds the instance name after the first successful lookup. A null lookup is not stored, so
     * later calls retry it.
     */
    private AtomicReference<String> instanceNameRef = new AtomicReference<>();
    
    /**
     * Initializes a new instance.
     */
    public SubsystemSingleton(Class<T> subsystemType) {
        this.subsystemType = subsystemType;
    }
    
    /**
     * Gets the singleton instance for this Subsystem type if it exists.
     * @return The Subsystem instance or null if not found.
     */
    public T getInstance() {
    
        SubsystemManager subsystemManager = SubsystemManager.getInstance();
        
        String instanceName = instanceNameRef.get();
        
        if (instanceName == null) {
            instanceName = subsystemManager.getSubsystemSingletonName(subsystemType);
            if (instanceName == null) {
                return null;
            }
            this.instanceNameRef.set(instanceName);
        }
        
        // The entity is fetched again on every call. The cast fails if the named entity is not of
        // the expected type.
        return subsystemType.cast(subsystemManager.getEntityDirect(instanceName));
    }
}

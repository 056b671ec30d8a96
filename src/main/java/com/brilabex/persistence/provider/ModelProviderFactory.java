package com.brilabex.persistence.provider;

import com.brilabex.persistence.neo4j.factories.entities.NeoModelProviderFactory;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;

public abstract class ModelProviderFactory implements IModelProviderFactory {


    /**
     * Gets a handle to the active model provider.  The method first attempts
     * to reference a provider from the Platform Settings and returns an instance of it
     * if successfully referenced.  If not available, it will return the current
     * built-in Neo4J Model Provider instead.
     */
    public static IModelProviderFactory getActiveModelProvider() {

        // The platform subsystem may not exist yet during startup, so both it and its configured
        // provider are checked before use; otherwise the built-in Neo4J provider factory is
        // returned.
        if (PlatformSubsystem.getSubsystemInstance() != null && PlatformSubsystem.getSubsystemInstance().getDefaultModelPersistenceProvider() != null)
            return PlatformSubsystem.getSubsystemInstance().getDefaultModelPersistenceProvider();
        else
            return NeoModelProviderFactory.getInstance();
    }


}

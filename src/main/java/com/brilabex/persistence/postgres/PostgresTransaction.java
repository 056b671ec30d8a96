/*
 * Postgres transaction that keeps the default transaction behaviour over a persistence connection.
 * It implements the ownership check by asking the platform's system-information model provider
 * whether the given ownership id still owns the system.
 */
package com.brilabex.persistence.postgres;

import com.brilabex.persistence.BrilabexDefaultTransaction;
import com.brilabex.persistence.provider.IModelProviderFactory;
import com.brilabex.persistence.provider.IPersistenceConnection;
import com.brilabex.persistence.provider.ISystemInformationModelProvider;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;

public final class PostgresTransaction extends BrilabexDefaultTransaction
{

    public PostgresTransaction(IPersistenceConnection c)
    {
        super(c);
    }

    /**
     * Looks up the model provider factory on each call and lets any exception from the provider's
     * check propagate to the caller.
     */
    protected final void failIfNotSystemOwner(Object systemOwnershipId) throws Exception
    {
        IModelProviderFactory modelProviderFactory = PlatformSubsystem.getModelProvider();
        ISystemInformationModelProvider info = modelProviderFactory.getSystemInformationModelProvider();
        info.failIfNotSystemOwner(systemOwnershipId);
    }
}

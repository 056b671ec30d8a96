/*
 * Fits the generic collection DAO to service implementations: each implementation is keyed by its
 * getName value, ServiceImplementationCollection::new supplies each new map, and the
 * serviceImplementations field is the cache the base class fills on first read and merges later
 * writes into. The queries that load, persist and delete implementations are left to subclasses.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.persistence.common.BaseIdToken;

import java.util.function.Supplier;

public abstract class BaseServiceImplementationCollectionDao<T extends Comparable<T>> extends BaseCharacteristicCollectionDao<T, ServiceImplementation, ServiceImplementationCollection> implements IServiceImplementationCollectionDao<T> {

    /**
     * Stays null until the first read, so writes made before then are not merged here but fetched
     * later from storage.
     */
    private ServiceImplementationCollection serviceImplementations;

    public BaseServiceImplementationCollectionDao(BaseIdToken<T> ownerId) {
        super(ownerId);
    }

    @Override
    protected Supplier<ServiceImplementationCollection> getCollectionSupplier() {
        return ServiceImplementationCollection::new;
    }

    @Override
    protected String getCollectionKey(ServiceImplementation entry) {
        return entry.getName();
    }

    @Override
    protected ServiceImplementationCollection getInternalCollection() {
        return serviceImplementations;
    }

    @Override
    protected void setInternalCollection(ServiceImplementationCollection internalCollection) {
        serviceImplementations =internalCollection;
    }
}

/*
 * Fits the generic collection DAO to remote service bindings: each binding is keyed by its getName
 * value, RemoteServiceBindingCollection::new supplies every fresh map the base class fills, and
 * the remoteServiceBindings field holds the cache that stays null until first loaded. Fetching,
 * storing and deleting bindings remain abstract for subclasses.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.persistence.common.BaseIdToken;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;

import java.util.function.Supplier;

public abstract class BaseRemoteServiceBindingCollectionDao<T extends Comparable<T>> extends BaseCharacteristicCollectionDao<T, RemoteServiceBinding, RemoteServiceBindingCollection> implements IRemoteServiceBindingCollectionDao<T> {

    /**
     * Reading this field returns null until setInternalCollection stores a map, which tells the
     * base class to load it.
     */
    private RemoteServiceBindingCollection remoteServiceBindings;

    public BaseRemoteServiceBindingCollectionDao(BaseIdToken<T> ownerId) {
        super(ownerId);
    }

    @Override
    protected Supplier<RemoteServiceBindingCollection> getCollectionSupplier() {
        return RemoteServiceBindingCollection::new;
    }

    @Override
    protected String getCollectionKey(RemoteServiceBinding entry) {
        return entry.getName();
    }

    @Override
    protected RemoteServiceBindingCollection getInternalCollection() {
        return remoteServiceBindings;
    }

    @Override
    protected void setInternalCollection(RemoteServiceBindingCollection internalCollection) {
        remoteServiceBindings = internalCollection;
    }
}

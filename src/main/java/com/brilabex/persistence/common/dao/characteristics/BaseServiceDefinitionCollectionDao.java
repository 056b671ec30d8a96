/*
 * Fits the generic collection DAO to service definitions: each definition is keyed by its getName
 * value, ServiceDefinitionCollection::new supplies the maps used for copies and for single or bulk
 * adds, and the serviceDefinitions field is the cache that the base class loads on first read.
 * Subclasses supply the storage queries.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.persistence.common.BaseIdToken;

import java.util.function.Supplier;

public abstract class BaseServiceDefinitionCollectionDao <T extends Comparable<T>> extends BaseCharacteristicCollectionDao<T, ServiceDefinition, ServiceDefinitionCollection> implements IServiceDefinitionCollectionDao<T> {

    /**
     * Null means not yet loaded; a definition added with an existing name replaces the cached one.
     */
    private ServiceDefinitionCollection   serviceDefinitions;

    public BaseServiceDefinitionCollectionDao(BaseIdToken<T> ownerId) {
        super(ownerId);
    }

    @Override
    protected Supplier<ServiceDefinitionCollection> getCollectionSupplier() {
        return ServiceDefinitionCollection::new;
    }

    @Override
    protected String getCollectionKey(ServiceDefinition entry) {
        return entry.getName();
    }

    @Override
    protected ServiceDefinitionCollection getInternalCollection() {
        return serviceDefinitions;
    }

    @Override
    protected void setInternalCollection(ServiceDefinitionCollection internalCollection) {
        serviceDefinitions =internalCollection;
    }
}

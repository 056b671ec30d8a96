/*
 * Fits the generic collection DAO to event definitions: each definition is keyed by its getName
 * value, new maps come from EventDefinitionCollection's no-argument constructor, and the
 * eventDefinitions field is the lazily loaded cache that the base class reads and sets. Loading,
 * persisting and deleting are left to subclasses.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.persistence.common.BaseIdToken;

import java.util.function.Supplier;

public abstract class BaseEventDefinitionCollectionDao <T extends Comparable<T>> extends BaseCharacteristicCollectionDao<T, EventDefinition, EventDefinitionCollection> implements IEventDefinitionCollectionDao<T> {

    /**
     * Null until the base class first loads it; two definitions with the same name share one key.
     */
    private EventDefinitionCollection   eventDefinitions;

    public BaseEventDefinitionCollectionDao(BaseIdToken<T> ownerId) {
        super(ownerId);
    }

    @Override
    protected Supplier<EventDefinitionCollection> getCollectionSupplier() {
        return EventDefinitionCollection::new;
    }

    @Override
    protected String getCollectionKey(EventDefinition entry) {
        return entry.getName();
    }

    @Override
    protected EventDefinitionCollection getInternalCollection() {
        return eventDefinitions;
    }

    @Override
    protected void setInternalCollection(EventDefinitionCollection internalCollection) {
        eventDefinitions =internalCollection;
    }
}

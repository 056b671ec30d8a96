/*
 * Fits the generic collection DAO to subscriptions: each subscription is keyed by its getName
 * value, SubscriptionCollection::new supplies each new map, and the subscriptions field holds the
 * cache that the base class fills on first read. Loading, persisting and deleting subscriptions
 * stay abstract for subclasses.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.persistence.common.BaseIdToken;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.subscriptions.collections.SubscriptionCollection;

import java.util.function.Supplier;

public abstract class BaseSubscriptionCollectionDao<T extends Comparable<T>> extends BaseCharacteristicCollectionDao<T, Subscription, SubscriptionCollection> implements ISubscriptionCollectionDao<T> {

    /**
     * Null until loaded; two subscriptions with the same name occupy one entry.
     */
    private SubscriptionCollection  subscriptions;

    public BaseSubscriptionCollectionDao(BaseIdToken<T> ownerId) {
        super(ownerId);
    }

    @Override
    protected Supplier<SubscriptionCollection> getCollectionSupplier() {
        return SubscriptionCollection::new;
    }

    @Override
    protected String getCollectionKey(Subscription entry) {
        return entry.getName();
    }

    @Override
    protected SubscriptionCollection getInternalCollection() {
        return subscriptions;
    }

    @Override
    protected void setInternalCollection(SubscriptionCollection internalCollection) {
        subscriptions =internalCollection;
    }
}

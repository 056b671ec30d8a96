/*
 * Subscription-store cache that wraps one ISubscriptionStore and inherits all caching behavior
 * from AbstractStoreCache. Its constructor is protected, so instances come from this package or
 * from subclasses.
 */
package com.brilabex.store.subscription.impl;

import com.brilabex.store.impl.AbstractStoreCache;
import com.brilabex.store.subscription.ISubscriptionStore;
import com.brilabex.store.subscription.ISubscriptionStoreCache;
import com.brilabex.store.subscription.ISubscriptionStoreInitializationData;

class SubscriptionStoreCache extends AbstractStoreCache<ISubscriptionStore, ISubscriptionStoreInitializationData> implements ISubscriptionStoreCache {
    protected SubscriptionStoreCache(ISubscriptionStore store) {
        super(store);
    }
}

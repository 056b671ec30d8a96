/*
 * Final variant of the subscription-store cache, marked with the Immutable interface, adding no
 * behavior of its own.
 */
package com.brilabex.store.subscription.impl;

import com.brilabex.store.Immutable;
import com.brilabex.store.subscription.ISubscriptionStore;

final class SubscriptionStoreCacheImmutable extends SubscriptionStoreCache implements Immutable {
    protected SubscriptionStoreCacheImmutable(ISubscriptionStore store) {
        super(store);
    }
}

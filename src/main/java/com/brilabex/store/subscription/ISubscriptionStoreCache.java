/*
 * Subscription-store form of the generic store cache, bound to subscription initialization data.
 */
package com.brilabex.store.subscription;

import com.brilabex.store.IStoreCache;

public interface ISubscriptionStoreCache extends IStoreCache<ISubscriptionStore, ISubscriptionStoreInitializationData> {
}

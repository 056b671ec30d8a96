/*
 * Initialization data for subscription stores, specialized to hold SubscriptionCollection values.
 */
package com.brilabex.store.subscription;

import com.brilabex.store.IStoreInitializationData;
import com.brilabex.subscriptions.collections.SubscriptionCollection;

public interface ISubscriptionStoreInitializationData extends IStoreInitializationData<SubscriptionCollection> {
}

/*
 * Factory contract producing subscription stores built from subscription initialization data.
 */
package com.brilabex.store.subscription;

import com.brilabex.store.IStoreFactory;

public interface ISubscriptionStoreFactory extends IStoreFactory<ISubscriptionStore, ISubscriptionStoreInitializationData> {
}

/*
 * Collection DAO for an owner's subscriptions, read and written as a SubscriptionCollection.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.subscriptions.Subscription;
import com.brilabex.subscriptions.collections.SubscriptionCollection;

public abstract interface ISubscriptionCollectionDao<T extends Comparable<T>>
        extends ICharacteristicCollectionDao<T, Subscription, SubscriptionCollection>
{}

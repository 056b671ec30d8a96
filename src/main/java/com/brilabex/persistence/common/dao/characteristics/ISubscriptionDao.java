/*
 * Single-characteristic DAO whose characteristic is a Subscription.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.subscriptions.Subscription;

public abstract interface ISubscriptionDao
        extends ICharacteristicDao<Subscription>
{}

/*
 * Concrete subscription-store initialization data that hands its three maps unchanged to
 * AbstractStoreInitializationData.
 */
package com.brilabex.store.subscription.impl;

import com.brilabex.store.impl.AbstractStoreInitializationData;
import com.brilabex.store.subscription.ISubscriptionStoreInitializationData;
import com.brilabex.subscriptions.collections.SubscriptionCollection;

import java.util.Map;

public class SubscriptionStoreInitializationData extends AbstractStoreInitializationData<SubscriptionCollection> implements ISubscriptionStoreInitializationData {
    public SubscriptionStoreInitializationData(Map<String, SubscriptionCollection> shallowEffectivesByThingName, Map<String, String> thingTemplateNamesByThingName, Map<String, SubscriptionCollection> effectivesByThingTemplateName) {
        // Arguments reach the superclass by position; the two SubscriptionCollection maps share a
        // type, so swapping them would still compile.
        super(shallowEffectivesByThingName, thingTemplateNamesByThingName, effectivesByThingTemplateName);
    }
}

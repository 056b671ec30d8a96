/*
 * Default factory for subscription stores: AbstractStoreFactory handles creation for the given
 * store class, and this class supplies only the initialization data.
 */
package com.brilabex.store.subscription.impl;

import com.brilabex.store.impl.AbstractStoreFactory;
import com.brilabex.store.subscription.ISubscriptionStore;
import com.brilabex.store.subscription.ISubscriptionStoreFactory;
import com.brilabex.store.subscription.ISubscriptionStoreInitializationData;
import com.brilabex.subscriptions.collections.SubscriptionCollection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SubscriptionStoreFactoryDefault extends AbstractStoreFactory<ISubscriptionStore, ISubscriptionStoreInitializationData> implements ISubscriptionStoreFactory {
    protected SubscriptionStoreFactoryDefault(Class<ISubscriptionStore> storeClass) {
        super(storeClass);
    }

    @Override
    protected ISubscriptionStoreInitializationData loadStoreInitializationData() throws Exception {

        // Initialization data starts from three new empty ConcurrentHashMap instances; nothing is
        // loaded here, and these maps reject null keys and values.
        Map<String, SubscriptionCollection> shallowEffectivesByThingName = new ConcurrentHashMap<>();
        Map<String, String> thingTemplateNamesByThingName = new ConcurrentHashMap<>();
        Map<String, SubscriptionCollection> effectivesByThingTemplateName = new ConcurrentHashMap<>();

        // The maps go in the order the SubscriptionStoreInitializationData constructor expects:
        // shallow effectives by thing, template by thing, effectives by template.
        return new SubscriptionStoreInitializationData(shallowEffectivesByThingName, thingTemplateNamesByThingName, effectivesByThingTemplateName);
    }
}

/*
 * Master map from subscriber ID to that subscriber's subscriptions, built on a concurrent map.
 */
package com.brilabex.websockets.subscriptions;

import java.util.concurrent.ConcurrentHashMap;

public class SubscriberCollection extends ConcurrentHashMap<Integer, SubscriptionCollection> {
}

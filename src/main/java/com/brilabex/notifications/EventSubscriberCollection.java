/*
 * Concurrent map from subscriber id to that subscriber's subscription context.
 */
package com.brilabex.notifications;

import java.util.concurrent.ConcurrentHashMap;

public class EventSubscriberCollection extends ConcurrentHashMap<Integer, EventSubscriptionContext> {

}

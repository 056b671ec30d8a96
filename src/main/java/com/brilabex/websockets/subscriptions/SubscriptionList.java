/*
 * Set of subscribed event names under one thing name, so duplicate names collapse to one entry.
 */
package com.brilabex.websockets.subscriptions;

import java.util.HashSet;

public class SubscriptionList extends HashSet<String> {
}

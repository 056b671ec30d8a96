/*
 * Same thing-to-event subscriber index under its own type, adding nothing.
 */
package com.brilabex.websockets.subscriptions;

public class WildcardSubscriptionCollection extends ThingSubscriptionCollection {
}

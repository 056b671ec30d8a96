/*
 * Reuses the thing-to-event subscriber index, adding no behavior of its own.
 */
package com.brilabex.websockets.subscriptions;

public class ThingTemplateSubscriptionCollection extends ThingSubscriptionCollection {
}

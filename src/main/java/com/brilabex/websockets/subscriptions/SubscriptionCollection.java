/*
 * One subscriber's subscriptions, mapping thing name to subscribed event names. It also exposes
 * that subscriber's ID, format flag and WebSocket session, which the manager uses to send
 * notifications.
 */
package com.brilabex.websockets.subscriptions;

import com.brilabex.webservices.websockets.EventSubscriptions;

import java.util.HashMap;

import javax.websocket.Session;

public class SubscriptionCollection extends HashMap<String, SubscriptionList> {

    private final EventSubscriptions subscriber;

    public SubscriptionCollection(EventSubscriptions subscriber) {
        super();
        this.subscriber = subscriber;
    }

    public boolean isLiteFormat() {
        return subscriber.isLiteFormat();
    }

    public int getId() {
        return subscriber.getId();
    }

    public Session getOutbound() {
        return subscriber.getOutbound();
    }
}

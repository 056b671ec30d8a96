/*
 * Pairs one subscriber with its four subscription collections, each mapping a thing, shape,
 * template or wildcard name to event names. The manager reads these collections when it adds the
 * subscriber and again when it removes it. Removal therefore deletes only the pairs they hold at
 * that moment. getId, isLiteFormat and handleNotification pass straight through to the subscriber.
 */
package com.brilabex.notifications;

public class EventSubscriptionContext {
	private final SubscriptionCollection _thingSubscriptions;
	private final SubscriptionCollection _thingShapeSubscriptions;
	private final SubscriptionCollection _thingTemplateSubscriptions;
	private final SubscriptionCollection _wildcardSubscriptions;
	private final IEventSubscriber _subscriber;
	
	public EventSubscriptionContext(IEventSubscriber subscriber, SubscriptionCollection things, SubscriptionCollection thingShapes, SubscriptionCollection thingTemplates, SubscriptionCollection wildcards ) {
		_subscriber = subscriber;
		_thingSubscriptions = things;
		_thingShapeSubscriptions = thingShapes;
		_thingTemplateSubscriptions = thingTemplates;
		_wildcardSubscriptions = wildcards;
	}
	
	public boolean isLiteFormat() {
		return _subscriber.isLiteFormat();
	}
	
	public IEventSubscriber getSubscriber() {
		return _subscriber;
	}
	
	public int getId() {
		return _subscriber.getId();
	}
	
	public void handleNotification(String message) {
		_subscriber.handleNotification(message);
	}
	
	public SubscriptionCollection getThingSubscriptions() {
		return _thingSubscriptions;
	}
	
	public SubscriptionCollection getThingShapeSubscriptions() {
		return _thingShapeSubscriptions;
	}

	public SubscriptionCollection getThingTemplateSubscriptions() {
		return _thingTemplateSubscriptions;
	}
	
	public SubscriptionCollection getWildcardSubscriptions() {
		return _wildcardSubscriptions;
	}
}

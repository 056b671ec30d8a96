/*
 * Keeps, per Rhino Context, a one-shot link from each change publisher to a single subscriber and
 * the property it was bound under. The static helpers fetch the instance stored as a thread-local
 * under BINDING_CONTEXT_NAME, so it must be stored there before either helper is called. Otherwise
 * the lookup yields null and the call fails with a NullPointerException. notify removes each link
 * as it fires, so a subscriber hears from a publisher once per binding.
 */
package com.brilabex.dsl.engine.adapters;

import ch.qos.logback.classic.Logger;

import com.brilabex.cache.values.Tuple2;
import com.brilabex.logging.LogUtilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Context;

public class BindingContext {

	protected static Logger logger = LogUtilities.getInstance().getApplicationLogger(BindingContext.class);
	
	/**
	 * Key under which the BindingContext is stored in the Rhino Context's thread-locals.
	 */
	public static String BINDING_CONTEXT_NAME = "BindingContextMapName";
	
	/**
	 * Holds one entry per publisher. Key equality follows the publisher's equals and hashCode,
	 * such as those of BaseAdapter.
	 */
	Map<ChangeStatePublisher,Tuple2<String,ChangeStateListener>> map;
	
	public BindingContext() {
		map = new HashMap<>();
	}
	
	public static void addMappingToContext(ChangeStatePublisher publisher, ChangeStateListener subscriber, String propName) {
		BindingContext bindingContext = (BindingContext) Context.getCurrentContext().getThreadLocal(BINDING_CONTEXT_NAME);
		bindingContext.addMapping(publisher, subscriber, propName);
	}
	
	public static void notifyInContext(ChangeStatePublisher publisher){
		BindingContext bindingContext = (BindingContext) Context.getCurrentContext().getThreadLocal(BINDING_CONTEXT_NAME);
		bindingContext.notify(publisher);
	}
	
	private void addMapping(ChangeStatePublisher publisher, ChangeStateListener subscriber, String propName) {
		
		// Bindings without a property name are ignored.
		if(propName==null)
			return;
		
		 Tuple2<String,ChangeStateListener> subscriberTuple = new Tuple2<>(propName,subscriber);
		
		// drop other publishers already bound to the same subscriber and property
		Set<ChangeStatePublisher> keysToRemove = new HashSet<>();
		for(Map.Entry<ChangeStatePublisher, Tuple2<String, ChangeStateListener>> entry : map.entrySet()) {
			if(entry.getKey().equals(publisher)) {
				continue;
			}
			
			Tuple2<String,ChangeStateListener> existingTuple = entry.getValue();
			
			if(existingTuple.equals(subscriberTuple)) {
				keysToRemove.add(entry.getKey());
			}
		}
		
		for(ChangeStatePublisher key : keysToRemove) {
			map.remove(key);
		}
		
		// An existing binding for this publisher is kept, not replaced by the new subscriber.
		if(!map.containsKey(publisher)){
			map.put(publisher, subscriberTuple);
		}
	}
	
	private void notify(ChangeStatePublisher publisher) {
		if(null == publisher) {
			logger.warn("Publisher was null. Skipping trying to notify any subscribers.");
			return;
		}
		
		// Removing the entry before notifying makes the binding fire only once. The subscriber
		// gets the property name, a null object to update, and the publisher as the new value.
		Tuple2<String,ChangeStateListener> subscriberPair = map.remove(publisher);
		
		
		if(subscriberPair!=null){
			ChangeStateListener subscriber = subscriberPair._2;
			if(subscriber!=null)
				subscriber.notifyOnChange(subscriberPair._1, null, publisher);
		}
	}
}

/*
 * Set of subscriber ids. Adding an id already present changes nothing, and the count is the set
 * size.
 */
package com.brilabex.notifications;

import java.util.HashSet;

public class EventSubscriberList extends HashSet<Integer> {
	
	public void addSubcriber(Integer id) {
		add(id);
	}
	
	public void removeSubscriber(Integer id)  {
		remove(id);
	}
	
	public int getSubscriberCount() {
		return size();
	}
}

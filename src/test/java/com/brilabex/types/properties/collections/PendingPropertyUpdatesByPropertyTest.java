/*
 * A single-threaded test that forces a race: a subclassed list starts a producer inside its own
 * drain, so an update is queued just after the list was emptied. The update must still be reported
 * as pending.
 */
package com.brilabex.types.properties.collections;

import static org.junit.Assert.assertTrue;

import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.types.properties.PropertyValue;

import org.junit.Test;

/** An update queued while a drain finds the property's list empty stays pending. */
public class PendingPropertyUpdatesByPropertyTest {

	@Test
	public void updateQueuedDuringAnEmptyDrainStaysPending() throws Exception {
		PendingPropertyUpdatesByProperty updates = new PendingPropertyUpdatesByProperty();
		Thread producer = new Thread(() -> updates.queuePropertyUpdate(new PropertyValue("status", new VTQ(new StringPrimitive("on")))));
		updates.put("status", new PropertyValueList() {
			@Override
			public PropertyValueList drain() {
				PropertyValueList drained = super.drain();
				producer.start();
				try {
					// The bounded wait lets the drain continue after half a second if
					// queuePropertyUpdate blocks on something the drain holds.
					producer.join(500);
				} catch (InterruptedException e) {
				}
				return drained;
			}
		});
		updates.drainPendingPropertyUpdates();
		// The unbounded join makes sure the queued update has landed before the assertion.
		producer.join();
		assertTrue(updates.hasPendingUpdates());
	}
}

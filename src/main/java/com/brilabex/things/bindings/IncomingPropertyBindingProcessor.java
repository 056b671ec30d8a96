package com.brilabex.things.bindings;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.things.Thing;

/**
 * Handles bindings that other things hold with this thing as their source.
 */
public class IncomingPropertyBindingProcessor {

	private Thing _thing;
	
	public IncomingPropertyBindingProcessor(Thing thing) {
		_thing = thing;
	}
	
	public Thing getThingReference() {
		return _thing;
	}
	
	/**
	 * Deactivates the bindings that other things hold to this thing.
	 */
	public void deactivatePropertyBinders() {
		// Each binder drops only those bindings whose source thing name equals this thing's name.
		for(EntityReference thingReference : ThingUtilities.getPropertyBinders(getThingReference())) {
			Thing thing = (Thing) thingReference.getReference();
			
			// skip binders that could not be resolved
			if (thing != null) {
				thing.getOutgoingPropertyBindingProcessor().deactivatePropertyBindingsForThing(_thing.getName());
			}
		}
	}
	
	/**
	 * Activates the bindings that other things hold to this thing.
	 */
	public void activatePropertyBinders() {
		// The binder's own enabled or running state is not checked here; activatePropertyBinding
		// checks both things.
		for(EntityReference thingReference : ThingUtilities.getPropertyBinders(getThingReference())) {
			Thing thing = (Thing) thingReference.getReference();

			// skip binders that could not be resolved
			if (thing != null) {
				thing.getOutgoingPropertyBindingProcessor().activatePropertyBindingsForThing(_thing.getName());
			}
		}
	}
}

/*
 * Connects one thing's local property bindings to source properties on other things. Activating a
 * binding finds the source thing and registers a PropertyBindingTarget on the source property. It
 * then copies the source's current value, time and quality into the bound property. Deactivating a
 * binding removes that target using this thing's name. The bulk calls act only while this thing is
 * enabled and running, and the per-thing calls handle only the bindings whose source thing name
 * matches. assignBindings attaches each binding object to the local property whose name is its
 * key.
 */
package com.brilabex.things.bindings;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.things.Thing;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.PasswordPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.HashSet;

import org.slf4j.Logger;

public final class OutgoingPropertyBindingProcessor
{

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(OutgoingPropertyBindingProcessor.class);
	
	/**
	 * This is the destination thing, which owns the bindings and receives the writes made through
	 * each registered target.
	 */
	private Thing _thing;
		
	public OutgoingPropertyBindingProcessor(Thing thing)
	{
		_thing = thing;
	}
	
	public EntityReferenceCollection getBoundThingList()
	{
		// The set removes duplicates, so a source thing used by several bindings appears once. The
		// order follows HashSet iteration and is not fixed.
		HashSet<String> boundThingNames = new HashSet<>();
				
		for(LocalPropertyBinding binding : _thing.getEffectiveLocalPropertyBindings().values())
		{
			boundThingNames.add(binding.getSourceThingName());
		}
		
		EntityReferenceCollection boundThings = new EntityReferenceCollection();
		
		for(String name : boundThingNames)
		{
			boundThings.addMember(new EntityReference(name, RelationshipTypes.BrilabexRelationshipTypes.Thing));
		}		

		return boundThings;
}
	
	public void deactivatePropertyBindings() {
	    
	    // Both guards must pass. A disabled or stopped thing returns here without removing any
	    // targets.
	    if(!_thing.isEnabled()) {
	        return;
	    }
	    
	    if(!_thing.isRunning()) {
            return;
        }

	    for (LocalPropertyBinding propertyBinding : _thing.getEffectiveLocalPropertyBindings().values()) {
	    	deactivatePropertyBinding(propertyBinding);
	    }
	}
 
	public void activatePropertyBindings()
	{
	    if(!_thing.isEnabled()) {
            return;
        }
	    
	    if(!_thing.isRunning()) {
	        return;
	    }
	    
		// Each binding is activated on its own, and a failure in one is caught inside
		// activatePropertyBinding, so the loop continues.
		for(LocalPropertyBinding propertyBinding : _thing.getEffectiveLocalPropertyBindings().values()) {
			activatePropertyBinding(propertyBinding);
		}        
	}
	
	/**
	 * The per-thing methods do no enabled or running check of their own. For activation,
	 * activatePropertyBinding checks both things itself.
	 */
	public void deactivatePropertyBindingsForThing(String thingName) {
        for(LocalPropertyBinding propertyBinding : _thing.getEffectiveLocalPropertyBindings().values())
        {
            // The match is an exact, case-sensitive string comparison on the source thing name.
            if(propertyBinding.getSourceThingName().equals(thingName)) {
            	deactivatePropertyBinding(propertyBinding);
            }
        }
    }
	 
	public void activatePropertyBindingsForThing(String thingName)
	{		
		for(LocalPropertyBinding propertyBinding : _thing.getEffectiveLocalPropertyBindings().values())
		{
			if(propertyBinding.getSourceThingName().equals(thingName)) {
				activatePropertyBinding(propertyBinding);
			}
		}
	}
	
	public void activatePropertyBinding(LocalPropertyBinding propertyBinding) {
		if(_logger.isDebugEnabled()) {
			_logger.debug("Activating propertyBinding for " + propertyBinding.getName());
		}

		// A binding whose source is this same thing is refused and logged, and no target is
		// registered.
		if(propertyBinding.getSourceThingName().equals(_thing.getName())) {
			_logger.error("Invalid PropertyBinding in " + propertyBinding.getSourceThingName() + " : Cannot Bind To Yourself");
			return;
		}

		Thing boundThing = ThingUtilities.findThingDirect(propertyBinding.getSourceThingName());
		if(boundThing != null) {
			//Check that the Source and Destination Thing are Enabled and Running
			if(boundThing.isEnabled() && _thing.isEnabled() && boundThing.isRunning() && _thing.isRunning()) {													    
				try {
					PropertyBindingTarget bindingTarget = new PropertyBindingTarget();
					bindingTarget.setThing(_thing);
					bindingTarget.setThingName(_thing.getName());
					bindingTarget.setPropertyName(propertyBinding.getName());

					ThingProperty sourceProperty = boundThing.internalGetProperty(propertyBinding.getSourceName());					
					if (sourceProperty != null) {
					    
					    // The target is registered before the initial copy, and registration
					    // happens even when the source property currently has no value.
					    sourceProperty.addBindingTarget(bindingTarget);
					    
					    // A null source value is not copied, so the destination property keeps
					    // whatever value it already had.
					    if (sourceProperty.getValue() != null)  {
	                        IPrimitiveType sourcePropertyValue = sourceProperty.getValue();
	                        
	                        // A Password value is passed on as a StringPrimitive holding its encrypted value.
	                        if (sourcePropertyValue != null) {	                            
                                if(BaseTypes.PASSWORD.equals(sourcePropertyValue.getBaseType())) {                                
                                   sourcePropertyValue = new StringPrimitive( ((PasswordPrimitive) sourcePropertyValue).getEncryptedValue() );
		                        }
	                            
	                        }
	                        
	                        boolean forceOverwriteCurrentValue = true;
	                        // The copied VTQ carries the source's own time and quality, not the
	                        // moment of activation.
	                        _thing.setPropertyVTQ(propertyBinding.getName(), new VTQ(sourcePropertyValue, sourceProperty.getTime(), sourceProperty.getQuality()), false, true, true,forceOverwriteCurrentValue);
					    }					    
					} else {
						_logger.error("Invalid Source Property For Binding: " + propertyBinding.getSourceThingName() + ":" + propertyBinding.getSourceName());
					}
				} catch (Exception ex) {
					// Any exception from registration or the initial copy is logged without its
					// message and is not rethrown.
					_logger.error("Error notifying things of propertyBinding changes on activate: "+ _thing.getName() +" property " + propertyBinding.getSourceName());
				}
			} else {
				// This branch runs when at least one condition failed. If the source is enabled
				// and running, the fault lies with the destination; otherwise the source is
				// reported, with enabled checked before running.
				if(boundThing.isEnabled() && boundThing.isRunning()) {
					if(!_thing.isEnabled()) {
						_logger.warn("Destination Thing in PropertyBinding Was Not Enabled: " + _thing.getName());
					} else {
						_logger.warn("Destination Thing in PropertyBinding Was Not Running: " + _thing.getName());
					}
				} else {
					if(!boundThing.isEnabled()) {
						_logger.warn("Thing in PropertyBinding Was Not Enabled: " + propertyBinding.getSourceThingName());
					} else {
						_logger.warn("Thing in PropertyBinding Was Not Running: " + propertyBinding.getSourceThingName());			
					}
				}
			}

		} else {
			_logger.error("Invalid Thing in PropertyBinding: " + propertyBinding.getSourceThingName());
		}
	}
	
	public void deactivatePropertyBinding(LocalPropertyBinding propertyBinding) {
	    if(_logger.isDebugEnabled()) {
            _logger.debug("Deactivating propertyBinding for " + propertyBinding.getName());
        }
        
        // Unlike activation, deactivation checks neither thing's enabled or running state, so
        // targets are removed even from a stopped source.
        Thing boundThing = ThingUtilities.findThingDirect(propertyBinding.getSourceThingName());
        if(boundThing != null) {
                try {            
                    ThingProperty sourceProperty = boundThing.internalGetProperty(propertyBinding.getSourceName());
                    if (sourceProperty != null) {
                        sourceProperty.removeBindingTarget(_thing.getName(), PropertyBindingTarget.class);
                    }
                } catch (Exception ex) {
                    _logger.error("Error notifying things of propertyBinding changes on deactivate: "+ _thing.getName() +" to " + boundThing.getName() + " property " + propertyBinding.getSourceName());
                }
        } else {
            _logger.error("Invalid Thing in PropertyBinding: " + propertyBinding.getSourceThingName());
        }
	}
	
	public void assignBindings() throws Exception 
	{ 	    
        // Bindings are keyed by local property name. A key with no matching property only logs a
        // warning, and the remaining bindings are still assigned.
        LocalPropertyBindingCollection bindings = _thing.getEffectiveLocalPropertyBindings();
        for(String boundPropertyName : bindings.keySet()) 
        {
            ThingProperty boundProperty = _thing.internalGetProperty(boundPropertyName);
            if (boundProperty != null) {
            	boundProperty.setBinding(bindings.get(boundPropertyName));
            } else {
                _logger.warn("Found orphan local property binding for thing {} property {}. Orphan local property bindings can be removed by calling RemoveLocalPropertyBinding service", _thing.getName(), boundPropertyName);
            }
        }    
	}    
}

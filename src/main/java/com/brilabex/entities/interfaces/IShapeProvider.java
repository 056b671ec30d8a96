/*
 * Declares the shape-related view of a persistable entity. There are four binding kinds: remote
 * event, remote service, local property and remote property. Each kind has a collection getter, a
 * lookup by binding name and a setter, and the two property kinds also offer an effective
 * collection. It also answers whether a property, service or event definition exists, in plain and
 * Local forms. Finally it exposes the entity reference, name, relationship type, and the instance
 * shape with its setter.
 */
package com.brilabex.entities.interfaces;

import com.brilabex.entities.EntityReference;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.bindings.RemoteEventBinding;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.thingshape.ThingShapeInstance;

@BrilabexExtensionApiClass(since = {6,6})
public interface IShapeProvider extends IPersistable {
	
	RemoteEventBindingCollection getRemoteEventBindings();
	
	RemoteEventBinding getRemoteEventBinding(String bindingName);
	
	void setRemoteEventBindings(RemoteEventBindingCollection bindings);
	
	RemoteServiceBindingCollection getRemoteServiceBindings();
	
	RemoteServiceBinding getRemoteServiceBinding(String bindingName);
	
	void setRemoteServiceBindings(RemoteServiceBindingCollection bindings);
	
	LocalPropertyBindingCollection getLocalPropertyBindings();
	
	LocalPropertyBinding getLocalPropertyBinding(String bindingName);
	
	// Only the two property binding kinds offer an effective collection alongside the plain one.
	LocalPropertyBindingCollection getEffectiveLocalPropertyBindings();
	
	void setLocalPropertyBindings(LocalPropertyBindingCollection bindings);
	
	RemotePropertyBindingCollection getRemotePropertyBindings();
	
	RemotePropertyBinding getRemotePropertyBinding(String bindingName);
	
	RemotePropertyBindingCollection getEffectiveRemotePropertyBindings();
	
	void setRemotePropertyBindings(RemotePropertyBindingCollection bindings);
	
	// Each definition check below comes in a plain form and a Local form, for properties, services
	// and events.
	boolean hasPropertyDefinition(String name);
	
	boolean hasServiceDefinition(String name);
	
	boolean hasEventDefinition(String name);
	
	boolean hasLocalPropertyDefinition(String name);
	
	boolean hasLocalServiceDefinition(String name);
	
	boolean hasLocalEventDefinition(String name);
	
	EntityReference getEntityReference();

    // Redeclares getName so that it is marked as extension API on this interface.
    @BrilabexExtensionApiMethod(since = {6,6})
	String getName();

    @BrilabexExtensionApiMethod(since = {6,6})
    RelationshipTypes.BrilabexRelationshipTypes getEntityType();

    @BrilabexExtensionApiMethod(since = {6,6})
    ThingShapeInstance getInstanceShape();

	// Counterpart of getInstanceShape; the parameter is named entity but takes a
	// ThingShapeInstance.
	void setInstanceShape(ThingShapeInstance entity);
}

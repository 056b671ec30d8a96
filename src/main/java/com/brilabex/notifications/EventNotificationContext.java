/*
 * Captures, when it is built, a reference to a thing and the collections of thing shapes and thing
 * templates that thing implements. Listeners that receive an event can then see the source thing
 * and what it inherits from.
 */
package com.brilabex.notifications;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.things.Thing;

public class EventNotificationContext
{
    protected EntityReference _thing;
    
    protected EntityReferenceCollection _thingShapes;
    
    protected EntityReferenceCollection _thingTemplates;
    
    public
    EventNotificationContext(Thing thing)
    {
        this._thing = new EntityReference(thing);
        this._thingShapes = thing.getAllImplementedThingShapes();
        this._thingTemplates = thing.getAllImplementedThingTemplates();
    }
    
    public EntityReference
    getThingReference()
    {
        return this._thing;
    }
    
    public EntityReferenceCollection
    getThingShapeReferences()
    {
        return this._thingShapes;
    }
    
    public EntityReferenceCollection
    getThingTemplateReferences()
    {
        return this._thingTemplates;
    }
}

/*
 * Finds the Things that implement a thing template and creates a new Thing from a template by
 * name. Creation checks the name, rejects a Thing name already in use and requires the template to
 * exist. It then builds the Thing disabled, registers it either persistently or not, and only then
 * enables and activates it and sets up its relationships.
 */
package com.brilabex.entities.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.thingtemplates.ThingTemplate;

@BrilabexExtensionApiClass(since={6, 6}, canInstantiate=true)
public final class ThingTemplateUtilities
{
    private ThingTemplateUtilities(){}
    
    // Delegates to the entity manager's implementation lookup for Thing entities, using a
    // reference built from the template.
    @BrilabexExtensionApiMethod(since={6, 6})
    public static EntityReferenceCollection getAllImplementingThings(ThingTemplate template)
    {
        return BrilaBexEntityManager.getInstance().getImplementingEntities(new EntityReference(template), RelationshipTypes.BrilabexRelationshipTypes.Thing);
    }

    // Same lookup for callers that already hold a reference.
    @BrilabexExtensionApiMethod(since={9, 1})
    public static EntityReferenceCollection getAllImplementingThings(EntityReference templateRef)
    {
        return BrilaBexEntityManager.getInstance().getImplementingEntities(templateRef, RelationshipTypes.BrilabexRelationshipTypes.Thing);
    }

    /**
     * Creates a Thing from a Thing Template
     * 
     * @param name The name of the Thing to create
     * @param thingTemplateName The name of the Thing Template to use
     * 
     * @return The created Thing
     * @throws Exception If Thing Template isn't found or Thing name conflicts with an existing Thing
     */
    @BrilabexExtensionApiMethod(since={6, 6})
    public static Thing createThingFromTemplate(String thingTemplateName, String name, String description, boolean persistent) throws Exception
    {

        // A missing name throws IllegalArgumentException, before any name-format or existence
        // check.
        if (StringUtilities.isNullOrEmpty(name))
        {
            throw new IllegalArgumentException("No name provided in CreateThing");
        }

        // Check on the name
        EntityUtilities.validateEntityName(name);

        ThingManager thingManager = ThingManager.getInstance();
        // The duplicate check runs before the template lookup, so a taken name is reported even
        // when the template does not exist.
        Thing existingThing = thingManager.getEntity(name);
        if (existingThing != null)
        {
            throw new InvalidRequestException("Thing [" + name + "] already exists",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        ThingTemplate thingTemplate = ThingTemplateManager.getInstance().getEntity(thingTemplateName);

        if (thingTemplate == null)
        {
            throw new InvalidRequestException("Thing Template [" + thingTemplateName + "] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        // The Thing is built and initialized while disabled; createThingInstance returns the
        // object used from then on.
        Thing thing = new Thing();
        thing.setName(name);
        if(description == null) {
            description = "";
        }
        thing.setDescription(description);
        thing.setThingTemplateName(thingTemplate.getName());
        thing.getAspects().setBooleanAspect("isSystemObject", false);
        thing.initializeEntity(ContextType.NONE);
        thing.setEnabled(false);
        thing = ThingUtilities.createThingInstance(thing);
        // Configuration is set on the returned instance, from clone() of the template's data
        // rather than from the template's own object.
        thing.setConfigurationData(thingTemplate.getConfigurationData().clone());
        // A persistent Thing goes through createEntity with a change message; otherwise
        // validateAndCreateThing is called with false.
        if(persistent)
        {
            thingManager.createEntity(thing, "Thing " + name + " created programatically", true);
        }
        else
        {
            thingManager.validateAndCreateThing(thing, false);
        }
        // Initialized a second time after registration, then enabled and activated before its
        // relationships are set up.
        thing.initializeEntity(ContextType.NONE);
        thing.setEnabled(true);
        thing.activate();

        // Initialize relationships of the new thing
        BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(thing);
        BrilaBexEntityManager.getInstance().initializeImplementationRelationshipsForEntity(thing);
        RelationshipSubsystem.initializeRelationshipsForEntity(thing);

        return thing;
    }
}

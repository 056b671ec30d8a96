/*
 * Gateway thing built on RemoteThing that adds one private, local-only service,
 * SaveTransientThing, which asks the ThingManager singleton to persist this thing as a transient
 * thing.
 */
package com.brilabex.things.connected;

import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.system.managers.ThingManager;

/**
 * An implementing SDKGateway will have access to unique APIs we need in order to manage transient Remote Things.
 */
@BrilabexImplementedShapeDefinitions(shapes = @BrilabexImplementedShapeDefinition( name = "Gateway" ))
@BrilabexBaseTemplateDefinition(name = "RemoteThing")
public class SDKGateway extends RemoteThing
{
    @BrilabexServiceDefinition
    (
            isLocalOnly = true,
            name = "SaveTransientThing",
            description = "Save a transient remote thing",
            category = "Configuration",
            isPrivate = true
    )
    @BrilabexExtensionApiMethod(since = { 7, 4 })
    public void SaveTransientThing() throws Exception
    {
        // The gateway passes itself, so the service persists only the thing it is called on.
        ThingManager.getInstance().persistTransientThing(this);
    }
}

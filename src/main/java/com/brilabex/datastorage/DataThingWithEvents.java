/*
 * Adds event declarations to DataThing without new behavior: Add, Delete and Update carry the
 * EntryChangeEvent data shape, and CommentAdd carries EntryCommentEvent, so subclasses get these
 * events along with the persistence provider handling.
 */
package com.brilabex.datastorage;

import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.persistence.common.ServiceProvider;

@BrilabexEventDefinitions(events =
{
		@BrilabexEventDefinition( name = "Add", description = "Entry added", dataShape="EntryChangeEvent"),
		@BrilabexEventDefinition( name = "Delete", description = "Entry deleted", dataShape="EntryChangeEvent"),
		@BrilabexEventDefinition( name = "Update", description = "Entry updated", dataShape="EntryChangeEvent"),
        @BrilabexEventDefinition( name = "CommentAdd", description = "Entry added", dataShape = "EntryCommentEvent"),
})

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public abstract class DataThingWithEvents<SP extends ServiceProvider> extends DataThing<SP>
{
	
}

/*
 * Moves ThingGroups between storage and memory through document models from the driver.
 * fromStorage reads the model for an id and returns its populated entity; toStorage fills a model
 * from the entity, persists it and returns its id.
 */
package com.brilabex.thinggroups;

import com.brilabex.persistence.documentmodel.IDocumentModelDriver;
import com.brilabex.persistence.documentmodel.RootEntityDocumentModelProvider;
import com.brilabex.persistence.documentmodel.ThingGroupDocumentModel;
import com.brilabex.persistence.provider.IThingGroupModelProvider;

public class ThingGroupDocumentModelProvider extends RootEntityDocumentModelProvider<ThingGroup>
        implements IThingGroupModelProvider
{

    public ThingGroupDocumentModelProvider(IDocumentModelDriver driver)
    {
        super(driver);
    }

    @Override
    public ThingGroup fromStorage(String id) throws Exception
    {
        // getDocumentModel must return a ThingGroupDocumentModel for ThingGroup, and readEntity
        // must run before getEntityObject or the entity is unpopulated.
        ThingGroupDocumentModel model = (ThingGroupDocumentModel)getDocumentModel(id, ThingGroup.class);
        model.readEntity();
        return model.getEntityObject();
    }

    @Override
    public String toStorage(ThingGroup entity) throws Exception {
        ThingGroupDocumentModel model = (ThingGroupDocumentModel)getDocumentModel(entity.getID(), entity);
        model.writeEntity();
        model.toStorage();
        return model.getId();
    }


}

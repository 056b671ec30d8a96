/*
 * Adapts the generic thing document model to DataThing entities, making sure the entity handed out
 * or read back carries the document's id.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.datastorage.DataThing;
import com.brilabex.entities.RootEntity;

public class DataThingDocumentModel extends ThingDocumentModel
{
    public DataThingDocumentModel(String id, Class<? extends RootEntity> entityClass) throws Exception
    {
        super(id, entityClass);
    }

    public DataThingDocumentModel(String id, RootEntity entity)
    {
        super(id, entity);
    }

    @Override
    public DocumentModel readEntity() throws Exception
    {
        // The cast comes before the base read, so a wrapped entity that is not a DataThing fails
        // before any data is read.
        DataThing dataThing = (DataThing)getEntity();
        super.readEntity();
        // After the base read fills the entity, its ID is overwritten with this model's id.
        dataThing.setID(_id);
        
        return this;
    }

    @Override
    public DocumentModel writeEntity() throws Exception
    {
        super.writeEntity();
        
        return this;
    }

    @Override
    public DataThing getEntityObject()
    {
        // The model id is stamped onto the entity on every call before it is returned.
        getEntity().setID(getId());
        return (DataThing) getEntity();
    }
}

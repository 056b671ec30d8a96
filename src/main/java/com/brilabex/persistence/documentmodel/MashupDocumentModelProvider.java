/*
 * Loads and saves Mashup entities through MashupDocumentModel. Loading obtains a model, reads it
 * and returns its entity. Saving writes the entity into the model, persists it and returns the
 * model id. Previews are read straight from the driver.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.IMashupModelProvider;
import com.brilabex.types.BaseTypes;
import com.brilabex.ux.mashups.Mashup;

class MashupDocumentModelProvider extends RootEntityDocumentModelProvider<Mashup> implements IMashupModelProvider
{
    MashupDocumentModelProvider(IDocumentModelDriver driver)
    {
        super(driver);
    }

    public Mashup fromStorage(String id) throws Exception
    {
        MashupDocumentModel model = (MashupDocumentModel)getDocumentModel(id, Mashup.class);
        model.readEntity();
        return model.getEntityObject();
    }

    public String toStorage(Mashup entity) throws Exception
    {
        MashupDocumentModel model = (MashupDocumentModel)getDocumentModel(entity);
        model.writeEntity();
        model.toStorage();
        return model.getId();
    }

    public byte[] getPreview(String id) throws Exception
    {
        // Asks the driver for the preview as a BLOB, passing an empty byte array as the default
        // value.
        return (byte[])getDriver().getPropertyValue(id, "preview", new byte[0], BaseTypes.BLOB);
    }
}

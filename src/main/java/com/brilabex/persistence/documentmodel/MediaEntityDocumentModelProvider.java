/*
 * Gives callers a storage API for MediaEntity by pairing each call with a MediaEntityDocumentModel
 * from getDocumentModel. Loading builds the entity from the stored values; saving fills the
 * property map, persists it and returns the model's id. Raw content bytes are fetched from the
 * driver by id without building a model.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.IMediaEntityModelProvider;
import com.brilabex.ux.media.MediaEntity;

public class MediaEntityDocumentModelProvider extends RootEntityDocumentModelProvider<MediaEntity>
        implements IMediaEntityModelProvider {
    MediaEntityDocumentModelProvider(IDocumentModelDriver pDriver) {
        super(pDriver);
    }

    @Override
    public MediaEntity fromStorage(String pId) throws Exception {
        MediaEntityDocumentModel model = (MediaEntityDocumentModel) getDocumentModel(pId, MediaEntity.class);
        model.readEntity();
        return model.getEntityObject();
    }

    @Override
    public String toStorage(MediaEntity pEntity) throws Exception {
        MediaEntityDocumentModel model = (MediaEntityDocumentModel) getDocumentModel(pEntity.getID(), pEntity);
        model.writeEntity();
        // writeEntity must run first, because toStorage persists whatever the property map holds
        // at that point.
        model.toStorage();
        return model.getId();
    }

    public String toStorageForPrePPBMigration(MediaEntity pEntity) throws Exception {
        MediaEntityDocumentModel model = (MediaEntityDocumentModel) getDocumentModel(pEntity.getID(), pEntity);
        model.writeEntityForPrePPBMigration();
        model.toStorage();
        return model.getId();
    }

    @Override
    public byte[] getContent(String pId) throws Exception {
        return getDriver().getMediaEntityContent(pId);
    }
}

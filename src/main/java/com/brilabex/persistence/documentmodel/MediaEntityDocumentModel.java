/*
 * Maps a MediaEntity to and from a stored document: the build methods copy the model's id and the
 * shared root-entity properties from a value collection into the wrapped entity, and the write
 * methods fill the property map with those root properties only. Saving takes two steps: after the
 * inherited toStorage persists the document, any imported content on the entity is handed to the
 * driver under the entity's ID and then cleared from the entity.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.entities.RootEntity;
import com.brilabex.ux.media.MediaEntity;

public class MediaEntityDocumentModel extends DocumentModel {

    public MediaEntityDocumentModel(String id, Class<? extends RootEntity> pWrapEntity) throws Exception {
        super(id, pWrapEntity);
    }

    public MediaEntityDocumentModel(String id, RootEntity pWrappedEntity) {
        super(id, pWrappedEntity);
    }

    @Override
    public DocumentModel buildModel(EntityValueCollection pProps, boolean checkSafeFields) throws Exception {
        super.buildModel(pProps, checkSafeFields);
        setBuildModelInitialized(checkSafeFields);
        MediaEntity entity = (MediaEntity) getEntity();
        entity.setID(_id);
        readRootEntityProperties(pProps, entity);
        return this;
    }

    @Override
    public DocumentModel buildPrePPBMigratedModel(EntityValueCollection pProps, boolean checkSafeFields)
            throws Exception {
        // Same as buildModel, except that the root properties are read through the
        // pre-PPB-migrated reader.
        super.buildPrePPBMigratedModel(pProps, checkSafeFields);
        setBuildModelInitialized(checkSafeFields);
        MediaEntity entity = (MediaEntity) getEntity();
        entity.setID(_id);
        readPrePPBMigratedRootEntityProperties(pProps, entity);
        return this;
    }

    @Override
    public DocumentModel readEntity() throws Exception {
        return buildModel(getValueCollection(), false);
    }

    @Override
    public DocumentModel writeEntity() throws Exception {
        writeRootEntity();
        return this;
    }

    public DocumentModel writeEntityForPrePPBMigration() throws Exception {
        // Produces exactly the same property map as writeEntity.
        writeRootEntity();
        return this;
    }

    @Override
    public MediaEntity getEntityObject() {
        // Stamps the model's id onto the entity before returning it, so the caller sees the id the
        // model was built or saved under.
        _entity.setID(this.getId());
        return (MediaEntity) _entity;
    }

    private void updateImportedContent() throws Exception {
        IDocumentModelDriver driver = this.getDriver();
        // Runs only after the document save in toStorage, so the content is keyed by the same ID
        // the entity was saved under.
        driver.setMediaEntityContent(_entity.getID(), _entity.getImportedContent());
        _entity.clearImportedContent();
    }

    @Override
    public DocumentModel toStorage() throws Exception {
        DocumentModel returnVal = super.toStorage();
        // The document is saved before the content, so if the save throws, no content reaches the
        // driver and the imported content stays on the entity.
        updateImportedContent();
        return returnVal;
    }
}

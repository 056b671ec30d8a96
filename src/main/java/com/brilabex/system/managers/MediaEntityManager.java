/*
 * Keeps the cached collection of media entities in step with storage and with each entity's SSO
 * resource provider registration. A single lazily built instance sets the collection and entity
 * relationship types, and the base class then drives loading, creation, update and deletion
 * through the handle methods here. A successful create or update writes to storage first and only
 * then puts the entity into the shared collection under its name. Deletion removes the entity from
 * storage, then from the collection, then clears its relationships and metrics. Loading and
 * version migration both walk every cached entity after the base class has filled the collection.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.documentmodel.MediaEntityDocumentModelProvider;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.ux.media.MediaEntity;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class MediaEntityManager extends BaseManager {
    /**
     * Volatile so that a thread seeing a non-null value in the unlocked check of getInstance also
     * sees a fully constructed manager.
     */
    private static volatile MediaEntityManager singleton = null;
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(MediaEntityManager.class);

    private MediaEntityManager() {
        super();
        _collectionType = RelationshipTypes.BrilabexRelationshipTypes.MediaEntities;
        _entityType = RelationshipTypes.BrilabexRelationshipTypes.MediaEntity;
        initializeAvatar();
    }

    @Override
    public MediaEntity getSkeletonInstance() throws Exception {
        return new MediaEntity();
    }

    /**
     * Double-checked locking: the outer check skips the class lock once the instance exists, and
     * the inner check stops two threads that both saw null from each building a manager.
     */
    public static MediaEntityManager getInstance() {
        if (singleton == null) {
            synchronized (MediaEntityManager.class) {
                if (singleton == null) {
                    singleton = new MediaEntityManager();
                }
            }
        }
        return singleton;
    }

    @Override
    public void initializeCollection(boolean migratePrePPBPasswords) {
        // The base class fills the collection first, and the loop below then prepares each loaded
        // entity.
        super.initializeCollection(migratePrePPBPasswords);
        for (RootEntity entity : this.getEntityCollection().values()) {
            MediaEntity mediaEntity = (MediaEntity) entity;
            // A failure on one entity is only logged, so the rest of the collection is still
            // initialized and registered, while the failing entity stays in the collection.
            try {
                // If initialization throws, addSSOResourceProvider is skipped for that entity.
                mediaEntity.initializeEntity(ContextType.NONE);
                mediaEntity.addSSOResourceProvider();
            } catch (Exception e) {
                _logger.error("Unable To Initialize Media Entity [" + mediaEntity.getName() + "] : " + e.getMessage());
            }
        }
    }    

    @Override
    public CompletableFuture<MediaEntity> fromJSON(JSONObject jsonObject, SerializationOptions options) {
        return MediaEntity.fromJSON(jsonObject, options);
    }

    @Override
    public CompletableFuture<MediaEntity> fromXML(Element element, SerializationOptions options) {
        return MediaEntity.fromXML(element, options);
    }

    @Override
    public IRootEntityModelProvider<MediaEntity> getModelProvider() throws Exception {
        return PlatformSubsystem.getModelProvider().getMediaEntityModelProvider();
    }

    @Override
    public MediaEntity getEntity(String name) {
        return (MediaEntity) super.getEntity(name);
    }

    @Override
    public MediaEntity getEntityDirect(String name) {
        return (MediaEntity) super.getEntityDirect(name);
    }

    @Override
    protected void handleDeleteOrPatchRemoveEntity(String mediaEntityName, ContextType contextType) throws Exception {
        // The cached instance is looked up by name because it is the one holding the registered
        // provider and metrics to release. A name that is not in the collection is rejected before
        // anything changes.
        MediaEntity mediaEntity = (MediaEntity) getEntityCollection().get(mediaEntityName);
        if (mediaEntity == null) {
            throw new Exception("MediaEntity " + mediaEntityName + " Does Not Exist - Cannot Delete");
        }
        // Runs before the try; if the delete later fails while the entity is still cached, the
        // provider is added back.
        mediaEntity.removeSSOResourceProvider();
        // Failures from here on are logged as a warning and rethrown to the caller.
        try {
            // Secondary operations leave storage untouched but still drop the entity from the
            // collection and release its relationships and metrics.
            if (!contextType.isSecondaryOperation())
                getModelProvider().deleteFromStorage(mediaEntity);
            getEntityCollection().remove(mediaEntityName);
            RelationshipSubsystem.clearRelationshipsForEntity(mediaEntity);
            mediaEntity.unregisterMetrics();
        } catch (Exception ex) {
            _logger.warn("Unable to delete mediaEntity: [" + mediaEntityName + "] " + ex.getMessage());
            // The provider is restored only when the failure happened before the entity left the
            // collection. Once the remove has run, a failure while clearing relationships or
            // metrics leaves the provider unregistered. The identity check also skips instances
            // that have since been replaced under the same name.
            if (getEntityCollection().get(mediaEntityName) == mediaEntity)
                mediaEntity.addSSOResourceProvider();
            // Only the message text of the original failure is carried into the new exception.
            throw new Exception("Unable to delete mediaEntity: [" + mediaEntityName + "] " + ex.getMessage());
        }
    }

    @Override
    protected void handlePrePatchInsertEntity(RootEntity entity) throws Exception {
        // Removing and then re-adding refreshes the SSO provider registration from the entity
        // being inserted by the patch.
        MediaEntity mediaEntity = (MediaEntity) entity;
        mediaEntity.removeSSOResourceProvider();        
        mediaEntity.addSSOResourceProvider();
    }

    @Override
    protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
        MediaEntity mediaEntity = (MediaEntity) entity;
        // The existingEntity argument is not used; the current instance is found by the new
        // entity's name instead. An unknown name fails before the provider or storage is touched.
        MediaEntity existingMediaEntity = (MediaEntity) getEntityCollection().get(mediaEntity.getName());
        if (existingMediaEntity == null) {
            throw new Exception("MediaEntity " + mediaEntity.getName() + " Does Not Exist");
        }
        // The provider is refreshed before the write, so it stays registered for the new entity
        // even if storage then fails and the cache keeps the previous one.
        mediaEntity.removeSSOResourceProvider();        
        mediaEntity.addSSOResourceProvider();        
        try {
            // Copies the stored identifier onto the replacement. For example, replacing a cached
            // entity with ID 7 writes the update with ID 7.
            mediaEntity.setID(existingMediaEntity.getID());
            getModelProvider().toStorage(mediaEntity);
            // The collection is only updated after storage accepts the write, so on failure the
            // cache still holds the previous entity.
            getEntityCollection().put(mediaEntity.getName(), mediaEntity);
            _logger.debug("*** MediaEntity updated successfully ***..");
        } catch (Exception ex) {
            throw new Exception("Unable to update mediaEntity: " + ex.getMessage());
        }
    }

    @Override
    protected void handleCreateEntity(RootEntity entity) throws Exception {
        MediaEntity mediaEntity = (MediaEntity) entity;
        MediaEntity existingMediaEntity = (MediaEntity) getEntityCollection().get(mediaEntity.getName());
        // Names are the collection keys, so a second entity with the same name is refused rather
        // than overwriting the cached one.
        if (existingMediaEntity != null) {
            throw new Exception("MediaEntity " + mediaEntity.getName() + " Already Exists");
        }
        // Registered before storage is attempted; the catch below does not remove the registration
        // if the write fails.
        mediaEntity.addSSOResourceProvider();
        try {
            getModelProvider().toStorage(mediaEntity);
            getEntityCollection().put(mediaEntity.getName(), mediaEntity);
            _logger.debug("*** MediaEntity added successfully ***..");
        } catch (Exception ex) {
            throw new Exception("Unable to create mediaEntity: " + ex.getMessage());
        }
    }    

    @Override
    public void persistMigratedEntitiesInCollection() {
        try {
            // The cast expects the document model provider. If a different provider is configured,
            // the ClassCastException is caught below and logged.
            MediaEntityDocumentModelProvider provider = (MediaEntityDocumentModelProvider) this.getModelProvider();
            // Reads the base class's collection field directly. An exception on one entity ends
            // the loop, so later entities are not persisted.
            for (RootEntity entity : _entityCollection.values()) {
                provider.toStorageForPrePPBMigration((MediaEntity) entity);
            }
        } catch (Exception eStart) {
            eStart.printStackTrace();
            _logger.error("Unable to persisted migrated passwords in collection [" + getCollectionType().name() + "] : " + eStart.getMessage(), eStart);
        }
    }
    
    public void migrate(ValueCollection systemInformation, boolean persist) throws Exception {
        /* 
         *  Revalidate the dynamic content of media entities coming from versions before 8.4.0.
         */
        if (!BrilaBexServer.isPlatformVersionGreaterOrEqualTo(systemInformation, 8, 4, 0)) {
            // Runs only when the recorded platform version is below 8.4.0. For example, 8.3.9
            // revalidates every cached entity while 8.4.0 skips the loop. An exception from one
            // entity stops the loop and propagates to the caller.
            Collection<RootEntity> mediaEntities = this.getEntityCollection().values();
            for (RootEntity mediaEntity : mediaEntities) {
                ((MediaEntity) mediaEntity).validateDynamicContent(true, true, true);
            }
        }
    }
}

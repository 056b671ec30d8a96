package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.notificationcontent.NotificationContent;
import com.brilabex.notifications.NotificationHandlerEntry;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * Singleton that manages {@link NotificationContent} entities. It extends {@link BaseManager} class.
 *
 */
public final class NotificationContentManager extends BaseManager {

    /**
     * Singleton class object
     */
    private static NotificationContentManager singleton = null;

    /**
     * Logger instance
     */
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(NotificationContentManager.class);

    /**
     * Notification handler entries keyed by name.
     */
    private Map<String, Set<NotificationHandlerEntry>> notificationHandlers = new ConcurrentHashMap<>();

    /**
     * Private constructor that initializes the relationship type and entity type of {@link NotificationContent}.
     */
    private NotificationContentManager() {
        _collectionType = RelationshipTypes.BrilabexRelationshipTypes.NotificationContents;
        _entityType = RelationshipTypes.BrilabexRelationshipTypes.NotificationContent;
        initializeAvatar();
    }

    @Override
    public CompletableFuture<NotificationContent> fromJSON(final JSONObject jsonObject, final SerializationOptions options) {
        return NotificationContent.fromJSON(jsonObject, options);
    }

    @Override
    public CompletableFuture<NotificationContent> fromXML(final Element element, final SerializationOptions options) {
        return NotificationContent.fromXML(element, options);
    }

    @Override
    public NotificationContent getSkeletonInstance() throws Exception {
        return new NotificationContent();
    }

    /**
     * Returns the singleton class object, if has not yet been instantiated, this would instantiate the singleton object
     *
     * @return NotificationContentManager object
     */
    public static NotificationContentManager getInstance() {
        if (singleton == null) {
            synchronized (NotificationContentManager.class) {
                if (singleton == null) {
                    singleton = new NotificationContentManager();
                }
            }
        }
        return singleton;
    }

    @Override
    public IRootEntityModelProvider<NotificationContent> getModelProvider() throws Exception {
        return PlatformSubsystem.getModelProvider().getNotificationContentModelProvider();
    }

    /**
     * Extending base class implementation to provide covariant return type.
     *
     * @param entityId
     *            ID of the entity to return
     * @return entity from in-memory cache
     */
    @Override
    public NotificationContent getEntity(String entityId) {
        return (NotificationContent)super.getEntity(entityId);
    }

    /**
     * Extending base class implementation to provide covariant return type.
     *
     * @param entityId
     *            ID of the entity to return
     * @return NotificationContent entity
     */
    @Override
    public NotificationContent getEntityDirect(String entityId) {
        return (NotificationContent)super.getEntityDirect(entityId);
    }

    /**
     * Secondary operations skip dispose and the storage delete, but they still drop the entity
     * from the in-memory collection and clear its relationships.
     */
    @Override
    protected void handleDeleteOrPatchRemoveEntity(String notificationContentID, ContextType contextType)
            throws Exception {
        NotificationContent notificationContent = (NotificationContent) getEntityCollection().get(notificationContentID);
        if (notificationContent == null) {
            throw new Exception("NotificationContent " + notificationContentID + " Does Not Exist - Cannot Delete");
        }

        // A dispose failure is logged and rethrown. The entity then stays in the collection and in
        // storage.
        try {
            if (!contextType.isSecondaryOperation()) {
                notificationContent.dispose();
            }
        } catch (Exception eDispose) {
            String msg = "Unable to dispose Notification Content: [" + notificationContentID + "] " + eDispose.getMessage();
            _logger.error(msg);
            throw new Exception(msg, eDispose);
        }

        // From here on, failures are only logged and not rethrown. The caller sees success even if
        // the storage delete, the collection removal or the relationship cleanup stopped partway.
        try {
            // Delete from the database
            if (!contextType.isSecondaryOperation()) {
                getModelProvider().deleteFromStorage(notificationContent);
            }

            getEntityCollection().remove(notificationContentID);

            RelationshipSubsystem.clearRelationshipsForEntity(notificationContent);
        } catch (Exception e) {
            _logger.warn("Unable to delete NotificationContent: [" + notificationContentID + "] " + e.getMessage(), e);
        }
    }

    @Override
    protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
        NotificationContent notificationContent = (NotificationContent) entity;
        // The existing entry is looked up by the incoming entity's name, not by existingEntity. A
        // name not already in the collection is rejected.
        NotificationContent existingNotificationContent = (NotificationContent) getEntityCollection().get(notificationContent.getName());

        if (existingNotificationContent == null) {
            throw new Exception("NotificationContent " + notificationContent.getName() + " Does Not Exist");
        }

        // During an import, merge in the permissions of the existing entity
        if (ThreadLocalContext.isImportActive()) {
            notificationContent.mergePermissions(existingNotificationContent);
        }

        // Storage is written before the collection. If toStorage throws, the collection still
        // holds the previous version and the error is rethrown wrapped.
        try {
            // Keep the persisted ID so that the stored record is updated
            notificationContent.setID(existingNotificationContent.getID());

            // Copy the data into storage
            getModelProvider().toStorage(notificationContent);

            // Add to the notification content collection now that we have updated it
            getEntityCollection().put(notificationContent.getName(), notificationContent);

            if(_logger.isDebugEnabled()) {
                _logger.debug("*** NotificationContent updated successfully ***..");
            }
        } catch (Exception e) {
            throw new Exception("Unable to update notification content: " + e.getMessage(), e);
        }

    }

    @Override
    protected void handleCreateEntity(RootEntity entity) throws Exception {
        NotificationContent notificationContent = (NotificationContent) entity;

        // Reject if notification content with this name already exists
        NotificationContent existingDefinition = (NotificationContent) getEntityCollection().get(notificationContent.getName());
        // Name uniqueness is checked only against the in-memory collection.
        if (existingDefinition != null) {
            throw new Exception("NotificationContent " + notificationContent.getName() + " Already Exists");
        }

        // As in update, an entity enters the collection only after storage has accepted it. A
        // storage failure leaves the collection unchanged.
        try {
            // Copy the data into storage
            getModelProvider().toStorage(notificationContent);

            // Add to the notificationContent collection now that we have created it
            getEntityCollection().put(notificationContent.getName(), notificationContent);

            if(_logger.isDebugEnabled()) {
                _logger.debug("*** Notification Content added successfully ***..");
            }
        } catch (Exception e) {
            throw new Exception("Unable to create NotificationContent: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the notification handler entries keyed by name.
     * @return the notificationHandlers map
     */
    public Map<String, Set<NotificationHandlerEntry>> getNotificationHandlers() {
        // Returns the live map, not a copy. Nothing in this class writes to it, so callers fill
        // and read it directly.
        return notificationHandlers;
    }
}

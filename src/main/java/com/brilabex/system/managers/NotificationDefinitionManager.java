package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.notificationdefinitions.NotificationDefinition;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.types.events.EventDescriptor;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * Besides the BaseManager create, update and delete hooks, keeps an in-memory index from each
 * subscribed event to the notification definitions that reference it.
 */
public final class NotificationDefinitionManager extends BaseManager {

	/**
	 * Singleton class object
	 */
	private static NotificationDefinitionManager singleton = null;

	/**
	 * Maps each subscribed event with a set of notification definitions.
	 */
	private Map<EventDescriptor, Set<NotificationDefinition>> eventToNotificationDefinitionsMap = new ConcurrentHashMap<>();

	/**
	 * Logger instance
	 */
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(NotificationDefinitionManager.class);

	/**
	 * Private constructor that initializes the relationship type and entity type of {@link NotificationDefinition}.
	 */
	private NotificationDefinitionManager() {
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.NotificationDefinitions;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.NotificationDefinition;
		initializeAvatar();
	}

	@Override
	public CompletableFuture<NotificationDefinition> fromJSON(final JSONObject jsonObject,
			final SerializationOptions options) {
		return NotificationDefinition.fromJSON(jsonObject, options);
	}

	@Override
	public CompletableFuture<NotificationDefinition> fromXML(final Element element, final SerializationOptions options) {
		return NotificationDefinition.fromXML(element, options);
	}

	@Override
	public NotificationDefinition getSkeletonInstance() throws Exception {
		return new NotificationDefinition();
	}

	/**
	 * Returns the singleton class object, if has not yet been instantiated, this would instantiate the singleton object.
	 *
	 * @return the singleton object
	 */
	public static NotificationDefinitionManager getInstance() {
		if (singleton == null) {
			synchronized (NotificationDefinitionManager.class) {
				if (singleton == null) {
					singleton = new NotificationDefinitionManager();
				}
			}
		}
		return singleton;
	}

	@Override
	public IRootEntityModelProvider<NotificationDefinition> getModelProvider() throws Exception {
		return PlatformSubsystem.getModelProvider().getNotificationDefinitionModelProvider();
	}

	/**
	 * Extending base class implementation to provide covariant return type.
	 *
	 * @param entityId ID of the entity to return
	 * @return entity from in-memory cache
	 */
	@Override
	public NotificationDefinition getEntity(String entityId) {
		return (NotificationDefinition) super.getEntity(entityId);
	}

	/**
	 * Extending base class implementation to provide covariant return type.
	 *
	 * @param entityId ID of the entity to return
	 * @return NotificationDefinition entity
	 */
	@Override
	public NotificationDefinition getEntityDirect(String entityId) {
		return (NotificationDefinition) super.getEntityDirect(entityId);
	}

	@Override
	protected void handleDeleteOrPatchRemoveEntity(String notificationDefinitionID, ContextType contextType)
			throws Exception {
		NotificationDefinition notificationDefinition =
				(NotificationDefinition) getEntityCollection().get(notificationDefinitionID);
		if (notificationDefinition == null) {
			throw new Exception("NotificationDefinition " + notificationDefinitionID + " Does Not Exist - Cannot Delete");
		}

		// disposeEvents runs for secondary operations too, unlike dispose. Event subscriptions are
		// therefore released on every delete path.
		try {
			notificationDefinition.disposeEvents();
			if (!contextType.isSecondaryOperation()) {
				notificationDefinition.dispose();
			}
		} catch (Exception eDispose) {
			String msg = "Unable to dispose Notification Definition: [" + notificationDefinitionID + "] "
					+ eDispose.getMessage();
			_logger.error(msg);
			throw new Exception(msg, eDispose);
		}

		// From here on, failures are only logged and not rethrown. The caller sees success even if
		// the storage delete, the collection removal or the relationship cleanup stopped partway.
		try {
			// Delete from the database
			if (!contextType.isSecondaryOperation()) {
				getModelProvider().deleteFromStorage(notificationDefinition);
			}

			getEntityCollection().remove(notificationDefinitionID);

			RelationshipSubsystem.clearRelationshipsForEntity(notificationDefinition);
		} catch (Exception e) {
			_logger.warn("Unable to delete NotificationDefinition: [" + notificationDefinitionID + "] "
					+ e.getMessage(), e);
		}

	}

	@Override
	protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
		NotificationDefinition notificationDefinition = (NotificationDefinition) entity;
		// The existing entry is looked up by the incoming entity's name, not by existingEntity. A
		// name not already in the collection is rejected.
		NotificationDefinition existingNotificationDefinition =
				(NotificationDefinition) getEntityCollection().get(notificationDefinition.getName());

		if (existingNotificationDefinition == null) {
			throw new Exception("NotificationDefinition " + notificationDefinition.getName() + " Does Not Exist");
		}

		// During an import, merge in the permissions of the existing entity
		if (ThreadLocalContext.isImportActive()) {
			notificationDefinition.mergePermissions(existingNotificationDefinition);
		}

		// Storage is written before the collection. If toStorage throws, the collection keeps the
		// previous version and the error is rethrown wrapped.
		try {
			// Keep the persisted ID so that the stored record is updated
			notificationDefinition.setID(existingNotificationDefinition.getID());

			// Copy the data into storage
			getModelProvider().toStorage(notificationDefinition);

			// Add to the notification definition collection now that we have updated it
			getEntityCollection().put(notificationDefinition.getName(), notificationDefinition);

			if (_logger.isDebugEnabled()) {
				_logger.debug("*** NotificationDefinition updated successfully ***..");
			}
		} catch (Exception e) {
			throw new Exception("Unable to update notification definition: " + e.getMessage(), e);
		}

	}

	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception {
		NotificationDefinition notificationDefinition = (NotificationDefinition) entity;

		// Reject if a definition with this name already exists
		NotificationDefinition existingDefinition =
				(NotificationDefinition) getEntityCollection().get(notificationDefinition.getName());
		// Name uniqueness is checked only against the in-memory collection.
		if (existingDefinition != null) {
			throw new Exception("NotificationDefinition " + notificationDefinition.getName() + " Already Exists");
		}

		// A definition enters the collection only after storage has accepted it. A storage failure
		// leaves the collection unchanged.
		try {
			// Copy the data into storage
			getModelProvider().toStorage(notificationDefinition);

			// Add to the notificationDefinition collection now that we have created it
			getEntityCollection().put(notificationDefinition.getName(), notificationDefinition);

			if (_logger.isDebugEnabled()) {
				_logger.debug("*** Notification Definition added successfully ***..");
			}
		} catch (Exception e) {
			throw new Exception("Unable to create NotificationDefinition: " + e.getMessage(), e);
		}
	}

	/**
	 * Adds notification definition to the map. If an entry by the subscribed event does not exist within the map,
	 * the entry is added. Otherwise, it is added to the subscribed event's existing set of notification definitions.
	 * @param eventDescriptor the subscribed event's descriptor.
	 * @param notificationDef the notification definition to be added.
	 */
	public void addNotificationDefinition(EventDescriptor eventDescriptor, NotificationDefinition notificationDef) {
		// The set for an event is created when the first definition is added for it, and later
		// adds reuse it. Each per-event set is a concurrent set inside the concurrent map.
		Set<NotificationDefinition> notificationDefList =
				eventToNotificationDefinitionsMap.computeIfAbsent(eventDescriptor, k -> ConcurrentHashMap.newKeySet());

		// Adding the same definition twice for one event has no effect, since it is a set.
		notificationDefList.add(notificationDef);
	}

	/**
	 * Removes notification definition from the map.
	 * @param eventDescriptor the subscribed event's descriptor.
	 * @param notificationDef the notification definition to be removed.
	 */
	public void removeNotificationDefinition(EventDescriptor eventDescriptor, NotificationDefinition notificationDef) {
		// Unlike the single-argument overload, this leaves an emptied set in the map, so the event
		// stays a key.
		Set<NotificationDefinition> notificationDefList = eventToNotificationDefinitionsMap.get(eventDescriptor);
		if (notificationDefList != null) {
			notificationDefList.remove(notificationDef);
		} else if (_logger.isInfoEnabled()) {
			_logger.info("Unable to remove notification definition due to the event doesn't exisit in the map: "
					+ eventDescriptor);
		}
	}

	/**
	 * Removes notification definition from every event's set and drops events left without definitions.
	 * @param notificationDef the notification definition to be removed.
	 */
	public void removeNotificationDefinition(NotificationDefinition notificationDef) {
		// Removes the definition from every event's set, whichever event it was indexed under.
		Collection<Set<NotificationDefinition>> notificationDefinitionCollections = eventToNotificationDefinitionsMap.values();
		for (Set<NotificationDefinition> notificationDefinitions : notificationDefinitionCollections){
			notificationDefinitions.remove(notificationDef);
		}
		// Emptied sets are dropped afterwards, so events with no definitions left no longer appear
		// as keys.
		eventToNotificationDefinitionsMap.entrySet().removeIf(entry -> entry.getValue().isEmpty());
	}

	/**
	 * Returns a set of notification definition associated with the subscribed event.
	 * @param eventDescriptor The subscribed event information.
	 * @return the notification definitions.
	 */
	public Set<NotificationDefinition> getNotificationDefinitions(EventDescriptor eventDescriptor) {
		// An event with no entry gets a fresh empty set. An existing entry comes back as the live
		// set held in the map, so changing the returned set changes the index.
		Set<NotificationDefinition> notificationDefList = new HashSet<>();
		if (eventToNotificationDefinitionsMap.containsKey(eventDescriptor)) {
			notificationDefList = eventToNotificationDefinitionsMap.get(eventDescriptor);
		}
		return notificationDefList;
	}

	/**
	 * This method should be called whenever the event subject is deleted.
	 * It removes the subject from every Notification Definition in which it is used.
	 *
	 * @param recipientToRemove        subject's EntityReference.
	 * @param contextType              context of the delete operation.
	 */
	public void removeDeletedRecipientsFromNotificationDefinitions(EntityReference recipientToRemove,
			ContextType contextType) throws Exception {
		// Walks every set in the index. A definition indexed under two events is asked twice to
		// remove the recipient.
		Iterator<Set<NotificationDefinition>> notificationDefinitionCollections =
				eventToNotificationDefinitionsMap.values().iterator();
		while (notificationDefinitionCollections.hasNext()) {
			Iterator<NotificationDefinition> notificationDefinitionCollection =
					notificationDefinitionCollections.next().iterator();
			while (notificationDefinitionCollection.hasNext()) {
				NotificationDefinition notificationDefinition = notificationDefinitionCollection.next();
				// Any exception thrown here stops the walk, so definitions later in the iteration
				// are not updated.
				notificationDefinition.removeDeletedRecipientsFromNotificationDefinitions(recipientToRemove,
						contextType);
			}
		}
	}
}

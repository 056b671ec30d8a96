package com.brilabex.system.managers;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.DatabaseEntryNotFoundException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.helpers.ShapeHelper;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IPersistenceConnection;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.derivedproperties.DerivedPropertyRouter;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.utils.InheritableForkJoinPoolManager;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * Manages all ThingTemplates on a BrilaBex Server at runtime.
 *
 * This implementation of a Singleton Factory uses the double-checked locking
 * pattern to ensure that ONLY one instance is created within the runtime
 * environment.
 */
public final class ThingTemplateManager extends BaseManager {
	/**
	 * Singleton Instance
	 */
	private volatile static ThingTemplateManager singleton = null;

	/**
	 * An instance of {@link Logger} for {@link ThingTemplateManager} class.
	 */
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingTemplateManager.class);

	/**
	 * Private Constructor -- the singleton factory for the ThingTemplate Manager
	 */
	private ThingTemplateManager() {
		// These two types bind this manager to the ThingTemplate collection and entity kinds. They
		// are set before initializeAvatar runs in the same constructor.
		this._collectionType = RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates;
		this._entityType = RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate;
		// Initialize the manager's avatar
		this.initializeAvatar();
	}

	/**
	 * Call thing template initializations
	 *
	 * @throws Exception
	 */
	public void initializeAllThingTemplates(ContextType contextType) throws Exception {
		PersistenceProvider mpp = PlatformSubsystem.getModelPersistenceProvider();
		IPersistenceConnection mpc = mpp.getPersistenceConnection();
		boolean supportsParallelProcessing = mpc.supportsParallelProcessing();

		// Whether initialization runs in parallel depends only on the model persistence
		// connection.
		if (supportsParallelProcessing) {
			/*
			 * If the persistence connection supports parallel processing, use a custom ForkJoinPool to
			 * initialize the templates in parallel.
			 */
			InheritableForkJoinPoolManager.getForkJoinPool().submit(() -> {
				// The parallel stream runs inside the custom pool's task, and get() waits until
				// every template has been attempted. A failed cast is outside the per-template
				// try, so it ends the pass and surfaces as an ExecutionException.
				this.getEntityCollection().values().parallelStream().map(entity -> (ThingTemplate) entity).forEach(thingTemplate -> {

					// Initialize the ThingTemplate
					if (_logger.isDebugEnabled()) {
						_logger.debug("Initializing {}", thingTemplate.getName());
					}

					try {
						// Each template's failure is logged and skipped. In the parallel branch
						// templates initialize concurrently and in no fixed order.
						thingTemplate.initializeThingTemplate(contextType);
					}
					catch (Exception e) {
						_logger.error("Unable to initialize thing template {}", thingTemplate.getName(), e);
					}
				});
			}).get();
		}
		else {
			// Default to iteration
			for (RootEntity entity : this.getEntityCollection().values()) {
				// The collection must hold only ThingTemplates. A ClassCastException here is not
				// caught and stops the loop.
				ThingTemplate thingTemplate = (ThingTemplate) entity;

				// Initialize the ThingTemplate
				if (_logger.isDebugEnabled()) {
					_logger.debug("Initializing {}", thingTemplate.getName());
				}

				try {
					thingTemplate.initializeThingTemplate(contextType);
				}
				catch (Exception e) {
					_logger.error("Unable to initialize thing template {}", thingTemplate.getName(), e);
				}
			}
		}
	}

	/**
	 * @param jsonObject the JSONObject to be used to create a {@link ThingTemplate}
	 * @param options The options to be passed to the deserializer
	 * @return the ThingTemplate that was created from the json
	 */
	@Override
	public CompletableFuture<ThingTemplate> fromJSON(JSONObject jsonObject, SerializationOptions options) {
		return ThingTemplate.fromJSON(jsonObject, options);
	}

	/**
	 * @param xmlElement the XMLElement to be used to create a {@link ThingTemplate}
	 * @param options The options to be passed to the deserializer
	 * @return the ThingTemplate that was created from the xmlElement
	 */
	@Override
	public CompletableFuture<ThingTemplate> fromXML(Element xmlElement, SerializationOptions options) {
		return ThingTemplate.fromXML(xmlElement, options);
	}

	/**
	 * Provides a new, blank instance of the managed entity type.
	 */
	@Override
	public ThingTemplate getSkeletonInstance() throws Exception {
		return new ThingTemplate();
	}

	/**
	 * getInstance -- public accessor for the singleton instance of the manager
	 *
	 * @return ThingTemplateManager instance
	 */
	public static ThingTemplateManager getInstance() {
		// Double-checked locking: the volatile field lets the unsynchronized first check see a
		// fully built instance. The second check stops a duplicate construction.
		if (singleton == null) {
			synchronized (ThingTemplateManager.class) {
				if (singleton == null) {
					singleton = new ThingTemplateManager();
				}
			}
		}
		return singleton;
	}

	/**
	 * getModelProvider -- returns the ModelProvider for reading objects out of
	 * persistent storage
	 *
	 * @return ModelProvider for this manager type
	 */
	@Override
	public IRootEntityModelProvider<ThingTemplate> getModelProvider() throws Exception {
		return PlatformSubsystem.getModelProvider().getThingTemplateModelProvider();
	}

	/**
	 * Get the thing template with the passed in name.
	 *
	 * @param name the thing template name
	 * @return the entity with the thing template name
	 */
	@Override
	public ThingTemplate getEntity(String name) {
		return (ThingTemplate) super.getEntity(name);
	}

	/**
	 * Get the thing template with the passed in name. The entity is found
	 * directly in the collection.
	 *
	 * @param name the thing template name
	 * @return the entity with the thing template name
	 */
	@Override
	public ThingTemplate getEntityDirect(String name) {
		return (ThingTemplate) super.getEntityDirect(name);
	}

	/**
	 * Read the Thing Template from model storage if it is in the collection.
	 *
	 * @param name Name of the thing template to load.
	 *
	 * @return {@link ThingTemplate}
	 */
	@Override
	public ThingTemplate handleReadEntity(String name) throws InvalidRequestException {
		// take the Thing Template entity from the collection
		RootEntity entity = this.getEntityCollection().get(name);

		// Stays null when the name is not in the collection or when reading fails for any reason
		// other than a missing database entry. Those other failures are only logged.
		ThingTemplate readThingTemplate = null;
		if (entity != null) {
			try {
				// The object is in the collection, let's unpack it from the storage provider
				readThingTemplate = this.getModelProvider().fromStorage(entity.getID());
				readThingTemplate.initializeEntity(ContextType.NONE);
			}
			catch (DatabaseEntryNotFoundException e) {
				// The name is still in the collection but storage has no entry, which only happens
				// mid-delete, so this is reported as a conflict.
				throw new InvalidRequestException(this.getEntityType().name() + " " + name + " cannot be read while it is being deleted.", RESTAPIConstants.StatusCode.STATUS_CONFLICT);
			}
			catch (Exception e) {
				_logger.error("Unable to read thing template : " + name + " : " + e.getMessage());
			}
		}

		return readThingTemplate;
	}

	/**
	 * Remove an entity of this type from model storage if it is there.
	 *
	 * @param thingTemplateName The name of the thing template to remove.
	 */
	@Override
	protected void handleDeleteOrPatchRemoveEntity(String thingTemplateName, ContextType contextType) throws Exception {
		// take the Thing Template entity from the collection
		ThingTemplate thingTemplate = (ThingTemplate) this.getEntityCollection().get(thingTemplateName);

		// If the ThingTemplate is not found in the collection, we will throw a D.N.E. exception
		if (thingTemplate == null) {
			// Thrown before cleanup, so a missing template changes nothing.
			throw new Exception("ThingTemplate " + thingTemplateName + " Does Not Exist - Cannot Delete");
		}

		// Clean up the ThingTemplate before it is removed
		thingTemplate.cleanupEntity(ContextType.NONE);
		// Cleanup always uses ContextType.NONE whatever contextType is. The base class then does
		// the storage and collection removal with the real context.
		super.handleDeleteOrPatchRemoveEntity(thingTemplateName, contextType);
	}

	/**
	 * Update the entity in the ThingTemplate collection, store it away and cause
	 * the objects differences to be populated.
	 *
	 * @param existingEntity {@link RootEntity} that is existing.
	 * @param entity The Entity to update
	 */
	@Override
	protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
		ThingTemplate thingTemplate = (ThingTemplate) entity;
		// The existing template is found by the new entity's name, while differences come from the
		// existingEntity argument, so both must be the same template.
		ThingTemplate existingThingTemplate = (ThingTemplate) this.getEntityCollection().get(thingTemplate.getName());

		// If the ThingTemplate is not found in the collection, we will throw a D.N.E. exception
		if (existingThingTemplate == null) {
			throw new Exception("ThingTemplate " + thingTemplate.getName() + " Does Not Exist");
		}

		// Clean up the existing ThingTemplate before it is replaced
		existingThingTemplate.cleanupEntity(ContextType.NONE);

		// Calculate the differences between the existing and the updated ThingTemplate
		DifferenceCollection thingTemplateDiffs = existingEntity.getDifferences(entity);

		// Remove any derived properties affected by the differences
		DerivedPropertyRouter.removeThingTemplateThingShapeDerivedProperty(thingTemplateDiffs, existingEntity);

		// Remove remote property bindings affected by the differences
		ShapeHelper.removeOverriddenRemotePropertyBindings(thingTemplateDiffs, existingEntity);

		// During an import, keep the permissions of the existing template
		if (ThreadLocalContext.isImportActive()) {
			// Merging happens before the ID copy and storage write, so the stored template carries
			// the existing permissions and instance permissions. Outside an import the incoming
			// permissions replace them.
			thingTemplate.mergePermissions(existingThingTemplate);
			thingTemplate.mergeInstancePermissions(existingThingTemplate);
		}

		try {
			// The new template takes the existing ID so that it replaces the stored record under
			// the same identity.
			thingTemplate.setID(existingThingTemplate.getID());
			this.getModelProvider().toStorage(thingTemplate);
			this.getEntityCollection().put(thingTemplate.getName(), thingTemplate);

			// Cascading runs only after the new template is stored and in the collection.
			ShapeHelper.cascadePropertyDefinitionChanges(thingTemplateDiffs, existingThingTemplate, thingTemplate);

			if (_logger.isDebugEnabled()) {
				_logger.debug("*** ThingTemplate updated successfully ***..");
			}
		}
		catch (Exception ex) {
			// Only the message of the failure is kept in the new exception.
			throw new Exception("Unable to update thing template: " + ex.getMessage());
		}
	}

	/**
	 * Add a new entity to the Thing Template manager, if it does not already exist.
	 *
	 * @param entity The Entity to be created
	 */
	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception {
		ThingTemplate thingTemplate = (ThingTemplate) entity;
		ThingTemplate existingThingTemplate = (ThingTemplate) this.getEntityCollection().get(thingTemplate.getName());

		// verify that the template does not already exist
		if (existingThingTemplate != null) {
			// Duplicate names are rejected before anything is written to storage.
			throw new Exception("ThingTemplate " + thingTemplate.getName() + " Already Exists");
		}
		try {
			// store the object and add it to the collection
			this.getModelProvider().toStorage(thingTemplate);
			// Stored before it is put in the collection, so a storage failure leaves the
			// collection unchanged.
			this.getEntityCollection().put(thingTemplate.getName(), thingTemplate);

			if (_logger.isDebugEnabled()) {
				_logger.debug("*** Thing Template added successfully ***..");
			}

		}
		catch (Exception eStart) {
			throw new Exception("Unable to create Thing Template: " + eStart.getMessage());
		}
	}

	/**
	 * Initializes the thing template before it is inserted by a patch.
	 */
	@Override
	protected void handlePrePatchInsertEntity(RootEntity entity) throws Exception {
		ThingTemplate thingTemplate = (ThingTemplate) entity;
		// Patch inserts initialize with PATCH_CREATE, not ContextType.NONE, before the template is
		// inserted.
		thingTemplate.initializeThingTemplate(ContextType.PATCH_CREATE);
	}
}

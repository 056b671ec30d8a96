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
import com.brilabex.resources.sessioninfo.SessionInfo;
import com.brilabex.security.users.User;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.derivedproperties.DerivedPropertyRouter;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.utils.InheritableForkJoinPoolManager;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * Manages all registered ThingShapes on the running BrilaBex Server.
 * 
 * This implementation of a singleton factory implements double-checked locking
 * to ensure that ONLY one instance is created within the runtime environment.
 */
public final class ThingShapeManager extends BaseManager {
	/**
	 * Singleton instance
	 */
	private volatile static ThingShapeManager singleton = null;

	/**
	 * An instance of {@link Logger} for {@link ThingShapeManager} class.
	 */
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingShapeManager.class);

	/**
	 * Private Constructor -- the singleton factory for ThingShapeManager
	 */
	private ThingShapeManager() {
		// These two types bind this manager to the ThingShape collection and entity kinds. They
		// are set before initializeAvatar runs in the same constructor.
		this._collectionType = RelationshipTypes.BrilabexRelationshipTypes.ThingShapes;
		this._entityType = RelationshipTypes.BrilabexRelationshipTypes.ThingShape;

		// Initialize the manager's avatar
		this.initializeAvatar();
	}

	/**
	 * The collection must be re-initialized before it is referred to, since it
	 * could have been cleared.
	 * 
	 * @return <code>true</code>.
	 */
	@Override
	public boolean isCollectionReinitializationRequired() {
		// Always true, so the collection is re-initialized before every reference, even when
		// nothing has changed.
		return true;
	}

	/**
	 * @param jsonObject the jsonobject that needs to be converted to a
	 *        {@link ThingShape}
	 * @param options the serialization options
	 * @return the {@link ThingShape} instance created from the JSON object
	 */
	@Override
	public CompletableFuture<ThingShape> fromJSON(JSONObject jsonObject, SerializationOptions options) {
		return ThingShape.fromJSON(jsonObject, options);
	}

	/**
	 * @param element the element that needs to be converted to a {@link ThingShape}
	 * @param options the serialization options
	 * @return the {@link ThingShape} instance created from the XML element
	 */
	@Override
	public CompletableFuture<ThingShape> fromXML(Element element, SerializationOptions options) {
		return ThingShape.fromXML(element, options);
	}

	/**
	 * Initializes all the ThingShapes in the collection.
	 * 
	 * @param contextType
	 * @throws Exception
	 */
	public void initializeAllThingShapes(ContextType contextType) throws Exception {
		// Whether initialization runs in parallel depends only on the model persistence
		// connection, not on how many shapes there are.
		PersistenceProvider mpp = PlatformSubsystem.getModelPersistenceProvider();
		IPersistenceConnection mpc = mpp.getPersistenceConnection();
		boolean supportsParallelProcessing = mpc.supportsParallelProcessing();

		if (supportsParallelProcessing) {
			/*
			 * If the persistence connection supports parallel processing, use a custom ForkJoinPool to
			 * initialize the shapes in parallel.
			 */
			InheritableForkJoinPoolManager.getForkJoinPool().submit(() -> {
				// The parallel stream is started inside a task of the custom pool, so its work
				// runs in that pool rather than the common pool. get() blocks until every shape
				// has been attempted. A failed cast here is outside the per-shape try, so it ends
				// the whole pass and surfaces from get() as an ExecutionException.
				this.getEntityCollection().values().parallelStream().map(entity -> (ThingShape) entity).forEach(thingShape -> {

					// Each shape's failure is logged and skipped, so one broken shape never stops
					// the others and the method still returns normally.
					try {
						// Initialize the ThingShape
						if (_logger.isDebugEnabled()) {
							_logger.debug("Initializing {}", thingShape.getName());
						}

						// In this branch shapes may initialize concurrently and in no fixed order,
						// so initializeThingShape must not depend on another shape having finished
						// first.
						thingShape.initializeThingShape(contextType);
					}
					catch (Exception e) {
						_logger.error("Unable to initialize thing shape {}", thingShape.getName(), e);
					}
				});
			}).get();
		}
		else {
			// Default to iteration
			for (RootEntity entity : this.getEntityCollection().values()) {
				// The collection must hold only ThingShapes. A ClassCastException here is not
				// caught and stops the loop.
				ThingShape thingShape = (ThingShape) entity;
				try {
					// Initialize the ThingShape
					if (_logger.isDebugEnabled()) {
						_logger.debug("Initializing {}", thingShape.getName());
					}

					thingShape.initializeThingShape(contextType);
				}
				catch (Exception e) {
					_logger.error("Unable to initialize thing shape {}", thingShape.getName(), e);
				}
			}
		}
	}

	/**
	 * Gets the singleton instance of ThingShapeManager
	 * 
	 * @return Singleton Thing Shape Manager
	 */
	public static ThingShapeManager getInstance() {
		// Double-checked locking: the volatile field lets the unsynchronized first check see a
		// fully constructed instance. The second check stops two threads that both saw null from
		// each creating one.
		if (singleton == null) {
			synchronized (ThingShapeManager.class) {
				if (singleton == null) {
					singleton = new ThingShapeManager();
				}
			}
		}
		return singleton;
	}

	/**
	 * Provides a new, blank instance of the managed entity type.
	 */
	@Override
	public ThingShape getSkeletonInstance() throws Exception {
		return new ThingShape();
	}

	/**
	 * Gets the model provider for this ThingShapeManager
	 * 
	 * @return Model Provider
	 */
	@Override
	public IRootEntityModelProvider<ThingShape> getModelProvider() throws Exception {
		return PlatformSubsystem.getModelProvider().getThingShapeModelProvider();
	}

	/**
	 * Gets a Thing Shape entity based on the entity name.
	 *
	 * @param name
	 * @return Thing Shape Entity
	 */
	@Override
	public ThingShape getEntity(String name) {
		return (ThingShape) super.getEntity(name);
	}

	/**
	 * Gets a Thing Shape entity based on the entity name. The entity is found
	 * directly in the ThingShape collection.
	 *
	 * @param name
	 * @return {@link ThingShape}
	 */
	@Override
	public ThingShape getEntityDirect(String name) {
		return (ThingShape) super.getEntityDirect(name);
	}

	/**
	 * Reads a ThingShape from persistent storage.
	 *
	 * @param name Name of the ThingShape being read.
	 * @return the read {@link ThingShape}.
	 */
	@Override
	public ThingShape handleReadEntity(String name) throws InvalidRequestException {
		// Get the shape from the collection
		RootEntity entity = this.getEntityCollection().get(name);
		// Stays null when the name is not in the collection or when reading fails for any reason
		// other than a missing database entry.
		ThingShape readThingShape = null;

		if (entity != null) {
			try {
				// The object is in the collection, let's unpack it from the storage provider
				readThingShape = this.getModelProvider().fromStorage(entity.getID());

				readThingShape.initializeEntity(ContextType.NONE);
			}
			catch (DatabaseEntryNotFoundException e) {
				// The name is still in the collection but storage has no entry, which only happens
				// while a delete is under way. This is reported as a conflict rather than as not
				// found.
				throw new InvalidRequestException(this.getEntityType().name() + " " + name + " cannot be read while it is being deleted.", RESTAPIConstants.StatusCode.STATUS_CONFLICT);
			}
			catch (Exception e) {
				// No-op - returning null
			}
		}

		return readThingShape;
	}

	/**
	 * Deletes the designated ThingShape from the ThingShape collection and from the model store.
	 *
	 * @param thingShapeName Name of the ThingShape to be deleted.
	 */
	@Override
	protected void handleDeleteOrPatchRemoveEntity(String thingShapeName, ContextType contextType) throws Exception {
		ThingShape thingShape = (ThingShape) this.getEntityCollection().get(thingShapeName);

		// If the ThingShape is not found in the collection, we will throw a D.N.E. exception
		if (thingShape == null) {
			// Thrown before the try, so the caller sees it. A later failure is logged, and rethrown
			// while the shape is still in the collection.
			throw new Exception("ThingShape " + thingShapeName + " Does Not Exist - Cannot Delete");
		}

		try {
			// Cleanup runs before any storage or collection change. If it throws, the shape stays
			// both stored and in the collection, and the failure is rethrown.
			thingShape.cleanupEntity(contextType);

			// Delete the object from storage
			if (!contextType.isSecondaryOperation()) {
				// Secondary operations leave storage untouched but still remove the shape from the
				// collection and clear its relationships.
				this.getModelProvider().deleteFromStorage(thingShape);
			}

			// Remove the object from the collection
			this.getEntityCollection().remove(thingShapeName);

			// Clear all relationships for the shape
			RelationshipSubsystem.clearRelationshipsForEntity(thingShape);

			// Removing a session shape changes the result types of CurrentSessionInfo, but a patch
			// update skips this refresh.
			if (UserManagementSubsystem.getSubsystemInstance().isSessionShape(thingShape.getName()) && !contextType.isPatchUpdateOperation()) {
				((SessionInfo) ResourceManager.getInstance().getEntity("CurrentSessionInfo")).initializeResultTypes();
			}
		}
		catch (Exception ex) {
			_logger.warn("Unable to delete ThingShape: [" + thingShapeName + "] " + ex.getMessage());
			if (this.getEntityCollection().containsKey(thingShapeName)) {
				throw ex;
			}
		}
	}

	/**
	 * Update the ThingShape in the collection, store it away and cause the
	 * objects differences to be populated.
	 *
	 * @param existingEntity {@link RootEntity} that is existing.
	 * @param entity The {@link ThingShape} to be updated.
	 */
	@Override
	protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {

		ThingShape thingShape = (ThingShape) entity;
		// The existing shape is found by the new entity's name, while the differences below are
		// taken from the existingEntity argument. Both must describe the same shape.
		ThingShape existingThingShape = (ThingShape) this.getEntityCollection().get(thingShape.getName());

		// If the ThingShape is not found in the collection, we will throw a D.N.E. exception
		if (existingThingShape == null) {
			throw new Exception("ThingShape " + thingShape.getName() + " Does Not Exist");
		}

		// Clean up the existing ThingShape before it is replaced
		existingThingShape.cleanupEntity(ContextType.NONE);

		// let's calculate the differences between the updated ThingShape and the current ThingShape
		DifferenceCollection thingShapeDiffs = existingEntity.getDifferences(entity);

		// Remove any derived properties affected by the differences
		DerivedPropertyRouter.removeThingTemplateThingShapeDerivedProperty(thingShapeDiffs, existingEntity);

		// Remove remote property bindings affected by the differences
		ShapeHelper.removeOverriddenRemotePropertyBindings(thingShapeDiffs, existingEntity);

		try {
			// Cleanup, diffing and derived-property removal run outside this try, so their
			// exceptions reach the caller unwrapped. The new shape takes the existing ID so that
			// it replaces the stored record under the same identity.
			thingShape.setID(existingThingShape.getID());
			// Update the persisted object
			this.getModelProvider().toStorage(thingShape);

			// Update the object in the collection
			this.getEntityCollection().put(thingShape.getName(), thingShape);

			// When the ThingShape is updated, snchorize all instances with definition.
			ShapeHelper.cascadePropertyDefinitionChanges(thingShapeDiffs, existingThingShape, thingShape);

			User extEntity;
			// Changing UserExtensions re-initializes every user, then the result types of
			// CurrentSessionInfo. If this shape is also a session shape, the refresh below runs a
			// second time.
			if (entity.getName().equals("UserExtensions")) {
				UserManager userManager = UserManager.getInstance();
				for (RootEntity userEntity : userManager.getEntityCollection().values()) {
					extEntity = (User) userEntity;
					extEntity.initializeEntity(ContextType.NONE);
				}
				((SessionInfo) ResourceManager.getInstance().getEntity("CurrentSessionInfo")).initializeResultTypes();

			}

			if (UserManagementSubsystem.getSubsystemInstance().isSessionShape(entity.getName())) {
				((SessionInfo) ResourceManager.getInstance().getEntity("CurrentSessionInfo")).initializeResultTypes();
			}

			if (_logger.isDebugEnabled()) {
				_logger.debug("*** ThingShape updated successfully ***..");
			}
		}
		catch (Exception ex) {
			// Wraps the failure and keeps the original as the cause.
			throw new Exception("Unable to update thing shape: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Creates a new ThingShape entity
	 *
	 * @param entity The {@link ThingShape} to be created.
	 */
	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception {
		ThingShape thingShape = (ThingShape) entity;
		ThingShape existingThingShape = (ThingShape) this.getEntityCollection().get(thingShape.getName());

		// Duplicate names are rejected before anything is written to storage.
		if (existingThingShape != null) {
			throw new Exception("ThingShape " + thingShape.getName() + " Already Exists");
		}

		try {
			// store the object and add it to the collection
			this.getModelProvider().toStorage(thingShape);
			// The shape is stored before it is put in the collection, so a storage failure leaves
			// the collection unchanged.
			this.getEntityCollection().put(thingShape.getName(), thingShape);

			if (_logger.isDebugEnabled()) {
				_logger.debug("*** Thing Shape" + thingShape.getName() + "added successfully ***..");
			}
		}
		catch (Exception eStart) {
			throw new Exception("Unable to create Thing Shape: " + eStart.getMessage(), eStart);
		}
	}
}

/*
 * Applies a batch of deserialized entities, grouped by relationship type, to the running server in
 * staged passes over the entity managers in their fixed order, and undoes the work if a stage
 * throws. run drives the stages: create or overwrite entities, find and deactivate dependent
 * things, persist updates, validate, apply permissions, memberships and tags, then optionally
 * initialize, restart and relink everything. ImportProcessorData holds the state the stages share:
 * original copies of replaced entities, added and updated names per type, kept-out system
 * entities, dependents and saved property values. The rollback path reads that same state to
 * remove new entities, restore originals and restart dependents.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.datashape.DataShape;
import com.brilabex.datastorage.DataThing;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.utils.AuthenticatorUtilities;
import com.brilabex.entities.utils.DirectoryServiceUtilities;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.PersistenceProviderPackageUtilities;
import com.brilabex.entities.utils.ProjectUtilities;
import com.brilabex.entities.utils.ResourceUtilities;
import com.brilabex.entities.utils.SubsystemUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.localization.LocalizationTable;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.persistence.provider.IPersistenceConnection;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.PersistenceProviderPackage;
import com.brilabex.persistence.provider.PersistenceProviderPackageManager;
import com.brilabex.persistence.provider.PersistentPropertyStreamEntryMessage;
import com.brilabex.projects.Project;
import com.brilabex.projects.ProjectValidationException;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.authentication.Authenticator;
import com.brilabex.security.authentication.AuthenticatorManager;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.directoryservices.DirectoryService;
import com.brilabex.security.groups.Group;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.organizations.OrganizationalUnit;
import com.brilabex.security.permissions.AssignedPermissionCollection;
import com.brilabex.security.permissions.AuthorizationManager;
import com.brilabex.security.permissions.AuthorizationManager.PermissionCategory;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IInstanceDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.security.permissions.IInstanceSecurable;
import com.brilabex.security.permissions.IInstanceVisibilitySecurable;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionCollectionUtilities;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.security.users.RunAsUserUtilities;
import com.brilabex.security.users.User;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.dependencies.DependencyUtilities;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.DirectoryServiceManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.LocalizationTableManager;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.system.managers.MediaEntityManager;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.system.managers.ProjectManager;
import com.brilabex.system.managers.ResourceManager;
import com.brilabex.system.managers.StyleDefinitionManager;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingPackageManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.integration.IntegrationSubsystem;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.thinggroups.ThingGroup;
import com.brilabex.thinggroups.ThingGroupAuditUtilities;
import com.brilabex.thinggroups.ThingGroupManager;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.things.PersistentPropertyEntry;
import com.brilabex.things.Thing;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.utils.InheritableForkJoinPoolManager;
import com.brilabex.utils.StopWatch;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Holds the state of one import. The data field is filled while run executes and is never reset,
 * so a worker serves a single run; the imported collections it was given are also changed in place
 * along the way.
 */
public class ImportProcessorWorker {
	/**
	 * The three loggers are keyed to ImportProcessor rather than to this class, so their output is
	 * filed under that class in the application, security and error logs.
	 */
	private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(ImportProcessor.class);
	private static Logger SECLOG = LogUtilities.getInstance().getSecurityLogger(ImportProcessor.class);
	private static Logger ERRLOG = LogUtilities.getInstance().getErrorLogger(ImportProcessor.class);
	/**
	 * Name of the one stopwatch timer that run starts first, reports at each stage boundary and
	 * stops on success.
	 */
	private static final String IMPORT_TIMER = "import";

	/**
	 * Shared bookkeeping for every stage and for rollback. processEntities fills the added,
	 * updated, original, system and dependency parts, and determineDependencies and the save
	 * methods fill the dependent lists and cached property values.
	 */
	private ImportProcessorData data = new ImportProcessorData();
	/**
	 * The incoming entities keyed by relationship type. The worker edits this map as it goes:
	 * subsystems may be cleared, parsed placeholders are replaced by concrete instances, and
	 * rejected entities are removed, so later stages see only what is actually imported.
	 */
	private ImportedEntityCollection importedEntityCollections;
	private SerializationOptions importOptions = null;
	/**
	 * Decided once in run from the model persistence connection. When true, deactivating,
	 * initializing and starting dependent things run as parallel streams inside the fork-join
	 * pool; otherwise they run in plain loops on the calling thread.
	 */
	private boolean supportsParallelProcessing = false;
	private StopWatch stopWatch = new StopWatch();
	/**
	 * Set by processEntities whenever shouldBeImported rejects an entity; run returns it so the
	 * caller can tell a partial import from a full one.
	 */
	private boolean isEntitiesIgnored = false;
	
	// import options that skip permission writes, passed into the manager createEntity/updateEntity calls
	private SerializationOptions optionsWithSkipPermissionWrites;

	/**
	 * Both arguments are kept as given. importOptions must not be null, because run calls
	 * cloneWith on it before doing anything else.
	 */
	protected ImportProcessorWorker(ImportedEntityCollection importedEntityCollections, SerializationOptions importOptions) {
		this.importedEntityCollections = importedEntityCollections;
		this.importOptions = importOptions;
	}

	/**
	 * Runs every stage in order and returns true when some entities were ignored. Any exception
	 * from a stage is caught, the configuration-change block is aborted, rollback runs, and the
	 * exception is rethrown, wrapped unless the special case below applies. Cleanup in finally
	 * runs on both paths, so the thread-local import context and the fork-join pool never outlive
	 * the call.
	 */
	protected boolean run() throws Exception {
		stopWatch.start(IMPORT_TIMER);
		// Tells rollback whether dependent things were taken down. It becomes true only after
		// deactivateThings returns, so a failure during or before deactivation leaves dependents
		// alone in rollback.
		boolean bDependenciesDeactivated = false;

		String logReason = "Import";
		
		// Built before any manager call, because createEntity and updateEntity must not write
		// permissions; those are written later in processEntityPermissions, after validation has
		// passed.
		optionsWithSkipPermissionWrites = importOptions.cloneWith(SerializationOptions.ImportOption.SKIP_PERMISSION_WRITES);

		//Do not import subsystems if user elected not to
		if (!(importOptions.isImportingSubsystems())) {
			// The Subsystems entry is emptied in place and stored back, which expects the map to
			// already hold a collection for that type. With it empty, every later subsystem step
			// finds nothing to do.
			RootEntityCollection subsystems = importedEntityCollections.get(BrilabexRelationshipTypes.Subsystems);
			subsystems.clear();
			importedEntityCollections.put(BrilabexRelationshipTypes.Subsystems, subsystems);
		}
		// With no model persistence provider, parallel processing stays false and every
		// dependent-thing step runs sequentially.
		PersistenceProvider mpp = PlatformSubsystem.getModelPersistenceProvider();
		if(mpp != null) {
			IPersistenceConnection mpc = mpp.getPersistenceConnection();
			supportsParallelProcessing =  mpc.supportsParallelProcessing();
		}
		LOG.info("Supports Parallel Processing = {}",supportsParallelProcessing);
		try {
			
			// The pool is created under the same flag that finally uses to clear it, so the create
			// and clear calls stay paired.
			if(supportsParallelProcessing) {
				InheritableForkJoinPoolManager.createForkJoinPool();
			}

			// Opens a logged configuration-change block. finally always closes it with
			// END_BLOCK_CHANGE, and on failure an ABORT_BLOCK_CHANGE entry is written first.
			LogUtilities.getInstance().logBlockConfigurationChange(ConfigurationChangeAction.BEGIN_BLOCK_CHANGE, logReason);

			LOG.info("*** [elapsed {}] Processing new entities", stopWatch.elapsedAndReport(IMPORT_TIMER));
			// first add all the entities to the manager (order matters here, some entities require certain entities to exist before they can be created)
			for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
				// Besides adding new entities, this pass records the incoming dependencies of each
				// overwritten entity in data.dependencies, which determineDependencies reads next,
				// so the two must stay in this order.
				processEntities(manager);
			}
			LOG.info("*** [elapsed {}] Determine dependencies", stopWatch.elapsedAndReport(IMPORT_TIMER));
			// determine what dependencies are effected by the import
			determineDependencies();

			// Values are cached while the dependent things are still active. After deactivation
			// the live values would be gone, and both re-initialization and rollback write these
			// cached values back.
			LOG.info("*** [elapsed {}] Save original dependent thing property values", stopWatch.elapsedAndReport(IMPORT_TIMER));
			// cache the values of any properties of the dependent things
			saveCurrentPropertyValuesForDependentThings();

			LOG.info("*** [elapsed {}] Save original dependent thing persistent property values", stopWatch.elapsedAndReport(IMPORT_TIMER));
			// cache original persistent property values of dependent things
			saveCurrentPersistentPropertyValuesForDependentThings();

			LOG.info("*** [elapsed {}] Deactivating dependent things...", stopWatch.elapsedAndReport(IMPORT_TIMER));
			// deactivate any things which are dependent upon the entities being imported
			deactivateThings();

			// Reached only when deactivateThings returned normally, so rollback restarts
			// dependents only when they were actually taken down.
			bDependenciesDeactivated = true;

			LOG.info("*** [elapsed {}] Persisting updated entities...", stopWatch.elapsedAndReport(IMPORT_TIMER));
			// save all the updated entities to db
			for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
				// Only entities named in the updated sets are written here; new entities were
				// already handed to createEntity during processEntities.
				updateEntities(manager);
			}
			LOG.info("*** [elapsed {}] Pre-initialization of entities", stopWatch.elapsedAndReport(IMPORT_TIMER));
			// Call preInitialize() on any entities which are dependent upon the entities being imported
			preinitializeDependencies();
			
			// attempt to validate all of the entities that were individually added to the manager
			LOG.info("*** [elapsed {}] Validating newly imported entities", stopWatch.elapsedAndReport(IMPORT_TIMER));
			// Validation runs after persisting, and any failure throws into the catch below, so
			// the rollback removes or restores what was just written.
			for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
				validateImportedEntities(manager);
			}

			LOG.info("*** [elapsed {}] Validate dependencies", stopWatch.elapsedAndReport(IMPORT_TIMER));
			// validate any entities which are dependent upon the entities being imported
			validateDependencies();

			LOG.info("*** [elapsed {}] Apply permissions for any imported system or extension entities", stopWatch.elapsedAndReport(IMPORT_TIMER));
			// apply permissions on any imported system or extension objects
			for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
				// Covers only entities that shouldBeImported kept out but recorded in the system
				// collections; their imported permissions are added onto the existing entities.
				applyPermissions(manager);
			}

			LOG.info("*** [elapsed {}] Applying permissions for entities...", stopWatch.elapsedAndReport(IMPORT_TIMER));
			// persist the permissions local to the entities being imported
			for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
				// Local permissions are written now, after validation, because the create and
				// update calls above were told to skip permission writes.
				processEntityPermissions(manager);
			}

			LOG.info("*** [elapsed {}] Apply group membership for system groups", stopWatch.elapsedAndReport(IMPORT_TIMER));
			// add any members to system groups
			applyGroupMembership();
			
			LOG.info("*** [elapsed {}] Apply memberships for ThingGroups", stopWatch.elapsedAndReport(IMPORT_TIMER));
			
			//Apply memberships at end of import
			if(importOptions.isImport()) {
				applyThingGroupMembership();
			}
			
			LOG.info("*** [elapsed {}] Persist tags", stopWatch.elapsedAndReport(IMPORT_TIMER));
			// persist and index the tags for the items which have been updated
			for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
				persistTags(manager);
			}

			// Without activation only persistence, validation, permissions, memberships and tags
			// take effect; nothing is initialized, started or relinked, and the catch block skips
			// deactivating imported things as well.
			if (importOptions.requiresActivatingEntities()) {
                LOG.info("*** [elapsed {}] Initialize imported entities", stopWatch.elapsedAndReport(IMPORT_TIMER));
				for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {

					// initialize the imported entities
					initializeImportedEntities(manager);
				}

				LOG.info("*** [elapsed {}] Initialize dependencies", stopWatch.elapsedAndReport(IMPORT_TIMER));
				// initialize any entities which are dependent upon the entities being imported
				intializeDependencies();

				if(importOptions.isImportingEntityCollectionPermissions()) {
					LOG.info("*** [elapsed {}] Processing imported collection permissions", stopWatch.elapsedAndReport(IMPORT_TIMER));
					for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
						updateCollectionPermissions(manager);
					}
				}

				LOG.info("*** [elapsed {}] Initialize imported ThingPackages", stopWatch.elapsedAndReport(IMPORT_TIMER));
				// Initializes any imported thing packages and returns the thing shape manager,
				// which the next step needs.
				ThingShapeManager thingShapeManager = initializeImportedThingPackages();

				LOG.info("*** [elapsed {}] Initialize  imported ThingShapes", stopWatch.elapsedAndReport(IMPORT_TIMER));
				// initialize all the imported thing shapes
				RootEntityCollection thingShapeCollection = initializeImportedThingShapes(thingShapeManager);

				LOG.info("*** [elapsed {}] Initialize  imported ThingTemplates", stopWatch.elapsedAndReport(IMPORT_TIMER));
				// initialize all the imported thing templates
				RootEntityCollection thingTemplateCollection = initializeImportedThingTemplates();
	
				LOG.info("*** [elapsed {}] Restart imported subsystems", stopWatch.elapsedAndReport(IMPORT_TIMER));
				// restart the imported subsystems
				restartSubsystems();
	
				LOG.info("*** [elapsed {}] Validate Subscriptions", stopWatch.elapsedAndReport(IMPORT_TIMER));
				// now that the subsystems have been restarted, validate the subscriptions
				validateSubscriptions(thingShapeCollection, thingTemplateCollection);
	
				// The things collection may be null when the import holds no things; each of the
				// thing steps below checks for that itself.
				ThingManager thingManager = ThingManager.getInstance();
				RootEntityCollection thingCollection = importedEntityCollections.get(thingManager.getCollectionType());
				LOG.info("*** [elapsed {}] Initialize thing properties", stopWatch.elapsedAndReport(IMPORT_TIMER));
				// transfer the initialized properties for the imported things
				initializeThingProperties(thingManager, thingCollection);
				LOG.info("*** [elapsed {}] Initialize things", stopWatch.elapsedAndReport(IMPORT_TIMER));
				// initialize the imported things
				initializeThings(thingManager, thingCollection);
				LOG.info("*** [elapsed {}] Start things", stopWatch.elapsedAndReport(IMPORT_TIMER));
				// attempt to restart the imported things
				startThings(thingManager, thingCollection);
		
				LOG.info("*** [elapsed {}] Activate property bindings", stopWatch.elapsedAndReport(IMPORT_TIMER));
				// activate all the property bindings for the imported things
				activatePropertyBindings(thingManager, thingCollection);
				LOG.info("*** [elapsed {}] Post start notifications", stopWatch.elapsedAndReport(IMPORT_TIMER));
				// once all the property bindings are active, post start notifications to bound properties
				postStartNotifications(thingManager, thingCollection);
	
				LOG.info("*** [elapsed {}] Update dependency relationships", stopWatch.elapsedAndReport(IMPORT_TIMER));
				// update the dependency, implementation and project relationships of the affected entities
				updateDependencyRelationships();

			}
			
			if(this.isEntitiesIgnored) {
				LOG.warn("Entity import is completed. However, some entities were ignored, consult log for more information");
			} else {
				LOG.info("Entity import successful");
			}

			LOG.info("***  [elapsed {}] Import completed successfully", stopWatch.elapsedAndReport(IMPORT_TIMER));
		} catch (Exception eImport) {

			// Exceptions without a message fall back to their toString form, so the logged reason
			// and the thrown message are never null.
			String failureReason = eImport.getMessage();
			if(failureReason == null) {
				failureReason = eImport.toString();
			}
			LogUtilities.getInstance().logBlockConfigurationChange(ConfigurationChangeAction.ABORT_BLOCK_CHANGE, failureReason);
			// The full stack trace goes to standard output in addition to the error log line
			// below.
			eImport.printStackTrace(System.out);

			LOG.error("Unable to process import: {}", failureReason);

            // Imported things are deactivated only when activation was requested, since otherwise
            // they were never initialized or started.
            if (importOptions.requiresActivatingEntities()) {
				LOG.info("*** Attempting to deactivate modified entities");
				deactivateImportedThings();
				LOG.info("*** Completed deactivating modified entities");
            }

			LOG.info("*** Attempting to rollback import");
			rollbackImport(bDependenciesDeactivated);
			LOG.info("*** Rollback complete");

			// The original exception is rethrown unchanged only for a ProjectValidationException
			// when no import is active in the thread context; every other case is wrapped with an
			// "Import Failed:" prefix and the original as cause.
			if(ThreadLocalContext.isImportActive() || !(eImport instanceof ProjectValidationException)) {
				throw new Exception("Import Failed: " + failureReason, eImport);
			}
			throw eImport;
		} finally {
			// Clearing the import context map also drops the ImportedProjectsList entry that
			// processEntities stores there.
			ThreadLocalContext.clearImportContextMap();
			LogUtilities.getInstance().logBlockConfigurationChange(ConfigurationChangeAction.END_BLOCK_CHANGE, logReason);
			if(supportsParallelProcessing) {
				InheritableForkJoinPoolManager.clearForkJoinPool();
			}
		}
		
		// Reached only on success, because the catch block always throws; a failed run never
		// reports its total runtime.
		LOG.info("Import runtime {}",stopWatch.stopAndReport(IMPORT_TIMER));

		return isEntitiesIgnored;
	}

	/**
	 * Works on the concrete thing instances that processEntities put in place of the parsed ones.
	 * Each thing is deactivated and cleaned up on its own, and a failure is logged without
	 * stopping the rest.
	 */
	private void deactivateImportedThings() {
		ThingManager manager = ThingManager.getInstance();
		LOG.info("*** Deactivating {}", manager.getCollectionType().name());
		RootEntityCollection importedEntities = this.importedEntityCollections.get(manager.getCollectionType());
		if (importedEntities != null) {
			for (Object entity : importedEntities.values()) {
				Thing newThing = (Thing)entity;
				try {
					newThing.deactivate(ContextType.NONE);
					newThing.cleanupEntity(ContextType.NONE);
				} catch (Exception eDeactivate) {
					LOG.error("*** Failed to deactive imported entity {} (of type {}): {}",newThing.getName(),newThing.getEntityType(),eDeactivate.getMessage());
				}
			}
		}
	}

	/**
	 * Removes new entities and restores replaced ones in manager order. When activation was
	 * requested, it then reinitializes the originals, initializes and restarts dependents,
	 * reactivates bindings and rebuilds relationships. The flag limits the dependent-thing steps
	 * to things that were actually deactivated.
	 */
	private void rollbackImport(boolean bDependenciesDeactivated) throws Exception {

		LOG.info("*** Remove added entities");
		// remove any new entities that were added to the manager but never
		// persisted to the repository
		for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
			removeAddedEntities(manager);
		}

		// Drops the events queued in the thread-local context during the failed import before the
		// originals are brought back.
		ThreadLocalContext.clearQueuedEvents();

        if (importOptions.requiresActivatingEntities()) {
			LOG.info("*** Reinitialize original entities");
			// reinitialize the original definitions of the updated entities
			for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
				rollbackUpdatedEntitiesAndReinitialize(manager);
			}

			LOG.info("*** Initialize dependencies");
			// initialize any entities which are dependent upon the original
			// entities
			initializeEntitesAfterRollback(bDependenciesDeactivated);

			LOG.info("*** Restart dependencies");
			// restart any entities which are dependent upon the original
			// entities
			restartThingsAfterRollback(bDependenciesDeactivated);

			LOG.info("*** Activate Property Bindings");
			// activate any property bindings for any entity which is dependent
			// upon the original entities
			activatePropertyBindingsAfterRollback(bDependenciesDeactivated);

			LOG.info("*** Initialize dependency relationships");
			// initialize all the dependency relationships for the original
			// entities
			initializeDependencyRelationshipsAfterRollback();
		}
	}

	/**
	 * Rebuilds dependency and general relationships for every saved original. Failures are
	 * swallowed without logging, so one bad entity does not stop the others.
	 */
	private void initializeDependencyRelationshipsAfterRollback() {
		for (BrilabexRelationshipTypes type : data.originalEntityCollections.keySet()) {
			for (RootEntity entity : data.originalEntityCollections.get(type).values()) {
				try {
					BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(entity);
					RelationshipSubsystem.initializeRelationshipsForEntity(entity);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Reactivates bindings on the original versions of updated things, then on dependent things
	 * when they were deactivated. Failures are logged as warnings and skipped.
	 */
	private void activatePropertyBindingsAfterRollback(boolean bDependenciesDeactivated) {
		ThingManager manager = ThingManager.getInstance();

		LOG.info("*** Activating property bindings {}", manager.getCollectionType().name());
		RootEntityCollection originalEntities = data.originalEntityCollections.get(manager.getCollectionType());
		if (originalEntities != null) {
			for (Object entity : originalEntities.values()) {
				Thing newThing = (Thing) entity;
				try {
					newThing.activatePropertyBindings();
				} catch (Exception eStart) {
					LOG.warn("*** Unable to activate property bindings on original {}: [{}]", manager.getEntityType().name(), newThing.getName());
				}
			}
		}

		if (bDependenciesDeactivated) {
			for (Thing thing : data.dependentThings) {
				try {
					thing.activatePropertyBindings();

				} catch (Exception eStart) {
					LOG.warn("*** Unable to activate property bindings for original dependent thing {}", thing.getName());
				}
			}
		}

	}

	/**
	 * Starts the original versions of updated things, and the dependents too when they were
	 * deactivated. Unlike the forward path, enabled state is not checked here; a start failure is
	 * only logged.
	 */
	private void restartThingsAfterRollback(boolean bDependenciesDeactivated) {
		ThingManager manager = ThingManager.getInstance();

		LOG.info("*** Starting {}", manager.getCollectionType().name());
		RootEntityCollection originalEntities = data.originalEntityCollections.get(manager.getCollectionType());
		if (originalEntities != null) {
			for (Object entity : originalEntities.values()) {
				Thing newThing = (Thing) entity;
				try {
					newThing.start(ContextType.NONE);
				} catch (Exception eStart) {
					LOG.warn("*** Unable to start original {}: [{}]", manager.getEntityType().name(), newThing.getName());
				}
			}
		}

		if (bDependenciesDeactivated) {
			for (Thing thing : data.dependentThings) {
				try {
					thing.start(ContextType.NONE);

				} catch (Exception eStart) {
					LOG.warn("*** Unable to start original dependent thing {}", thing.getName());
				}
			}
		}

	}

	/**
	 * Reinitializes dependent shapes and templates first, then original and dependent things,
	 * restoring cached values and queuing persistent ones for each. The shape and template loops
	 * have no per-entity catch, so a failure there ends the rollback and propagates out of run's
	 * catch block in place of the import failure.
	 */
	private void initializeEntitesAfterRollback(boolean bDependenciesDeactivated) throws Exception {

		for (DataShape dataShape : data.dependentDataShapes) {
			dataShape.initializeEntity(ContextType.NONE);
		}

		for (ThingShape thingShape : data.dependentThingShapes) {
			thingShape.initializeEntity(ContextType.NONE);
		}

		for (ThingTemplate thingTemplate : data.dependentThingTemplates) {
			thingTemplate.initializeEntity(ContextType.NONE);
		}

		ThingManager manager = ThingManager.getInstance();

		LOG.info("*** Initializating {}", manager.getCollectionType().name());
		RootEntityCollection originalEntities = data.originalEntityCollections.get(manager.getCollectionType());
		if (originalEntities != null) {
			for (Object entity : originalEntities.values()) {
				Thing newThing = (Thing) entity;
				try {
					newThing.initialize(ContextType.NONE);

					// Cached non-persistent values are written back after initialize, one property
					// at a time; names the thing no longer defines are skipped.
					Map<String, VTQ> cachedProperties = data.savedThingPropertyValues.get(newThing.getName());
					if (cachedProperties != null) {
						for (Entry<String, VTQ> entry : cachedProperties.entrySet()) {
							ThingProperty existingProperty = newThing.getProperty(entry.getKey());
							if (existingProperty != null) {
								existingProperty.setVTQ((entry.getValue()));
							}
						}
					}

					// Queue the persistent values up for write
					queuePersistentPropertiesForRollback(newThing);

				} catch (Exception eStart) {
					LOG.warn("*** Unable to initialize original {}: [{}]", manager.getEntityType().name(), newThing.getName());
				}
			}
		}

		if (bDependenciesDeactivated) {
			for (Thing thing : data.dependentThings) {
				try {
					thing.initialize(ContextType.NONE);

					Map<String, VTQ> cachedProperties = data.savedThingPropertyValues.get(thing.getName());
					if (cachedProperties != null) {
						for (Entry<String, VTQ> entry : cachedProperties.entrySet()) {
							ThingProperty existingProperty = thing.getProperty(entry.getKey());
							if (existingProperty != null) {
								existingProperty.setVTQ(entry.getValue());
							}
						}
					}

					// Queue the persistent values up for write
					queuePersistentPropertiesForRollback(thing);

				} catch (Exception eStart) {
					LOG.warn("*** Unable to initialize original dependent thing " + thing.getName());
				}
			}
		}
	}

	/**
	 * Added names are dropped from memory through createEntityRollback. For updated names, the
	 * original entity goes back through updateEntityRollback, then its entity-level and
	 * instance-level permissions are reset from the snapshot in data. Each entity has its own
	 * catch, so a missing original is logged and the loop goes on.
	 */
	private void removeAddedEntities(BaseManager manager) {
		BrilabexRelationshipTypes entityType = manager.getCollectionType();
		HashSet<String> addedEntities = data.addedEntityCollections.get(entityType);
		HashSet<String> updatedEntities = data.updatedEntityCollections.get(entityType);
		RootEntityCollection originalEntities = data.originalEntityCollections.get(entityType);
		// remove the newly added entities from memory without persisting to db
		if (addedEntities != null) {
			for (String entityName : addedEntities) {
				try {
					manager.createEntityRollback(entityName);
				} catch (Exception eRemove) {
					LOG.error("*** Failed to roll back import of new entity {} (of type {}): {}",entityName,entityType,eRemove.getMessage());
				}
			}
		}

		// put the updated entities back with their previous definitions,
		// then restore their original permissions separately
		if (updatedEntities != null) {
			for (String entityName : updatedEntities) {
				try {
					RootEntity originalEntity = originalEntities.get(entityName);

					// replaces the entity in the repository
					manager.updateEntityRollback(originalEntity);
					
					EntityReference er = originalEntity.getEntityReference();

					// set permissions back to their original values
					originalEntity.setDesignTimePermissions(data.originalPermissions.getDesignTimePermissionsForEntity(er, false));
					originalEntity.setRunTimePermissions(data.originalPermissions.getRunTimePermissionsForEntity(er, false));
					originalEntity.setVisibilityPermissions(data.originalPermissions.getVisibilityPermissionsForEntity(er, false));
					
					if(originalEntity instanceof IInstanceRunTimeSecurable) {
						((IInstanceRunTimeSecurable)originalEntity).setInstanceRunTimePermissions(data.originalPermissions.getRunTimePermissionsForEntity(er, true));
					}
					if(originalEntity instanceof IInstanceDesignTimeSecurable) {
						((IInstanceDesignTimeSecurable)originalEntity).setInstanceDesignTimePermissions(data.originalPermissions.getDesignTimePermissionsForEntity(er, true));
					}
					if(originalEntity instanceof IInstanceVisibilitySecurable) {
						((IInstanceVisibilitySecurable)originalEntity).setInstanceVisibilityPermissions(data.originalPermissions.getVisibilityPermissionsForEntity(er, true));
					}
					
				} catch (Exception eUpdate) {
					LOG.error("*** Failed to roll back import of existing entity ({} of type {}): {}",entityName,entityType,eUpdate.getMessage());
				}
			}
		}
	}

	/**
	 * Reinitializes the original of each updated entity; errors are logged with the whole
	 * exception so the rollback can continue.
	 */
	private void rollbackUpdatedEntitiesAndReinitialize(BaseManager manager) {
		BrilabexRelationshipTypes entityType = manager.getCollectionType();
		HashSet<String> updatedEntities = data.updatedEntityCollections.get(entityType);
		RootEntityCollection originalEntities = data.originalEntityCollections.get(entityType);

		// reinitialize original entities
		if (updatedEntities != null) {
			for (String entityName : updatedEntities) {
				try {
					RootEntity originalEntity = originalEntities.get(entityName);
					originalEntity.initializeEntity(ContextType.NONE);
				} catch (Exception eReinitialize) {
					LOG.error("*** Failed to reinitailize original entity {} (of type {}): {}",entityName,entityType,eReinitialize);
				}
			}
		}
	}

	/**
	 * Rebuilds three kinds of relationships in turn: dependency, implementation and project. For
	 * each kind, links of replaced originals are removed or the affected entities are relinked,
	 * and new and updated entities are initialized by name. Finally it recomputes project
	 * dependencies for everything imported. Each entity has its own catch, so one failure only
	 * logs.
	 */
	private void updateDependencyRelationships() {
		
		//---- BEGIN ORIGIN DEPENDENCIES ----

		// remove the dependencies for the original entities
		for (BrilabexRelationshipTypes type : this.data.originalEntityCollections.keySet()) {
			for (RootEntity entity : this.data.originalEntityCollections.get(type).values()) {
				try {
					// The reference is built from the original object, so the links being removed
					// are the ones recorded for the replaced version.
					EntityReference entityReference = new EntityReference(entity);
					BrilaBexEntityManager.getInstance().removeDependencyRelationshipsForEntity(entityReference);
				} catch (Exception ex) {
					LOG.error("*** Failed to remove dependencies relationships for original entity {} (of type {}): {}",entity.getName(),type,ex.getMessage());
				}
			}
		}

		// initialize the dependency relationships for the new entities
		for (BrilabexRelationshipTypes type : this.data.addedEntityCollections.keySet()) {
			HashSet<String> entityNames = this.data.addedEntityCollections.get(type);
			BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(type);
			for (String entityName : entityNames) {
				try {
					// A name-and-type reference resolves to whatever the manager now stores, which
					// after the import is the new entity rather than the original.
					EntityReference entityReference = new EntityReference(entityName, manager.getEntityType());
					BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(entityReference.getReferenceDirect());
					RelationshipSubsystem.initializeRelationshipsForEntity(entityReference.getReferenceDirect());

				} catch (Exception ex) {
					LOG.error("*** Failed to re-initialize dependencies relationships for new entity {} (of type {}): {}",entityName,type,ex.getMessage());
				}
			}
		}

		// initialize the dependency relationships for existing entities
		for (BrilabexRelationshipTypes type : this.data.updatedEntityCollections.keySet()) {
			HashSet<String> entityNames = this.data.updatedEntityCollections.get(type);
			BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(type);
			for (String entityName : entityNames) {
				try {
					EntityReference entityReference = new EntityReference(entityName, manager.getEntityType());
					BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(entityReference.getReferenceDirect());
					RelationshipSubsystem.initializeRelationshipsForEntity(entityReference.getReferenceDirect());

				} catch (Exception ex) {
					LOG.error("*** Failed to re-initialize dependencies relationships for existing entity {} (of type {}): {}",entityName,type,ex.getMessage());
				}
			}
		}

		// update the dependencies for any entities based upon changes in the
		// update entities that we are processing
		for (EntityReference entityReference : this.data.dependencies.getEntityCollection()) {
			try {
				BrilaBexEntityManager.getInstance().removeDependencyRelationshipsForEntity(entityReference);
				BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(entityReference.getReferenceDirect());
			} catch (Exception ex) {
				LOG.error("*** Failed to re-initialize dependencies relationships for affected entity {} (of type {}): {}",entityReference.getName(),entityReference.getType(),ex.getMessage());
			}
		}

		//---- BEGIN IMPLEMENTATION DEPENDENCIES ----

		for (EntityReference entityReference : this.data.dependencies.getEntityCollection()) {
			try {
				BrilaBexEntityManager.getInstance().removeImplementationRelationshipsForEntity(entityReference);
				BrilaBexEntityManager.getInstance().initializeImplementationRelationshipsForEntity(entityReference.getReferenceDirect());
			} catch (Exception ex) {
				LOG.error("*** Failed to re-initialize implementation relationships for affected entity {} (of type {}): {}",entityReference.getName(), entityReference.getType(), ex.getMessage());
			}
		}

		for (BrilabexRelationshipTypes type : this.data.addedEntityCollections.keySet()) {
			HashSet<String> entityNames = this.data.addedEntityCollections.get(type);
			BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(type);
			for (String entityName : entityNames) {
				try {
					EntityReference entityReference = new EntityReference(entityName, manager.getEntityType());
					BrilaBexEntityManager.getInstance().initializeImplementationRelationshipsForEntity(entityReference.getReferenceDirect());

				} catch (Exception ex) {
					LOG.error("*** Failed to re-initialize implementation relationships for new entity {} (of type {}): {}",entityName,type,ex.getMessage());
				}
			}
		}

		// initialize the implementation relationships for existing entities
		for (BrilabexRelationshipTypes type : this.data.updatedEntityCollections.keySet()) {
			HashSet<String> entityNames = this.data.updatedEntityCollections.get(type);
			BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(type);
			for (String entityName : entityNames) {
				try {
					EntityReference entityReference = new EntityReference(entityName, manager.getEntityType());
					BrilaBexEntityManager.getInstance().initializeImplementationRelationshipsForEntity(entityReference.getReferenceDirect());
				} catch (Exception ex) {
					LOG.error("*** Failed to re-initialize implementation relationships for existing entity {} (of type {}): {}",entityName,type,ex.getMessage());
				}
			}
		}

		// remove project relationships for the original entities
		for (BrilabexRelationshipTypes type : this.data.originalEntityCollections.keySet()) {
			for (RootEntity entity : this.data.originalEntityCollections.get(type).values()) {
				try {
					EntityReference entityReference = new EntityReference(entity);
					BrilaBexEntityManager.getInstance().removeProjectRelationshipsForEntity(entityReference);
				} catch (Exception ex) {
					LOG.error("*** Failed to remove project relationships for original entity {} (of type {}): {}",entity.getName(),type,ex.getMessage());
				}
			}
		}

		// initialize project relationships for new entities
		for (BrilabexRelationshipTypes type : this.data.addedEntityCollections.keySet()) {
			HashSet<String> entityNames = this.data.addedEntityCollections.get(type);
			BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(type);
			for (String entityName : entityNames) {
				try {
					EntityReference entityReference = new EntityReference(entityName, manager.getEntityType());
					BrilaBexEntityManager.getInstance().initializeProjectRelationshipsForEntity(entityReference.getReferenceDirect(),ContextType.NONE);
				} catch (Exception ex) {
					LOG.error("*** Failed to initialize project relationships for new entity {} (of type {}): {}",entityName,type,ex.getMessage());
				}
			}
		}

		// initialize project relationships for existing entities
		for (BrilabexRelationshipTypes type : this.data.updatedEntityCollections.keySet()) {
			HashSet<String> entityNames = this.data.updatedEntityCollections.get(type);
			BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(type);
			for (String entityName : entityNames) {
				try {
					EntityReference entityReference = new EntityReference(entityName, manager.getEntityType());
					BrilaBexEntityManager.getInstance().initializeProjectRelationshipsForEntity(entityReference.getReferenceDirect(),ContextType.NONE);
				} catch (Exception ex) {
					LOG.error("*** Failed to reinitialize project relationships for existing entity {} (of type {}): {}",entityName,type,ex.getMessage());
				}
			}
		}
		
		// initialize project dependencies
		List<RootEntity> entityList = new ArrayList<>();
		// The list is built from the imported collections after rejected entities were removed, so
		// ignored entities do not count toward project dependencies.
		importedEntityCollections.values().forEach(c -> entityList.addAll(c.values()));
		try {
			ProjectUtilities.UpdateProjectDependenciesAndMetric(entityList, MetricInfo.AUTOMATIC_PROJECT_DEPENDENCY_UPDATES);
		} catch (Exception e) {
			LOG.error("*** Failed to update project dependencies during import process : {}", e, e.getMessage());
		}
	}

	/**
	 * Imported things get their cached info tables reshaped before initialize, while dependents
	 * are initialized first and reshaped afterwards. Failures on either side are logged and
	 * skipped, so one bad thing does not stop the others.
	 */
	private void initializeThings(ThingManager thingManager, RootEntityCollection thingCollection) {
		if (thingCollection != null) {
			LOG.info("*** Initializing thing instances for {}", thingManager.getCollectionType().name());
			for (Object item : thingCollection.values()) {
				Thing newThing = (Thing) item;

				LOG.debug("*** Initializing {} {}", thingManager.getCollectionType().name(), newThing.getName());
				try {

					// Re-Configure Data tables
					reconfigureInfoTableProperties(newThing);
					newThing.initialize(ContextType.NONE);					

				} catch (Exception eStart) {
					LOG.warn("*** Unable to initialize " + thingManager.getEntityType().name() + ": [{}] ***", newThing.getName());
				}
			}
		}

		// initialize the dependent things
		for (Thing thing : data.dependentThings) {
			LOG.debug("*** Initializing Dependent Thing {}", thing.getName());
			try {
				thing.initialize(ContextType.NONE);

				// Re-Configure Data tables
				reconfigureInfoTableProperties(thing);
			} catch (Exception eStart) {
				LOG.warn("*** Unable to initialize dependent thing {}", thing.getName());
			}
		}
	}
	
	/*
	 *  Reconfigures the cached info table property values of the thing so they match
	 *  the data shape of the property definition.
	 */
	private void reconfigureInfoTableProperties(Thing thing) throws Exception {
		Map<String, VTQ> cachedProperties = data.savedThingPropertyValues.get(thing.getName());
		if (cachedProperties != null) {
			for (Entry<String, VTQ> cachedProperty : cachedProperties.entrySet()) {
				PropertyDefinition propertyDefinition = thing.getInstancePropertyDefinition(cachedProperty.getKey());

				if (propertyDefinition != null) {
					if (propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
						// Configure InfoTable with dataShape defined by property definition
						ConfigurationTableUtilities
								.reconfigureInfoTable(((InfoTablePrimitive) cachedProperty.getValue().getValue()).getValue(),
										MetadataUtilities
												.getDataShapeDefinition(DataShapeManager.getInstance(), propertyDefinition));
					}
				}
			}
		}
	}

	/**
	 * Copies initialized property values from the serialized form into each concrete thing, using
	 * the import options. The first failure is logged and rethrown, which aborts the import.
	 */
	private void initializeThingProperties(ThingManager thingManager, RootEntityCollection thingCollection) throws Exception {
		if (thingCollection != null) {
			LOG.info("*** Initializing properties of thing instances for {}", thingManager.getCollectionType().name());
			for (Object item : thingCollection.values()) {
				Thing thing = (Thing) item;
				try {
					// populate the initialized properties of the new
					// thing from the serialized thing
					ThingUtilities.transferInitializedPropertiesForImport(thing, this.importOptions);
				} catch (Exception eTransfer) {
					LOG.error("*** Unable to transfer properties for thing instance [{}]", thing.getName());
					throw eTransfer;
				}
			}
		}
	}

	/**
	 * Imported things get a notification only when enabled and running; dependents need only be
	 * enabled. Errors are logged per thing.
	 */
	private void postStartNotifications(ThingManager thingManager, RootEntityCollection thingCollection) {
		if (thingCollection != null) {
			LOG.info("*** Post start notifications for {}", thingManager.getCollectionType().name());
			for (Object item : thingCollection.values()) {
				Thing newThing = (Thing) item;
				LOG.debug("*** Post start notifications for {} {}", thingManager.getCollectionType().name(), newThing.getName());
				try {
					if (newThing.isEnabled()&& newThing.isRunning()) {
						newThing.postStartNotification(true);
					}
				} catch (Exception eStart) {
					LOG.warn("*** Unable to post start notifications {}:[{}]", thingManager.getEntityType().name(), newThing.getName());
				}
			}
		}
		// post start notifications for the dependent things
		for (Thing thing : data.dependentThings) {
			LOG.debug("*** Post start notifications for Dependent Thing {}", thing.getName());
			try {
				if(thing.isEnabled()) {
					thing.postStartNotification(true);
				}
			} catch (Exception eStart) {
				LOG.warn("*** Unable to post start notifications for dependent thing {}", thing.getName());
			}
		}
	}

	/**
	 * Activates bindings first on imported things, then on dependents. A failure is logged and the
	 * loop continues.
	 */
	private void activatePropertyBindings(ThingManager thingManager, RootEntityCollection thingCollection) {
		if (thingCollection != null) {
			LOG.info("*** Activating Property Bindings for {}", thingManager.getCollectionType().name());
			for (Object item : thingCollection.values()) {
				Thing newThing = (Thing) item;
				LOG.debug("*** Activating property bindings for {} {}", thingManager.getCollectionType().name(), newThing.getName());
				try {
					newThing.activatePropertyBindings();
				} catch (Exception eStart) {
					LOG.warn("*** Unable to activate property bindings {}:[{}]", thingManager.getEntityType().name(), newThing.getName());
				}
			}
		}

		// activate the property bindings for dependent things
		for (Thing thing : data.dependentThings) {
			LOG.debug("*** Activating property bindings for Dependent Thing {}", thing.getName());
			try {
				thing.activatePropertyBindings();

			} catch (Exception eStart) {
				LOG.warn("*** Unable to activate property bindings for dependent thing {}", thing.getName());
			}
		}
	}

	/**
	 * Imported things start in a loop and only when enabled. Dependents start regardless of their
	 * enabled state, in parallel when supported, and a failure is only logged. Running the
	 * parallel stream inside a task submitted to the pool makes it use that pool's threads, and
	 * get waits for all of them to finish.
	 */
	private void startThings(ThingManager thingManager, RootEntityCollection thingCollection) throws InterruptedException, ExecutionException {
		if (thingCollection != null) {
			LOG.info("*** Starting thing instances for {}", thingManager.getCollectionType().name());
			for (Object item : thingCollection.values()) {
				Thing newThing = (Thing) item;
				LOG.debug("*** Starting {} {}", thingManager.getCollectionType().name(), newThing.getName());
				try {

					if (newThing.isEnabled()) {
						newThing.start(ContextType.NONE);
					}
				} catch (Exception eStart) {
					LOG.warn("*** Unable to start {}:[{}]", thingManager.getEntityType().name(), newThing.getName());
				}
			}
		}

		// start the dependent things

		if(supportsParallelProcessing) {
		
			InheritableForkJoinPoolManager.getForkJoinPool()
			.submit(() -> 
			{
				data.dependentThings.parallelStream().forEach(entity -> {
					try {

						LOG.debug("*** Starting Dependent Thing {}", entity.getName());
						entity.start(ContextType.NONE);

					} catch (Throwable e) {
						LOG.warn("*** Unable to start dependent thing {}", entity.getName());
						
					}
				});
			}).get();	
		} else {
			for (Thing thing : data.dependentThings) {
				LOG.debug("*** Starting Dependent Thing {}", thing.getName());
				try {

					thing.start(ContextType.NONE);
				} catch (Exception eStart) {
					LOG.warn("*** Unable to start dependent thing {}", thing.getName());
				}
			}
		}
	}

	/**
	 * Validates subscriptions of imported and dependent shapes, templates and things against the
	 * imported collections, so sources that arrive in the same import resolve. A validation
	 * failure propagates and fails the import, which then rolls back.
	 */
	private void validateSubscriptions(RootEntityCollection thingShapeCollection, RootEntityCollection thingTemplateCollection) throws Exception {
		if (thingShapeCollection != null) {
			// validate the subscriptions for any new or changed thing shapes
			for (Object item : thingShapeCollection.values()) {
				ThingShape thingShape = (ThingShape) item;
				LOG.debug("*** Validating Subscriptions For Thing Shape {}", thingShape.getName());
				thingShape.validateSubscriptions(this.importedEntityCollections);

				// checking visibility permissions on any source entities
				checkSubscriptionVisibilityPermissions(thingShape.getInstanceShape().getSubscriptions().values());
				checkSubscriptionVisibilityPermissions(thingShape.getAnnotatedShape().getSubscriptions().values());
			}
		}
		// validate subscriptions for dependent thing shapes
		for (ThingShape thingShape : data.dependentThingShapes) {
			LOG.debug("*** Validating Subscriptions For Dependent Thing Shape {}", thingShape.getName());
			thingShape.validateSubscriptions(this.importedEntityCollections);

			// checking visibility permissions on any source entities
			checkSubscriptionVisibilityPermissions(thingShape.getInstanceShape().getSubscriptions().values());
			checkSubscriptionVisibilityPermissions(thingShape.getAnnotatedShape().getSubscriptions().values());
		}

		if (thingTemplateCollection != null) {
			// validate subscriptions for modified thing templates
			for (Object item : thingTemplateCollection.values()) {
				ThingTemplate thingTemplate = (ThingTemplate) item;
				LOG.debug("*** Validating Subscriptions For Thing Template {}", thingTemplate.getName());
				thingTemplate.validateSubscriptions(this.importedEntityCollections);

				// checking visibility permissions on any source entities
				checkSubscriptionVisibilityPermissions(thingTemplate.getExtendedShape().getSubscriptions().values());
			}
		}

		// validate subscriptions for dependent thing templates
		for (ThingTemplate thingTemplate : data.dependentThingTemplates) {
			LOG.debug("*** Validating Subscriptions For Dependent Thing Template {}", thingTemplate.getName());
			thingTemplate.validateSubscriptions(this.importedEntityCollections);

			// checking visibility permissions on any source entities
			checkSubscriptionVisibilityPermissions(thingTemplate.getExtendedShape().getSubscriptions().values());

		}

		// validate subscriptions for new and changed things
		ThingManager thingManager = ThingManager.getInstance();
		RootEntityCollection thingCollection = this.importedEntityCollections.get(thingManager.getCollectionType());
		if (thingCollection != null) {
			for (RootEntity entity : thingCollection.values()) {
				Thing thing = (Thing) entity;
				LOG.debug("*** Validating Subscriptions For Thing {}", thing.getName());
				thing.validateSubscriptions(this.importedEntityCollections);

				// checking visibility permissions on any source entities
				checkSubscriptionVisibilityPermissions(thing.getInstanceSubscriptions().values());
			}
		}

		// validate subscriptions for dependent things
		for (Thing thing : data.dependentThings) {
			LOG.debug("*** Validating Subscriptions For Dependent Thing {}", thing.getName());
			thing.validateSubscriptions(this.importedEntityCollections);

			// checking visibility permissions on any source entities
			checkSubscriptionVisibilityPermissions(thing.getInstanceSubscriptions().values());
		}
	}

	/**
	 * Checks run only when importOptions.isImport() is false; in a real import they are skipped.
	 * Subscriptions without a source entity are skipped too. A missing visibility permission
	 * throws and fails the import.
	 */
	private void checkSubscriptionVisibilityPermissions(Collection<Subscription> subscriptions) throws Exception {
		// make sure that the user has visibility permissions on the source entities
		if(!importOptions.isImport()) {

			for (Subscription subscription : subscriptions) {
				RootEntity sourceEntity = subscription.getSourceEntity();
				if (sourceEntity != null) {
					sourceEntity.checkVisibilityAuthorization(PermissionTypes.Visibility, ThreadLocalContext.getSecurityContext(), true);
				}
			}

		}
	}

	/**
	 * Imported subsystems were stopped or cleaned up during processEntities; here only those that
	 * are enabled and set to auto-start are started again, and a start failure is logged but not
	 * rethrown.
	 */
	private void restartSubsystems() {
		RootEntityCollection subsystemCollection = this.importedEntityCollections.get(SubsystemManager.getInstance().getCollectionType());
		if (subsystemCollection != null) {
			for (Object item : subsystemCollection.values()) {
				Subsystem newSubsystem = (Subsystem) item;

				try {
					// if the new or modified subsystem is enabled and
					// auto-start then try to start the
					// subsystem
					if (newSubsystem.isEnabled() && newSubsystem.isAutoStart()) {
						newSubsystem.startInternal(true, ContextType.NONE);
					}
				} catch (Exception eStart) {
					LOG.warn("*** Unable to restart subsystem during import: [{}] ***", newSubsystem.getName());
				}
			}
		}
	}

	/**
	 * Failures on imported templates are only logged, but a failure on a dependent template
	 * propagates. The returned collection, possibly null, is passed on to validateSubscriptions.
	 */
	private RootEntityCollection initializeImportedThingTemplates() throws Exception {
		ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
		RootEntityCollection thingTemplateCollection = this.importedEntityCollections.get(thingTemplateManager.getCollectionType());
		if (thingTemplateCollection != null) {
			for (Object item : thingTemplateCollection.values()) {
				ThingTemplate newThingTemplate = (ThingTemplate) item;
				LOG.debug("*** Initializing {} {}", thingTemplateManager.getCollectionType().name(), newThingTemplate.getName());
				try {
					newThingTemplate.initializeThingTemplate(ContextType.NONE);
				} catch (Exception eStart) {
					LOG.warn("*** Unable to initialize {}: [{}]", thingTemplateManager.getEntityType().name(), newThingTemplate.getName());
				}
			}
		}
		// initialize the thing templates that are dependent upon the entities
		// being imported
		for (ThingTemplate thingTemplate : data.dependentThingTemplates) {
			LOG.debug("*** Initializing Dependent Thing Template {}", thingTemplate.getName());
			thingTemplate.initializeThingTemplate(ContextType.NONE);
		}
		return thingTemplateCollection;
	}

	/**
	 * Same split as for templates: imported shapes log and continue, dependent shapes throw. The
	 * returned collection is used later when validating subscriptions.
	 */
	private RootEntityCollection initializeImportedThingShapes(ThingShapeManager thingShapeManager) throws Exception {
		RootEntityCollection thingShapeCollection = this.importedEntityCollections.get(thingShapeManager.getCollectionType());
		if (thingShapeCollection != null) {
			for (Object item : thingShapeCollection.values()) {
				ThingShape newThingShape = (ThingShape) item;
				LOG.debug("*** Initializing {} {}", thingShapeManager.getCollectionType().name(), newThingShape.getName());
				try {
					newThingShape.initializeThingShape(ContextType.NONE);
				} catch (Exception eStart) {
					LOG.warn("*** Unable to initialize {}: [{}]", thingShapeManager.getEntityType().name(), newThingShape.getName());
				}
			}
		}
		// initialize the thing shapes that are dependent upon the entities
		// being imported
		for (ThingShape thingShape : data.dependentThingShapes) {
			LOG.debug("*** Initializing Dependent Thing Shape {}", thingShape.getName());
			thingShape.initializeThingShape(ContextType.NONE);
		}
		return thingShapeCollection;
	}
	
	/**
	 * Package initialization failures are logged only. The return value is the thing shape manager
	 * whether or not any packages were imported.
	 */
	private ThingShapeManager initializeImportedThingPackages() {
		ThingPackageManager thingPackageManager = ThingPackageManager.getInstance();
		ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
		RootEntityCollection thingPackageCollection = this.importedEntityCollections.get(thingPackageManager.getCollectionType());
		if (thingPackageCollection != null) {
			for (Object item : thingPackageCollection.values()) {
				ThingPackage newThingPackage = (ThingPackage) item;
				LOG.debug("*** Initializing {} {}", thingPackageManager.getCollectionType().name(), newThingPackage.getName());
				
				try {
					newThingPackage.initializeThingPackage();
				} catch (Exception eStart) {
					LOG.warn("*** Unable to initialize {}:[{}]", thingPackageManager.getEntityType().name(), newThingPackage.getName());
				}
			}
		}
		
		return thingShapeManager;
	}

	/**
	 * Takes clones of the server's current collection permissions as a snapshot, then either
	 * replaces each non-null incoming kind or merges the incoming set in. Each kind is persisted
	 * and audited against its snapshot. On any failure the in-memory permissions go back to the
	 * snapshot and a new exception fails the import.
	 */
	private void updateCollectionPermissions(BaseManager manager) throws Exception {
		LOG.info("Updating collection permissions for {}",manager.getCollectionType().name());
		BrilabexRelationshipTypes collectionType = manager.getCollectionType();

		RootEntityCollection entityCollection = this.importedEntityCollections.get(collectionType);
		if(entityCollection != null) {
			RootEntityCollection existingEntityCollection = manager.getEntityCollection();

			DesignTimePermissionCollection existingDesignTimePermissions = existingEntityCollection.getDesignTimePermissions().clone();
			RunTimePermissionCollection existingRunTimePermissions = existingEntityCollection.getRunTimePermissions().clone();
			VisibilityPermissionCollection existingVisibilityPermissions = existingEntityCollection.getVisibilityPermissions().clone();

			// In overwrite mode a null incoming kind leaves that kind untouched; for example,
			// incoming design-time permissions with null run-time ones replace only the
			// design-time set.
			if(importOptions.mustOverwriteEntityCollectionPermissions() ) {
				if(entityCollection.getDesignTimePermissions() != null) {
					existingEntityCollection.setDesignTimePermissions(entityCollection.getDesignTimePermissions());
				}

				if(entityCollection.getRunTimePermissions() != null) {
					existingEntityCollection.setRunTimePermissions(entityCollection.getRunTimePermissions());
				}

				if(entityCollection.getVisibilityPermissions() != null) {
					existingEntityCollection.setVisibilityPermissions(entityCollection.getVisibilityPermissions());
				}	
			} else {
			    existingEntityCollection.mergePermissions(entityCollection);
			}

			try {
				manager.getEntityCollection().persistDesignTimePermissions();
				AuthorizationManager.getInstance().auditPermissionChangesForEntityCollection(collectionType, PermissionCategory.DesignTime, existingDesignTimePermissions);

				manager.getEntityCollection().persistRunTimePermissions();
				AuthorizationManager.getInstance().auditPermissionChangesForEntityCollection(collectionType, PermissionCategory.RunTime, existingRunTimePermissions);

				manager.getEntityCollection().persistVisibilityPermissions();
				AuthorizationManager.getInstance().auditPermissionChangesForEntityCollection(collectionType, PermissionCategory.Visibility, existingVisibilityPermissions);

				LOG.info("Successfully updated collection permissions for {}",manager.getCollectionType().name());
			}catch(Exception ePermissions) {
				existingEntityCollection.setDesignTimePermissions(existingDesignTimePermissions);
				existingEntityCollection.setRunTimePermissions(existingRunTimePermissions);
				existingEntityCollection.setVisibilityPermissions(existingVisibilityPermissions);

				String msg = "Unable to update collection permissions for " +  manager.getCollectionType().name() +" : "+ ePermissions.getMessage();
				LOG.error(msg);
				throw new Exception(msg);
			}
		}

	}

	/**
	 * Initializes dependents in the order data shapes, thing shapes, thing templates, then things.
	 * In the parallel branch a checked failure is wrapped in a RuntimeException, so get throws
	 * ExecutionException and the import fails as in the sequential loop.
	 */
	private void intializeDependencies() throws Exception {
		for (DataShape dataShape : data.dependentDataShapes) {
			LOG.debug("*** Initializing Dependent Data Shape {}", dataShape.getName());
			dataShape.initializeEntity(ContextType.NONE);
		}

		for (ThingShape thingShape : data.dependentThingShapes) {
			LOG.debug("*** Initializing Dependent Thing Shape {}", thingShape.getName());
			thingShape.initializeEntity(ContextType.NONE);
		}

		for (ThingTemplate thingTemplate : data.dependentThingTemplates) {
			LOG.debug("*** Initializing Dependent Thing Template {}", thingTemplate.getName());
			thingTemplate.initializeEntity(ContextType.NONE);
		}

		if(supportsParallelProcessing) {

			InheritableForkJoinPoolManager.getForkJoinPool()
			.submit(() -> 
			{
				data.dependentThings.parallelStream().forEach(entity -> {

					LOG.debug("*** Initializing Dependent Thing {}", entity.getName());

					try {
						entity.initializeEntity(ContextType.NONE);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
			}).get();	

		} else {		
			for (Thing thing : data.dependentThings) {
				LOG.debug("*** Initializing Dependent Thing {}", thing.getName());
				thing.initializeEntity(ContextType.NONE);
			}
		}
	}

	/**
	 * Initializes each imported entity of one manager. A failure propagates and fails the import.
	 */
	private void initializeImportedEntities(BaseManager manager) throws Exception {
		RootEntityCollection entityCollection = this.importedEntityCollections.get(manager.getCollectionType());
		if (entityCollection != null) {
			for (RootEntity entity : entityCollection.values()) {

				LOG.debug("*** Initializing {} {}",  manager.getCollectionType().name(), entity.getName());

				// For authenticators, enabled and priority are captured before initializeEntity
				// and set back after it, so the imported values are what remains. For other
				// entities these defaults are never used.
				int priority = -1;
				boolean enabled = false;
				if(entity instanceof Authenticator) {
					enabled = ((Authenticator)entity).getEnabled();
					priority = ((Authenticator)entity).getPriority();
				}

				entity.initializeEntity(ContextType.NONE);

				if(entity instanceof Authenticator) {
					((Authenticator)entity).setEnabled(enabled);
					((Authenticator)entity).setPriority(priority);
				}

			}
		}
	}

	/**
	 * Persists tags for added entities and, except for projects, updated ones. A missing entity or
	 * a tag failure is logged as a warning and never stops the import.
	 */
	private void persistTags(BaseManager manager)  {
		// persist the tags of any new entities
		HashSet<String> addedEntities = data.addedEntityCollections.get(manager.getCollectionType());
		if (addedEntities != null) {
			for (String entityName : addedEntities) {
				try {
					manager.getEntityDirect(entityName).persistTags();
				} catch (Exception eRemove) {
					LOG.warn("Unable to persist tags for {}",entityName);
				}
			}
		}
		
		if (!(manager instanceof ProjectManager)) {
			// persist the tags of any updated entities, except for projects
			HashSet<String> updatedEntities = data.updatedEntityCollections.get(manager.getCollectionType());
			if (updatedEntities != null) {
				for (String entityName : updatedEntities) {
					try {
						manager.getEntityDirect(entityName).persistTags();
					} catch (Exception eUpdate) {
						LOG.warn("Unable to persist tags for {}",entityName);
					}
				}
			}
		}
	}

	/**
	 * Works only on groups that shouldBeImported kept out and stored in the system collections.
	 * Members of those groups are added to the existing group one at a time; existing members are
	 * never removed, and each failed addition is only warned about.
	 */
	@SuppressWarnings("unchecked")
	private void applyGroupMembership() {
		RootEntityCollection groupEntityCollection = this.data.systemEntityCollections.get(BrilabexRelationshipTypes.Groups);
		if (groupEntityCollection != null) {
			GroupManager manager = ((GroupManager)BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(BrilabexRelationshipTypes.Groups));

			for (Object entity : groupEntityCollection.values()) {
				Group group = (Group)entity;
				// Only system or editable system groups qualify, and the group named "Users" is
				// always skipped.
				if ((group.isSystemObject() || group.isEditableSystemObject() ) && !group.getName().equals("Users")) {
					// find which group is being affected
					Group existingGroup = manager.getEntityDirect(group.getName());
					if (existingGroup != null) {
						// add any new members
						for (EntityReference member : group.getImportedMembers().getEntityCollection()) {
							try {
								existingGroup.addGroupMember(member);
							} catch (Exception ex) {
								LOG.warn("Unable to add group member {} to {}",member.getName(),group.getName());
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reapplies the members of every ThingGroup added or updated by the import.
	 * @throws Exception if the members cannot be reapplied
	 */
	private void applyThingGroupMembership() throws Exception {

		Set<String> addedTG = data.addedEntityCollections.get(BrilabexRelationshipTypes.ThingGroups);
		Set<String> updatedTG = data.updatedEntityCollections.get(BrilabexRelationshipTypes.ThingGroups);
		Set<String> thingGroupsImported = new HashSet<String>();
		
		//Copy the names from both in the case of upserting
		if(addedTG!= null && !addedTG.isEmpty()) {
			thingGroupsImported.addAll(addedTG);
		}
		if(updatedTG != null && !updatedTG.isEmpty()) {
			thingGroupsImported.addAll(updatedTG);
		}
		
		//Validate Thing group could exist in a prior import.
		ThingGroupManager thingGroupManager = ((ThingGroupManager)BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(BrilabexRelationshipTypes.ThingGroups));

		Iterator<String> thingGroupsImportedIT = thingGroupsImported.iterator();
		while(thingGroupsImportedIT.hasNext()) {
			ThingGroup thingGroup = thingGroupManager.getEntity(thingGroupsImportedIT.next()); //This will be a shim, fetch the 'real' ThingGroup
			if(thingGroup != null) {
				validateClearAndPersistThingGroupMembers(thingGroup);
			}
		}
		
	}
	 /**
	  * Keeps only members whose reference still resolves, clears the group and re-adds the
	  * survivors, and returns true if any member was dropped. Outside an active import, the first
	  * unresolvable member returns at once and leaves the group untouched. Example: three members
	  * with one missing during an import leaves two members, logs a warning and writes an audit
	  * entry.
	  */
	 final private boolean validateClearAndPersistThingGroupMembers(ThingGroup thingGroup) throws Exception {
		ThingGroup tg = thingGroup;
		EntityReferenceTypeMap entityRefMap = tg.getMembers();
		EntityReferenceCollection newMemberCollection = new EntityReferenceCollection();
		String tgName = tg.getName();
		SECLOG.warn("Import of ThingGroup {} will cause members to be reapplied. Entity must be visible and exist in the server or import file", tgName);
		boolean membersExist = (entityRefMap != null && entityRefMap.size() > 0);
		boolean membersDropped = false;

		if(membersExist) {
			EntityReferenceCollection collectionToValidate = entityRefMap.getEntityCollection();
			if (!collectionToValidate.isEmpty()) {
				for(int i=0; i < collectionToValidate.size(); i++) {
					EntityReference reference = collectionToValidate.get(i);

					if (reference.getReference() != null) {
						// A fresh reference is built from name and type instead of reusing the
						// resolved one.
						newMemberCollection.add(new EntityReference(reference.getName(), reference.getType()));
					} else {
						ERRLOG.warn("Addition of ThingGroup member {} of type {} on {} is being dropped",reference.getName(), reference.getType(), tgName);
						membersDropped = true;
						if(!ThreadLocalContext.isImportActive()) { 
							/* If import is active, we want to process other members instead of skipping the entire group,
							 we'll display Audit logs later in the code */
							return membersDropped;
						}
					}
				}
			}
		}

		// Clearing happens even when no member survives, so a group whose incoming members are all
		// invalid ends up empty.
		tg.ClearMembers();
		if(newMemberCollection.isEmpty() ) {
			if(membersExist) {
				LOG.warn("All incoming members for ThingGroup {} were discarded because none were valid.", tgName);						
			} else {
				LOG.debug("ThingGroup {} had no incoming members. The members collection is empty.", tgName);
			}
		} else {
			tg.addMembers(newMemberCollection);
			if(membersDropped) {
				LOG.warn("Invalid members were dropped during Import of ThingGroup {}, see Error Log for details",thingGroup.getName() );
			}
		}

		if(membersDropped) {
			ThingGroupAuditUtilities.insertMembershipAuditEntryForThingGroup(tg, null, "com.brilabex.thinggroups.ThingGroup.MembersDroppedDuringImport");
		}
	return membersDropped;
	}
	
	
	/**
	 * For every existing entity shouldBeImported kept out, copies each imported design-time,
	 * run-time and visibility permission onto it, then instance permissions for instance-securable
	 * entities. Permissions are only added, never removed, and each failed addition is logged and
	 * skipped.
	 */
	@SuppressWarnings("unchecked")
	private void applyPermissions(BaseManager manager) {
		RootEntityCollection entityCollection = this.data.systemEntityCollections.get(manager.getCollectionType());

		if (entityCollection != null) {
			for (RootEntity rootEntity : entityCollection.values()) {
				// find which entity is being affected
				RootEntity existingEntity = manager.getEntityDirect(rootEntity.getName());
				if (existingEntity != null) {
					// copy the global permissions 
					DesignTimePermissionCollection designPerms = rootEntity.getDesignTimePermissions();
					for (PermissionTypes permissionType : designPerms.getPermissions().keySet()) {
						AssignedPermissionCollection permissions = designPerms.getPermissions().get(permissionType);
						for (Permission permission : permissions.values()) {
							try {
								existingEntity.addDesignTimePermission(permissionType, permission);
							} catch (Exception eDesignTimePermission) {
								LOG.warn("*** Unable to assign design time permission {} for {} to {}, {}",
										permissionType.name(),
										permission.getPrincipal().getName(),rootEntity.getName(),
										eDesignTimePermission.getMessage());
							}
						}
					}
					RunTimePermissionCollection runPerms = rootEntity.getRunTimePermissions();
					// Run-time permissions are nested by resource name and then by permission
					// type, so the copy walks both levels before it reaches the assigned
					// permissions.
					for (String resourceName : runPerms.getResourcePermissionCollection().keySet()) {
						for (PermissionTypes permissionType : runPerms.getResourcePermissions(resourceName).getPermissions().keySet()) {
							AssignedPermissionCollection permissions = runPerms.getAssignedPermissionCollection(permissionType, resourceName);
							for (Permission permission : permissions.values()) {
								try {
									existingEntity.addRunTimePermission(permissionType, resourceName, permission);
								} catch (Exception eDesignTimePermission) {
									LOG.warn("*** Unable to assign run time permission {} for {} to {}, {}",
											permissionType.name(),
											permission.getPrincipal().getName(),rootEntity.getName(),
											eDesignTimePermission.getMessage());
								}
							}
						}
					}
					VisibilityPermissionCollection visibilityPerms = rootEntity.getVisibilityPermissions();
					for (PermissionTypes permissionType : visibilityPerms.getPermissions().keySet()) {
						AssignedPermissionCollection permissions = visibilityPerms.getPermissions().get(permissionType);
						for (Permission permission : permissions.values()) {
							try {
								existingEntity.addVisibilityPermission(permissionType, permission);
							} catch (Exception eVisibilityPermission) {
								LOG.warn("*** Unable to assign visibility permission {} for {} to {}, {}",
										permissionType.name(),
										permission.getPrincipal().getName(),
										rootEntity.getName(),
										eVisibilityPermission.getMessage());
							}
						}
					}
					// copy the instance permissions for the entity
					if (existingEntity instanceof IInstanceSecurable) {
						DesignTimePermissionCollection instanceDesignPerms = ((IInstanceSecurable)rootEntity).getInstanceDesignTimePermissions();
						for (PermissionTypes permissionType : instanceDesignPerms.getPermissions().keySet()) {
							AssignedPermissionCollection permissions = instanceDesignPerms.getPermissions().get(permissionType);
							for (Permission permission : permissions.values()) {
								try {
									((IInstanceSecurable)existingEntity).addInstanceDesignTimePermission(permissionType, permission);
								} catch (Exception eDesignTimePermission) {
									LOG.warn("*** Unable to assign instance design time permission {} for {} to {}, {}",
											permissionType.name(),
											permission.getPrincipal().getName(),
											rootEntity.getName(),
											eDesignTimePermission.getMessage());
								}
							}
						}
						RunTimePermissionCollection instanceRunPerms = ((IInstanceSecurable)rootEntity).getInstanceRunTimePermissions() ;
						for (String resourceName : instanceRunPerms.getResourcePermissionCollection().keySet()) {
							for (PermissionTypes permissionType : instanceRunPerms.getResourcePermissions(resourceName).getPermissions().keySet()) {
								AssignedPermissionCollection permissions = instanceRunPerms.getAssignedPermissionCollection(permissionType, resourceName);
								for (Permission permission : permissions.values()) {
									try {
										((IInstanceSecurable)existingEntity).addInstanceRunTimePermission(permissionType, resourceName, permission);
									} catch (Exception eDesignTimePermission) {
										LOG.warn("*** Unable to assign instance run time permission {} for {} to {}, {}",
												permissionType.name(),
												permission.getPrincipal().getName(),
												rootEntity.getName(),
												eDesignTimePermission.getMessage());
									}
								}
							}
						}
						VisibilityPermissionCollection instanceVisPerms =  ((IInstanceSecurable)rootEntity).getInstanceVisibilityPermissions();
						for (PermissionTypes permissionType : instanceVisPerms.getPermissions().keySet()) {
							AssignedPermissionCollection permissions = instanceVisPerms.getPermissions().get(permissionType);
							for (Permission permission : permissions.values()) {
								try {
									((IInstanceSecurable)existingEntity).addInstanceVisibilityPermission(permissionType, permission);
								} catch (Exception eVisibilityPermission) {
									LOG.warn("*** Unable to assign instance visibility permission {} for {} to {}, {}",
											permissionType.name(),
											permission.getPrincipal().getName(),
											rootEntity.getName(),
											eVisibilityPermission.getMessage());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Validates dependents against the imported collections, so references to entities arriving in
	 * this import resolve. The first failure propagates and rolls back the import.
	 */
	private void validateDependencies() throws Exception {
		for (DataShape dataShape : data.dependentDataShapes) {
			// validate any data shapes that are dependent upon the entities
			// being imported
			LOG.debug("*** Validating Dependent Data Shape {}", dataShape.getName());
			dataShape.validateConfiguration(this.importedEntityCollections);
		}

		for (ThingShape thingShape : data.dependentThingShapes) {
			// validate any thing shapes that are dependent upon the entities
			// being imported
			LOG.debug("*** Validating Dependent Thing Shape {}", thingShape.getName());
			thingShape.validateConfiguration(this.importedEntityCollections);
		}

		for (ThingTemplate thingTemplate : data.dependentThingTemplates) {
			// validate any thing templates that are dependent upon the entities
			// being imported
			LOG.debug("*** Validating Dependent Thing Template {}", thingTemplate.getName());
			thingTemplate.validateConfiguration(this.importedEntityCollections);
		}

		for (Thing thing : data.dependentThings) {
			// validate any things that are dependent upon the entities being
			// imported
			LOG.debug("*** Validating Dependent Thing {},", thing.getName());
			thing.validateConfiguration(this.importedEntityCollections);
		}
	}

	/**
	 * Before the first validation the collection is given the import options, unless some were set
	 * already.
	 */
	private void validateImportedEntities(BaseManager manager) throws Exception {
		RootEntityCollection entityCollection = this.importedEntityCollections.get(manager.getCollectionType());
		if(importedEntityCollections.getSerializationOptions() == null) {
			importedEntityCollections.setSerializationOptions(importOptions);
		}
		if (entityCollection != null) {
			for (RootEntity entity : entityCollection.values()) {
				entity.validateConfiguration(this.importedEntityCollections);
				LOG.debug("Successfully validated {} [{}]",manager.getEntityType().name(),entity.getName());
			}
		}
	}

	/**
	 * Runs in the same order as the later initialization: data shapes, thing shapes, thing
	 * templates, things. Any failure aborts the import.
	 */
	private void preinitializeDependencies() throws Exception {
		for (DataShape dataShape : data.dependentDataShapes) {
			// pre-initialize any data shapes that are dependent upon the entities being imported
			LOG.debug("*** Initializing Dependent Data Shape {}", dataShape.getName());
			dataShape.preInitializeEntity();
		}

		for (ThingShape thingShape : data.dependentThingShapes) {
			// pre-initialize any thing shapes that are dependent upon the entities being imported
			LOG.debug("*** Initializing Dependent Thing Shape {}", thingShape.getName());
			thingShape.preInitializeEntity();
		}

		for (ThingTemplate thingTemplate : data.dependentThingTemplates) {
			// pre-initialize any thing templates that are dependent upon the entities being imported
			LOG.debug("*** Initializing Dependent Thing Template {}", thingTemplate.getName());
			thingTemplate.preInitializeEntity();
		}

		for (Thing thing : data.dependentThings) {
			// pre-initialize any things that are dependent upon the entities being imported
			LOG.debug("*** Initializing Dependent Thing {}", thing.getName());
			thing.preInitializeEntity();
		}
	}

	/**
	 * Persists each imported entity whose name is in the updated set, after preInitializeEntity
	 * and with permission writes skipped. The previous owner is read from the stored entity before
	 * updateEntity replaces it, then compared with the incoming owner for the audit. The updated
	 * set is read without a null check, so one must exist for every type with imported entities.
	 */
	private void updateEntities(BaseManager manager) throws Exception {
		RootEntityCollection entityCollection = this.importedEntityCollections.get(manager.getCollectionType());
		if (entityCollection != null) {
			RootEntityCollection updatedTemplateCollection = null;
			HashSet<String> updatedEntities = this.data.updatedEntityCollections.get(manager.getCollectionType());

			if (manager instanceof ThingTemplateManager) {
				updatedTemplateCollection = entityCollection;
			}

			for (RootEntity rootEntity : entityCollection.values()) {
				String rootEntityName = rootEntity.getName();

				if (updatedEntities.contains(rootEntityName)) {

					if (manager instanceof ThingManager) {
						ThingManager thingManager = (ThingManager) manager;

						if (updatedTemplateCollection != null) {
							if (updatedTemplateCollection.containsKey(((Thing) rootEntity).getThingTemplateName())) {
								rootEntity = this.createThingInstance(thingManager, (Thing) rootEntity);
								entityCollection.put(rootEntity.getName(), rootEntity);
							}
						}
					}

					LOG.debug("Updating {} [{}]", manager.getEntityType().name(), rootEntityName);
					// call preInitialize to populate fields pulled from config tables
					rootEntity.preInitializeEntity();
					
					// capture owner for audit
					EntityReference previousOwner = manager.getEntity(rootEntityName).getOwner();
					
					// persist to database
					manager.updateEntity(rootEntity, optionsWithSkipPermissionWrites);
					
					// capture final owner for audit
					EntityReference newOwner = rootEntity.getOwner();
					
					// audit owner change
					manager.auditOwnerShipChange(rootEntity, previousOwner, newOwner);

					LOG.debug("Successfully persisted relationships for updated {} [{}]",manager.getEntityType().name(),rootEntity.getName());
				}
			}
		}
	}

	/**
	 * Keyed by thing name. This map also holds values for overwritten imported things saved during
	 * processEntities; dependents never include imported things, so the two sources do not share
	 * keys.
	 */
	private void saveCurrentPropertyValuesForDependentThings() {
		for (Thing thing : data.dependentThings) {
			data.savedThingPropertyValues.put(thing.getName(), thing.getNonPersistentValues());
		}
		LOG.info("*** Saved {} property values for dependent things", data.savedThingPropertyValues.size());
	}
	
	private void saveCurrentPersistentPropertyValuesForDependentThings() {
		for (Thing thing : data.dependentThings) {
			data.savedThingPersistentPropertyValues.put(thing.getName(), thing.getPersistentValues());
		}
		LOG.info("*** Saved {} persistent property values for dependent things", data.savedThingPersistentPropertyValues.size());
	}

	/**
	 * Deactivates and cleans up every dependent thing. Any failure fails the import: sequentially
	 * the loop stops at the first error, and in parallel the RuntimeException surfaces from get as
	 * an ExecutionException. Either way run never sets its deactivated flag.
	 */
	private void deactivateThings() throws Exception {

		if(supportsParallelProcessing) {

			InheritableForkJoinPoolManager.getForkJoinPool()
			.submit(() -> 
			{
				data.dependentThings.parallelStream().forEach(entity -> {
					try {

						LOG.debug("*** Deactivating Dependent Thing {}", entity.getName());
						entity.deactivate(ContextType.NONE);
						entity.cleanupEntity(ContextType.NONE);

					} catch (Exception e) {
						throw new RuntimeException(e);
					}

				});
			}).get();
			
		} else {
			for (Thing thing : data.dependentThings) {
				// deactivate the things who's dependents are going to be
				// affected by the import
				LOG.debug("*** Deactivating Dependent Thing {}", thing.getName());
				thing.deactivate(ContextType.NONE);
				thing.cleanupEntity(ContextType.NONE);
			}
		}

	}

	/**
	 * Resolves the recorded dependencies into four lists of dependent data shapes, thing shapes,
	 * templates and things, then removes any that are part of this import. Removal is done in a
	 * second pass so the lists are not changed while being iterated. Looking up a kind's imported
	 * collection expects the map to hold one whenever a dependent of that kind exists.
	 */
	private void determineDependencies() {
		data.dependentDataShapes = DependencyUtilities.getDependentDataShapes(data.dependencies);
		data.dependentThingShapes = DependencyUtilities.getDependentThingShapes(data.dependencies);
		data.dependentThingTemplates = DependencyUtilities.getDependentThingTemplates(data.dependencies);
		data.dependentThings = DependencyUtilities.getDependentThings(data.dependencies);
		
		// remove any dependent entities that are part of this import, they will be initialized a different way
		ArrayList<DataShape> dataShapesToRemove = new ArrayList<DataShape>();
		for (DataShape dataShape : data.dependentDataShapes) {
			RootEntityCollection entityCollection = this.importedEntityCollections.get(BrilabexRelationshipTypes.DataShapes);
			if (entityCollection.containsKey(dataShape.getName())) {
				dataShapesToRemove.add(dataShape);
			}
		}
		for (DataShape dataShape : dataShapesToRemove) {
			data.dependentDataShapes.remove(dataShape);
		}
		ArrayList<ThingShape> thingShapesToRemove = new ArrayList<ThingShape>();
		for (ThingShape thingShape : data.dependentThingShapes) {
			RootEntityCollection entityCollection = this.importedEntityCollections.get(BrilabexRelationshipTypes.ThingShapes);
			if (entityCollection.containsKey(thingShape.getName())) {
				thingShapesToRemove.add(thingShape);
			}
		}
		for (ThingShape thingShape : thingShapesToRemove) {
			data.dependentThingShapes.remove(thingShape);
		}
		ArrayList<ThingTemplate> thingTemplatesToRemove = new ArrayList<ThingTemplate>();
		for (ThingTemplate thingTemplate : data.dependentThingTemplates) {
			RootEntityCollection entityCollection = this.importedEntityCollections.get(BrilabexRelationshipTypes.ThingTemplates);
			if (entityCollection.containsKey(thingTemplate.getName())) {
				thingTemplatesToRemove.add(thingTemplate);
			}
		}
		for (ThingTemplate thingTemplate : thingTemplatesToRemove) {
			data.dependentThingTemplates.remove(thingTemplate);
		}
		ArrayList<Thing> thingsToRemove = new ArrayList<Thing>();
		for (Thing thing : data.dependentThings) {
			RootEntityCollection entityCollection = this.importedEntityCollections.get(BrilabexRelationshipTypes.Things);
			if (entityCollection.containsKey(thing.getName())) {
				thingsToRemove.add(thing);
			}
		}
		for (Thing thing : thingsToRemove) {
			data.dependentThings.remove(thing);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Dependencies [DataShapes={},ThingShapes={},ThingTemplates={},Things={}", data.dependentDataShapes.size(), data.dependentThingShapes.size(),data.dependentThingTemplates.size(), data.dependentThings.size());
		}
	}

	/**
	 * Builds the concrete thing from the parsed placeholder and copies its initial values across.
	 * With the default-data-provider option, a data thing whose configured persistence provider
	 * fails validation has its configuration table structure rebuilt and its provider set to the
	 * platform default. Any creation failure is logged and rethrown.
	 */
	private Thing createThingInstance(ThingManager thingManager, Thing temporaryThing) throws Exception {
		try {
			// create the thing
			Thing newThing = ThingUtilities.createThingInstance(temporaryThing);

			// fall back to the default data persistence provider if the configured one is not valid
			if(importOptions.mustUseDefaultDataProvider() && newThing instanceof DataThing) {
				try {
					((DataThing)newThing).validatePersistenceProvider( ((String)newThing.getConfigurationSetting("DataThingSettings", "persistenceProvider")));
				} catch(InvalidRequestException ire) {
					//Reset the config
					ConfigurationTableUtilities.populateConfigurationTableStructure(newThing.getConfigurationData(), newThing.getClass());

					newThing.setConfigurationSetting("DataThingSettings", "persistenceProvider", PlatformSubsystem.getSubsystemInstance().GetDefaultDataPersistenceProviderName());
				}
			}
			
			newThing.setInitialValues(temporaryThing.getInitialValues());

			LOG.debug("*** Created thing instance in {}:[{}]",thingManager.getEntityType().name(),newThing.getName());

			return newThing;
		} catch (Exception eCreate) {

			LOG.error("*** Unable to create thing instance in {}: [{}]",thingManager.getEntityType().name(),temporaryThing.getName());

			throw eCreate;
		}
	}

	/**
	 * Writes local permissions for entities that were added or updated. The flag passed is true
	 * only for new entities, so added and overwritten ones are written differently.
	 */
	private void processEntityPermissions(BaseManager manager) throws Exception {
		BrilabexRelationshipTypes managerEntityCollectionType = manager.getCollectionType();
		RootEntityCollection entityCollection = this.importedEntityCollections.get(managerEntityCollectionType);
		if (entityCollection != null) {
			HashSet<String> updatedEntities = this.data.updatedEntityCollections.get(managerEntityCollectionType);
			HashSet<String> addedEntities = this.data.addedEntityCollections.get(managerEntityCollectionType);

			for (RootEntity rootEntity : entityCollection.values()) {
				String rootEntityName = rootEntity.getName();

				if (addedEntities.contains(rootEntityName) || updatedEntities.contains(rootEntityName)) {
					// persists entity instance permissions 
					rootEntity.persistLocalPermissions(addedEntities.contains(rootEntityName));
				}
			}
		}
	}

	/**
	 * Handles one manager's imported entities. Parsed placeholders become concrete instances, then
	 * each entity is checked, assigned a project, and either created or prepared to overwrite the
	 * existing one. Originals, permissions, dependencies and saved values are recorded in data
	 * first. Rejected entities are removed after the loop.
	 */
	@SuppressWarnings("unchecked")
  	private void processEntities(BaseManager manager) throws Exception {
		BrilabexRelationshipTypes managerEntityCollectionType = manager.getCollectionType();
		LOG.info("*** Processing {}",managerEntityCollectionType.name());
		RootEntityCollection entityCollection = this.importedEntityCollections.get(managerEntityCollectionType);

		if (entityCollection != null) {
			if (!entityCollection.isEmpty()) {
				RootEntityCollection originalEntityCollection = this.data.originalEntityCollections.get(managerEntityCollectionType);
				RootEntityCollection systemEntityCollection = this.data.systemEntityCollections.get(managerEntityCollectionType);
				HashSet<String> updatedEntities = this.data.updatedEntityCollections.get(managerEntityCollectionType);
				HashSet<String> addedEntities = this.data.addedEntityCollections.get(managerEntityCollectionType);

				// create temporary instances of any Things
				if (manager instanceof ThingManager) {
					createImportedThings(manager);
				}
				else if (manager instanceof SubsystemManager) {
					createImportedSubsystems(manager);
				}
				else if (manager instanceof ResourceManager) {
					createImportedResources(manager);
				}
				else if (manager instanceof DirectoryServiceManager) {
					createImportedDirectoryServices(manager);
				}
				else if (manager instanceof AuthenticatorManager) {
					createImportedAuthenticators(manager);
				}
				else if (manager instanceof PersistenceProviderPackageManager) {
					createImportedPersistenceProviders(manager);
				}
				// validate the members of imported groups and organizations
				else if (manager instanceof GroupManager) {
					createValidatedGroups(manager);
				}
				else if (manager instanceof OrganizationManager) {
					createValidatedOrganizations(manager);
				}

				// In an extension import of mashups, style definitions or media, the incoming
				// entities' configuration change history is cleared.
				if(isSupportedEditableExtensionEntityManagerForUpgrade(manager) && importOptions.isExtensionImport()) {
					RootEntityCollection cleanConfigChangeEntityCollection = this.importedEntityCollections.get(managerEntityCollectionType);
					if (cleanConfigChangeEntityCollection != null) {
						for (RootEntity rawEntity : entityCollection.values()) {
							rawEntity.clearConfigurationChanges();
						}
					}
				}

				// keep track of the entities to remove
				ArrayList<String> entitiesToRemove = new ArrayList<String>();


				// process the entities
				for (RootEntity importEntity : entityCollection.values()) {
					// The existing entity, or null, decides everything below: null means create,
					// otherwise the import overwrites.
					RootEntity existingEntity = manager.getEntityDirect(importEntity.getName());

					// should we import this entity? would it affect anything readonly, system objects
					boolean doImport = shouldBeImported(manager, systemEntityCollection, importEntity, existingEntity);

					if (doImport) {
						// Get the project name from the import(for a rename) or the existing - validation happens here
						// Validate whether or not we can add the entity to the project (if it is an Extension Project)  
						String newEntityProjectName = getValidatedProjectName(existingEntity, importEntity);

						// This will be used to avoid unwanted project entity removal/additions from project
						if (manager instanceof ProjectManager) {
							// Project names are accumulated in the thread-local import context,
							// which run clears in its finally block.
							HashSet<String> importedProjectsList = (HashSet<String>) ThreadLocalContext.getImportContextItem("ImportedProjectsList");
							if (importedProjectsList == null) {
								importedProjectsList = new HashSet<String>();
							}
							importedProjectsList.add(newEntityProjectName);
							ThreadLocalContext.setImportContextItem("ImportedProjectsList", importedProjectsList);
						}

						// the project the existing entity currently belongs to
						RootEntity oldProjectEntity = null;
						if (existingEntity != null) {
							oldProjectEntity = ProjectManager.getInstance().getEntity(existingEntity.getProjectName().trim());
						}

						// This is for the new project being added - the one coming in from the import file
						RootEntity newProjectEntity = ProjectManager.getInstance().getEntity(newEntityProjectName.trim());
						HashSet<String> addedProjectEntities = data.addedEntityCollections.get(ProjectManager.getInstance().getCollectionType());

						// If the entity moves to another Project, add the old Project to updated entities so that the DB gets updated for the object
						if (oldProjectEntity != null && newProjectEntity != null && !oldProjectEntity.getName().equals(newProjectEntity.getName())) {
							SerializationOptions options = new SerializationOptions();
							RootEntity existingOldProjectEntity = (RootEntity) ProjectManager.getInstance().fromJSON(oldProjectEntity.toJSON(options).get(), options).get();
							existingOldProjectEntity.setID(oldProjectEntity.getID());

							String projectName = existingOldProjectEntity.getName();
							RootEntityCollection originalProjectEntityCollection = data.originalEntityCollections.get(ProjectManager.getInstance().getCollectionType());
							// Add the old Project to updated entities collection
							originalProjectEntityCollection.put(projectName, existingOldProjectEntity);
							data.copyPermissionDataToCache(existingOldProjectEntity);

							HashSet<String> updatedProjectEntities = data.updatedEntityCollections.get(ProjectManager.getInstance().getCollectionType());
							updatedProjectEntities.add(projectName);
						}

						// If new/replacement Project, also want to add to updated entities, not added
						if (newProjectEntity != null && !StringUtilities.isNullOrEmpty(newProjectEntity.getName()) && !addedProjectEntities.contains(newProjectEntity.getName())) {
							SerializationOptions options = new SerializationOptions();
							RootEntity existingNewProjectEntity = (RootEntity) ProjectManager.getInstance().fromJSON(newProjectEntity.toJSON(options).get(), options).get();
							existingNewProjectEntity.setID(newProjectEntity.getID());

							String projectName = existingNewProjectEntity.getName();
							RootEntityCollection originalProjectEntityCollection = data.originalEntityCollections.get(ProjectManager.getInstance().getCollectionType());
							originalProjectEntityCollection.put(projectName, existingNewProjectEntity);
							data.copyPermissionDataToCache(existingNewProjectEntity);

							HashSet<String> updatedProjectEntities = data.updatedEntityCollections.get(ProjectManager.getInstance().getCollectionType());
							updatedProjectEntities.add(projectName);
						}

						//only if not an extension object and is acceptable to be in project
						if (!importEntity.isExtensionObject() && !importEntity.isEditableExtensionObject() && importEntity.isAcceptableProjectEntity()) {
							if (newProjectEntity != null) {
								importEntity.setProjectName(newEntityProjectName);
							} else {
								// If the name of the associated project is empty or null, then we assign the entity back to PTCDefaultProject
								if (StringUtilities.isNullOrEmpty(newEntityProjectName)) {
									importEntity.setProjectName("PTCDefaultProject");
								} else if (importedEntityCollections.get(BrilabexRelationshipTypes.Projects) != null) {
									// If it exists as part of the import taxonomy, then we know that it will exist once the import completes
									if (importedEntityCollections.get(BrilabexRelationshipTypes.Projects).get(newEntityProjectName) != null) {
										importEntity.setProjectName(newEntityProjectName);
									} else {
										importEntity.setProjectName("PTCDefaultProject");
									}
								} else {
									importEntity.setProjectName("PTCDefaultProject");
								}
							}
						}

						BrilabexRelationshipTypes collectionType = entityCollection.getCollectionType();

						// is the entity new?
						if (existingEntity == null) {
							// A new editable system object can only be created during init, or
							// when it is a localization table or model tag; otherwise the import
							// fails.
							if(importEntity.isEditableSystemObject() && !importOptions.isInit() && collectionType != BrilabexRelationshipTypes.LocalizationTables && collectionType != BrilabexRelationshipTypes.ModelTags) {
								LOG.error("Cannot create a system object [{}] via import", importEntity.getName());
								throw new Exception("Cannot create a system object [" + importEntity.getName()  + "] via import");
							}

							// preInitializeEntity runs before createEntity, so fields read from
							// configuration tables are set before the entity is stored.
							importEntity.preInitializeEntity();

							manager.createEntity(importEntity, optionsWithSkipPermissionWrites);


							LOG.debug("Successfully added {}:{}",manager.getEntityType().name(),importEntity.getName());

							// add the entity to the new entities collection for later processing in the validate phase
							addedEntities.add(importEntity.getName());
						} else {
							// overwriting
							if(!existingEntity.isSystemObject() && !existingEntity.isEditableSystemObject() && importEntity.isEditableSystemObject() && !importOptions.isInit()) {
								LOG.error("Cannot change [{}] to system object via import",importEntity.getName());
								throw new Exception("Cannot change [" + importEntity.getName()  + "] to system object via import");
							}

							// for system objects, merge in the existing permissions
							if (importEntity.isSystemObject()) {
								// only merge permissions if we are importing via import and not in superUser context from a user application
								if (ThreadLocalContext.isImportActive()) {
									importEntity.mergePermissions(existingEntity);
									if (importEntity instanceof ThingTemplate) {
										((ThingTemplate) importEntity).mergeInstancePermissions((ThingTemplate) existingEntity);
									}
								}
							} else {
								// we are committing a non-system object to the database
								// unless the user is an administrative account, append the permissions instead of overwriting the existing permissions.
								if(!ThreadLocalContext.getSecurityContext().isAdministrativeAccount()) {
									PermissionCollectionUtilities.appendEntityPermissions(existingEntity, importEntity);
								}
							}

							// thing configurations must be merged into the new instances
							if (importEntity instanceof Thing) {
								((Thing) importEntity).mergeConfiguration((Thing) existingEntity);
							}

							// thing templates and shapes must merge their alert configurations
							if (importEntity instanceof ThingTemplate || importEntity instanceof ThingShape) {
								((IAlertProvider) importEntity).mergeAlertConfiguration((IAlertProvider) existingEntity);
							}

							// save the original entity to memory in the event we need to roll back the import
							originalEntityCollection.put(existingEntity.getName(), existingEntity);
							
							data.copyPermissionDataToCache(existingEntity);

							if (importEntity instanceof User) {
								User user = (User) importEntity;
								String userName = existingEntity.getName();
								boolean existingUserLock = ((User) existingEntity).readLock();
								boolean changedUserLock = user.readLock();

								SecurityContext tlc = ThreadLocalContext.getSecurityContext();
								String byWho = "";
								if (tlc != null) {
									byWho = " by " + tlc.getName();
								}

								// Unlocking resets the failed-login start time and lock time to
								// the epoch and zeroes failed attempts; locking stamps the lock
								// time with the current time. Example: stored locked, incoming
								// unlocked gives zero attempts and an epoch lock time. No change
								// in lock state leaves all three fields alone.
								if (existingUserLock == true && changedUserLock == false) {
									user.setInitialFailedLoginTime(new DateTime(0));
									user.setFailedLoginAttempts(0);
									user.setLockedTime(new DateTime(0));
									SECLOG.warn("User: {} has been UNLOCKED{}", userName, byWho);
								}
								else if (existingUserLock == false && changedUserLock == true) {
									user.setLockedTime(DateTime.now());
									SECLOG.warn("User: {} has been LOCKED{}", userName, byWho);
								}
							}

							// keep track of any entities who's relationships are effected by this update
							data.dependencies.addMembers(EntityUtilities.getAllIncomingDependencies(existingEntity).getEntityCollection());

							// add the entity to the updated entities collection for later processing in the validate phase
							updatedEntities.add(importEntity.getName());

							// keep a copy of the updated entity property values
							if (importEntity instanceof Thing) {
								data.savedThingPropertyValues.put(importEntity.getName(), ((Thing)existingEntity).getNonPersistentValues());
								data.savedThingPersistentPropertyValues.put(importEntity.getName(), ((Thing)existingEntity).getPersistentValues());
							}

							// Unless collection permissions are being overwritten, organizational
							// units found only on the server are added to the imported structure,
							// and each imported unit also keeps the members of its server
							// counterpart.
							if (importEntity instanceof Organization) {
								Organization importedOrganization = (Organization)importEntity;
								Organization existingOrganization = (Organization)manager.getEntityCollection().get(importedOrganization.getName());
								if(!this.importOptions.mustOverwriteEntityCollectionPermissions() ) {
									// updates the organizational unit structure
									for (OrganizationalUnit ou : existingOrganization.getOrganizationalUnits().values()) {
										OrganizationalUnit importedOU = importedOrganization.getOrganizationalUnit(ou.getName());
										if (importedOU == null) {
											importedOrganization.updateOrganizationalUnitStructure(ou, existingOrganization);
										}
									}
									// updates all the members of the organizational units
									for (OrganizationalUnit ou : importedOrganization.getOrganizationalUnits().values()) {
										OrganizationalUnit existingOU = existingOrganization.getOrganizationalUnit(ou.getName());
										if (existingOU != null) {
											ou.addMembers(existingOU.getMembers());
										}
									}
								}
							}						
						}
					} else {
						// remove the entity from the collection
						entitiesToRemove.add(importEntity.getName());
						this.isEntitiesIgnored = true;
					}
				}

				for (String entityToRemove : entitiesToRemove) {
					LOG.warn("Ignoring {} [{}]",manager.getEntityType().name(),entityToRemove);
					entityCollection.remove(entityToRemove);
				}
			}
		}
	}
	
	/**
	 * @param existing the existing entity, or null if the entity is new
	 * @param imported the entity being imported
	 * @return Validated Project Name 
	 * @throws Exception if the entity cannot be added to an Extension Project
	 */
	private String getValidatedProjectName(RootEntity existing, RootEntity imported) throws Exception {
		// Returns the incoming project name as it is, or the default project's name for an import
		// into a non-editable extension project. Empty names and projects unknown to the server
		// pass through unchanged. Outside an import, joining a non-editable extension project
		// throws unless the entity already belongs to it; joining an editable one throws only when
		// isProjectInvalid also holds.
		String projectName = imported.getProjectName();
		if(StringUtilities.isNullOrEmpty(projectName)) {
			return projectName;
		}
		
		Project project = ProjectManager.getInstance().getEntity(projectName);
		if(project == null) {
			return projectName;
		}
		
		String entityName = imported.getName();
		if (!importOptions.isImport() && project.isExtensionObject()) {
			if(project.isEditableExtensionObject()){
				//Attempting to associated something to an Editable Extension Project. 
				if(imported.isProjectInvalid(projectName) && (existing == null || !existing.getProjectName().equals(projectName))) {
					throw new Exception("Entity cannot be added to an Extension Project: " + projectName);
				}
			} else if(existing == null || !existing.getProjectName().equals(projectName)){
				throw new Exception("Entity cannot be added to an Extension Project: " + projectName);
			}
			
		} else if (importOptions.isImport() && !importOptions.isExtensionImport() && project.isExtensionObject()){
			if(!project.isEditableExtensionObject()) {
				//Import is attempting to associate an object to an extension project. Changing to Default Project
				projectName = "PTCDefaultProject";
				LOG.warn("Import is attempting to assign entity {} to an Extension Project which is not allowed. Entity will be assigned to {}", entityName, "PTCDefaultProject");
			}
		}
		return projectName;
	}
	
	/**
	 * @param manager
	 * Validate all Organization members using ManagerFromCollectionType on new member.
	 */
	 private void createValidatedOrganizations(BaseManager manager) {
		// For each organizational unit that brought imported members, the member list is rebuilt
		// from only the members validateOrgMember keeps. Units without imported members are left
		// as they are.
		boolean excludeMember = this.excludeInvalidMember();
		RootEntityCollection orgCollection = this.importedEntityCollections.get(manager.getCollectionType());
		if(orgCollection != null) {
			for(RootEntity importEntity : orgCollection.values()) {
				Organization organization = (Organization)importEntity;
				organization.getOrganizationalUnits().values().stream()
					.forEach(orgUnit -> {
						if(orgUnit.getImportedMembers().size() > 0) {
							EntityReferenceTypeMap membersMap = new EntityReferenceTypeMap();
							orgUnit.getMembersWithContext().getEntityCollection().stream()
								.forEach(member -> validateOrgMember(organization, orgUnit, member, membersMap, excludeMember));
							orgUnit.setMembersWithContext(membersMap);
						}
					});
			}
		}
	}
	
	/**
	 * A member is missing when neither its manager nor the import holds an entity of that name. A
	 * missing member is dropped only when the exclude setting is on and an import is active;
	 * otherwise it is kept with a warning. The lookup expects the import to hold a collection for
	 * the member's container type.
	 */
	private void validateOrgMember(Organization organization, OrganizationalUnit orgUnit, EntityReference member,
			EntityReferenceTypeMap membersMap, boolean excludeMember) {
		BrilabexRelationshipTypes containerType = member.getType().getContainerType();
		RootEntity entity = BaseManager.getManagerFromCollectionType(containerType).getEntity(member.getEntityName());
		// If missing member - entertain option to exclude/error out
		if (entity == null && !(importedEntityCollections.get(containerType).containsKey(member.getName()))) {
			if (excludeMember && ThreadLocalContext.isImportActive()) {
				LOG.warn("Excluded invalid member [ {} ] in Organization : {}, Organization Unit [ {} ] during import.", member.getName(), organization.getName(), orgUnit.getName());
			} else {
				membersMap.addMember(member);
				LOG.warn("Found invalid member [ {} ] in Organization : {}, Organization Unit [ {} ] during import.", member.getName(), organization.getName(), orgUnit.getName());
			}
		} else {
			membersMap.addMember(member);
		}
	}
	
	/**
	 * @param manager
	 * Validate all Group members using ManagerFromCollectionType on new member
	 */
	private void createValidatedGroups(BaseManager manager) {
		// Every group's member list is rebuilt from the members validateGroupMember keeps, using
		// the same exclude setting for all groups.
		boolean excludeMember = excludeInvalidMember();
		RootEntityCollection groupCollection = this.importedEntityCollections.get(manager.getCollectionType());
		if(groupCollection != null) {
			for(RootEntity importEntity : groupCollection.values()) {
				Group group = (Group)importEntity;
				EntityReferenceTypeMap membersMap = new EntityReferenceTypeMap();
				group.getMembersWithContext().getEntityCollection().stream()
					.forEach(member -> validateGroupMember(group, member, excludeMember, membersMap));
				group.setMembersWithContext(membersMap);
			}
		}
	}

	/**
	 * @return invalid member exclusion value from Platform Settings, or true if the platform subsystem is not available.
	 */
	private boolean excludeInvalidMember() {
		PlatformSubsystem subsystemInstance = PlatformSubsystem.getSubsystemInstance();
		return subsystemInstance == null || subsystemInstance.isExcludeInvalidMembers();
	}

	/**
	 * Same rule as for organization members: a member missing from both the server and the import
	 * is excluded only when the setting is on and an import is active, and is otherwise kept with
	 * a warning.
	 */
	private void validateGroupMember(Group parent, EntityReference member, boolean excludeMember, EntityReferenceTypeMap membersMap) {
		BrilabexRelationshipTypes containerType = member.getType().getContainerType();
		RootEntity entity = BaseManager.getManagerFromCollectionType(containerType).getEntity(member.getEntityName());
		if (entity == null && !(importedEntityCollections.get(containerType).containsKey(member.getName()))) {
			// If missing member - exclude it or keep it depending on the platform setting
			if (excludeMember && ThreadLocalContext.isImportActive()) {
				LOG.warn("Excluded invalid member [ {} ] in Group : {} during import.", member.getName(), parent.getName());
			} else {
				membersMap.addMember(member);
				LOG.warn("Found invalid member [ {} ] in Group : {} during import.", member.getName(), parent.getName());
			}
		} else {
			membersMap.addMember(member);
		}
	}
	
	@SuppressWarnings("unchecked")
  	private void createImportedPersistenceProviders(BaseManager manager) {
		// create instances of the imported persistence provider packages
		RootEntityCollection pppCollection = this.importedEntityCollections.get(manager.getCollectionType());
		if(pppCollection != null) {
			LOG.info("*** Creating Persistence Provider Package instances for {}",manager.getCollectionType().name());
			PersistenceProviderPackageManager pppManager = (PersistenceProviderPackageManager)manager;
			for(Object item : pppCollection.values()) {
				PersistenceProviderPackage tempPpp = (PersistenceProviderPackage)item;
				try {
					PersistenceProviderPackage newPpp = PersistenceProviderPackageUtilities.createInstance(tempPpp);

					pppCollection.put(newPpp.getName(), newPpp);

					LOG.debug("*** Created new Custom Persistence Provider Package {} in {}:{}",newPpp.getName(),pppManager.getEntityType().name(),newPpp.getName());				
				} catch (Exception eCreate) {
					LOG.warn("*** Unable to create Persistence Provider Package instance in {}:  ClassName={}",pppManager.getEntityType().name(),tempPpp.getClassName());
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
  	private void createImportedAuthenticators(BaseManager manager) throws Exception {
		// create instances of the imported authenticators
		RootEntityCollection authenticatorCollection = this.importedEntityCollections.get(manager.getCollectionType());
		if(authenticatorCollection != null) {
			LOG.info("*** Creating Authenticator instances for {}",manager.getCollectionType().name());
			AuthenticatorManager authenticatorManager = (AuthenticatorManager)manager;
			for(Object item : authenticatorCollection.values()) {

				Authenticator tempAuthenticator = (Authenticator)item;
				try {
					Authenticator newAuthenticator = AuthenticatorUtilities.createInstance(tempAuthenticator);

					authenticatorCollection.put(newAuthenticator.getName(), newAuthenticator);

					LOG.debug("*** Created new CustomAuthenticator instance in {}:{}",authenticatorManager.getEntityType().name(),newAuthenticator.getName());
				
				} catch (Exception eCreate) {
					LOG.error("*** Unable to create Authenticator instance in {}: AuthName={}, ClassName={}",authenticatorManager.getEntityType().name(),tempAuthenticator.getName(),tempAuthenticator.getClassName());
					throw eCreate;
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
  	private void createImportedDirectoryServices(BaseManager manager) throws Exception {
		// create instances of the imported directory services
		RootEntityCollection directoryServiceCollection = this.importedEntityCollections.get(manager.getCollectionType());
		if(directoryServiceCollection != null) {
			LOG.info("*** Creating DirectoryService instances for {}",manager.getCollectionType().name());
			DirectoryServiceManager directoryServiceManager = (DirectoryServiceManager)manager;
			ArrayList<DirectoryService> createdDirectoryServices = new ArrayList<DirectoryService>();
			for(Object item : directoryServiceCollection.values()) {
				DirectoryService tempDirectoryService = (DirectoryService)item;
				try {
					DirectoryService newDirectoryService = DirectoryServiceUtilities.createInstance(tempDirectoryService);

					createdDirectoryServices.add(newDirectoryService);

					LOG.debug("*** Created new DirectoryService instance in {}:{}",directoryServiceManager.getEntityType().name(),newDirectoryService.getName());
				
				} catch (Exception eCreate) {
					LOG.error("*** Unable to create DirectoryService instance in {}:{}",directoryServiceManager.getEntityType().name(),tempDirectoryService.getName());
					throw eCreate;
				}
			}
			
			// replace the original entities with the created instances
			for (DirectoryService ds : createdDirectoryServices) {
				directoryServiceCollection.put(ds.getName(), ds);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
  	private void createImportedResources(BaseManager manager) throws Exception {
		// create instances of the imported resources
		RootEntityCollection resourceCollection = this.importedEntityCollections.get(manager.getCollectionType());
		if(resourceCollection != null) {
			LOG.info("*** Creating resource instances for {}",manager.getCollectionType().name());
			ResourceManager resourceManager = (ResourceManager)manager;
			ArrayList<Resource> createdResources = new ArrayList<Resource>();
			for(Object item : resourceCollection.values()) {
				Resource temporaryResource = (Resource)item;
				try {
					Resource newResource = ResourceUtilities.createResourceInstance(temporaryResource);

					createdResources.add(newResource);

					LOG.debug("*** Created resource instance in {}:{}",resourceManager.getEntityType().name(),newResource.getName());
				} catch (Exception eCreate) {
					LOG.error("*** Unable to create resource instance in {}:{}",resourceManager.getEntityType().name(),temporaryResource.getName());
					throw eCreate;
				}
			}

			// add the reified resources to the original import
			for (Resource resource : createdResources) {
				resourceCollection.put(resource.getName(), resource);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
  	private void createImportedSubsystems(BaseManager manager) throws Exception {
		// create instances of the imported subsystems
		RootEntityCollection subsystemCollection = this.importedEntityCollections.get(manager.getCollectionType());
		if(subsystemCollection != null) {
			LOG.info("*** Creating subsystem instances for {}",manager.getCollectionType().name());
			SubsystemManager subsystemManager = (SubsystemManager)manager;
			ArrayList<Subsystem> createdSubsystems = new ArrayList<>();
			
			// do not import the platform's own ExtensionSubsystem
			Subsystem extSubsystem = (Subsystem)subsystemCollection.get("ExtensionSubsystem");
			// The entry named ExtensionSubsystem is dropped only when its class name lies in the
			// platform's own package.
			if(extSubsystem != null && "ExtensionSubsystem".equals(extSubsystem.getName()) && (extSubsystem.getClassName().startsWith("com.brilabex"))) {
				subsystemCollection.remove("ExtensionSubsystem");
			}
			
			for(Object item : subsystemCollection.values()) {
				Subsystem temporarySubsystem = (Subsystem)item;
				try {
					Subsystem newSubsystem = SubsystemUtilities.createSubsystemInstance(temporarySubsystem);

					createdSubsystems.add(newSubsystem);

					LOG.debug("*** Created subsystem instance in {}: {}",subsystemManager.getEntityType().name(),newSubsystem.getName());
				} catch (Exception eCreate) {
					LOG.error("*** Unable to create subsystem instance in {}:{}",subsystemManager.getEntityType().name(),temporarySubsystem.getName());
					throw eCreate;
				}
			}

			for (Subsystem subsystem : createdSubsystems) {
				if (subsystem instanceof IntegrationSubsystem) {
					RootEntity existingEntity = manager.getEntityDirect(subsystem.getName());
					if (existingEntity != null) {
						InfoTable existingApiMaps = existingEntity.getConfigurationData().getConfigurationTable("APIMappingStore");
						InfoTable importedApiMaps = subsystem.getConfigurationData().getConfigurationTable("APIMappingStore");
						if (existingApiMaps != null && importedApiMaps != null) {
							// Existing mappings are merged with the imported ones by mapping id
							// instead of being replaced, and the result is written back over the
							// imported table.
							InfoTable updatedApiMaps = existingIntegrationSubsystemOverwrite(existingApiMaps, importedApiMaps);
							subsystem.SetConfigurationTableRows("APIMappingStore", updatedApiMaps, true);
						}
					}
				}
				subsystemCollection.put(subsystem.getName(), subsystem);

				// replace and stop any running subsystem instances
				Subsystem runningSubsystem = subsystemManager.getEntityDirect(subsystem.getName());
				if(runningSubsystem == null) {
					LOG.warn("requested subsystem not found {}", subsystem.getName());
					continue;
				}
				if(!runningSubsystem.isUnStoppable()) {

                    runningSubsystem.stopInternal(true, ContextType.NONE);

				}
				else {
					runningSubsystem.cleanupUnStoppableSubsystem(ContextType.NONE);
				}

			}
		}
	}
	
	@SuppressWarnings("unchecked")
  	private void createImportedThings(BaseManager manager) throws Exception {
		// create temporary instances for any Things being imported
		RootEntityCollection thingCollection = this.importedEntityCollections.get(manager.getCollectionType());
		if(thingCollection != null) {
			LOG.info("*** Creating thing instances for {}",manager.getCollectionType().name());
			ThingManager thingManager = (ThingManager)manager;
			ArrayList<Thing> createdThings = new ArrayList<Thing>();
			for(Object item : thingCollection.values()) {
				Thing temporaryThing = (Thing)item;
				Thing newThing = this.createThingInstance(thingManager, temporaryThing);
				createdThings.add(newThing);
			}
			// replace the temporary things with the created instances
			for (Thing thing : createdThings) {
				thingCollection.put(thing.getName(), thing);
			}
		}
	}

	/**
	 * Decides whether an entity is imported, and has side effects even when the answer is no.
	 * Outside a super-user context, kept-out system and non-editable extension objects go to the
	 * system collection so their permissions are applied later. In a super-user context, existing
	 * editable system objects merge and persist permissions, and vocabularies gain new terms.
	 * Localization tables merge tokens and tags. An invalid run-as user is cleared but never
	 * rejects the entity.
	 */
	boolean shouldBeImported(BaseManager manager, RootEntityCollection systemEntityCollection, RootEntity entity, RootEntity existingEntity) throws Exception {
		boolean doImport = true;

		boolean isSuperUserContext = ThreadLocalContext.getSecurityContext().isSuperUserContext();
		
		String entityTypeName = manager.getEntityType().name();
		String entityName = entity.getName();
		
		LOG.debug("Processing {} {}",entityTypeName,entityName);
		
		// if this is being imported in a system context, ignore this rule
		if (!isSuperUserContext) {
			// ignore this rule for an administrative account in internal development mode
			if (!(ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE && ThreadLocalContext.getSecurityContext().isAdministrativeAccount())) {
				// we cannot overwrite any existing system objects or extension objects except for the permissions
				if (existingEntity != null && existingEntity.isSystemObject()) {
					LOG.warn("Cannot Overwrite System Objects : Ignoring Imported Object Except for Permissions {} [{}]",entityTypeName,entityName);
					doImport = false;
					systemEntityCollection.put(entityName, entity);
				}

				if (existingEntity != null && existingEntity.isExtensionObject() && !existingEntity.isEditableExtensionObject()) {
					LOG.warn("Cannot Overwrite Extension Objects : Ignoring Imported Object Except for Permissions {} [{}]",entityTypeName,entityName);
					doImport = false;
					systemEntityCollection.put(entityName, entity);
				}


				// we also cannot create any system objects
				if (entity.isSystemObject()) {
					LOG.warn("Cannot Create System Objects : Ignoring Imported Object {} [{}]",entityTypeName,entityName);
					doImport = false;
				}

				// we also cannot create any extension objects
				if (existingEntity == null && (entity.isExtensionObject() || entity.isEditableExtensionObject())) {
					LOG.warn("Cannot Create Extension Objects : Ignoring Imported Object {} [{}]",entityTypeName,entityName);
					doImport = false;
				}
			}
		}

		//Editable System Objects Already Exists: Discard Import
		if (existingEntity != null && existingEntity.isEditableSystemObject()  && isSuperUserContext) {
			LOG.warn("Editable System Object Already Exists: Ignoring System Imported Object {} [{}]",entityTypeName,entityName);
			doImport = false;
			// If a vocabulary, ensure any new terms are added
			if(entity instanceof Vocabulary) {
				int copied = ImportProcessorUtils.copyTermsToVocabulary((Vocabulary)entity, (Vocabulary)existingEntity);
				if(copied >= 1) {
					LOG.warn("Vocabulary '{}' will not be re-imported, but {} term(s) added to existing entity.", entityName, copied);
				}
			}
			//Discarding import, so we still need to merge in permissions
			existingEntity.mergePermissions(entity);
			existingEntity.persistDesignTimePermissions();
			existingEntity.persistRunTimePermissions();
			existingEntity.persistVisibilityPermissions();
		}

		//Editable Extension Objects Already Exists: Discard Import - unless it is one of the supported entities
		if (existingEntity != null && existingEntity.isEditableExtensionObject() && isSuperUserContext) {
			BrilabexRelationshipTypes existingEntityCollectionType = existingEntity.getEntityType().getContainerType();
			// Editable extension objects are re-imported only for style definitions, media and
			// mashups in an extension import, and only when hasUserModifiedEntity finds no user
			// changes.
			if(importOptions.isExtensionImport() && isSupportedEditableExtensionEntityForUpgrade(existingEntityCollectionType))
			{
				// Discard import if entity has been modified by a user and keep the custom modifications
				doImport = !hasUserModifiedEntity(existingEntity);
				// Otherwise, do the import!
			} else {
				LOG.warn("Editable Extension Object Already Exists: Ignoring System Imported Object {} [{}]",entityTypeName,entityName);
				doImport = false;
			}
		}
		
		// If an editable localization table exists during an import, discard it but merge the content
		if (existingEntity != null && existingEntity.isEditable() && ThreadLocalContext.isImportActive() && manager instanceof LocalizationTableManager) {
			LOG.warn("Editable Localization Table Already Exists, Ignoring Imported Object Except for Tokens {} [{}]",entityTypeName,entityName);
			// Discarding import, so we still need to merge in token changes
			((LocalizationTable)existingEntity).mergeTokens((LocalizationTable)entity);
			//Apply the tags from the import
			existingEntity.setTags(entity.getTags());
			doImport = false;
		}

		if(LOG.isInfoEnabled()) {
			// Differences are counted only for logging, with info enabled and the server running;
			// the count never changes the decision.
			if(BrilaBexServer.getInstance().isRunning() && existingEntity instanceof IDiffableObject) {
				DifferenceCollection diff = ((IDiffableObject)existingEntity).getDifferences(entity);
				int size = diff.size();
				if (size > 0) {
					LOG.info("There are {} differences between the existing version of {} {}  and the version being imported", size, entity.getEntityTypeAsString(), entityName);
				}
			}
		}

		// if present, validate configuration table
		if(existingEntity instanceof IConfigurableObject) {

			// When the existing entity is configurable, its configuration tables have the last
			// word and can veto an import that every rule above allowed.
			if(!ConfigurationTableUtilities.checkIfDoImport(entityName, existingEntity, entity)) {
				doImport = false;
			}
		}

        // Outside a super-user context, an incoming run-as user that fails validation is blanked
        // to an empty string in the entity's configuration table. If that table is missing, the
        // failure is logged at trace level and the entity is imported as is.
        if (!isSuperUserContext) {
            try {
                RunAsUserUtilities.isNewRunAsUserValid(existingEntity, entity);
            } catch (InvalidRequestException ex) {
                try {
                    String configurationTableName = RunAsUserUtilities.getRunAsUserConfigurationTableNameForEntityType(entity);
                    if (null != configurationTableName) {
                        entity.setConfigurationSetting(configurationTableName, "runAsUser", "");
                        LOG.error("Entity {} has a runAsUser value that is not valid. Setting to empty string. You will need to change the runAsUser" +
                                " to a valid User entity before the entity is active. Exception: {}", entityName, ex.getMessage());
                    }
                } catch (Exception setConfigEx) {
                    LOG.trace("Found an entity, {}, that is expected to have a runAsUser value, but the configuration table was missing from the incoming entity." +
                            " Exception: {}", entityName, setConfigEx.getMessage());
                }
            }
        }
		
		return doImport;
	}

	/**Checks the incoming entity to determine if he has any custom modifications
	 *
	 * @param entityToValidate the entity being processed
	 * @return if entity has been modified
	 * @throws Exception
	 */
	private boolean hasUserModifiedEntity(RootEntity entityToValidate)throws Exception
	{
		boolean isEntityModified = false;

		InfoTable configurationChangeHistoryTable = entityToValidate.GetConfigurationChangeHistory();
		if( configurationChangeHistoryTable.getRowCount() >= 1)	{
			for (int j = 0; j < configurationChangeHistoryTable.getRowCount().intValue(); j++)
			{
				ValueCollection row = configurationChangeHistoryTable.getRow(j);
				String user = row.getValue("user").toString();
				if(!(user.equals("SuperUser")))
				{
					LOG.warn("Found custom changes on [{}]. Not importing version from extension.",entityToValidate.getName());
					isEntityModified = true;
					return isEntityModified;
				}
			}
			return isEntityModified;
		} else
		{
			LOG.warn("Configuration Change History is empty for entity [{}]. Not importing version from extension.",entityToValidate.getName());
			isEntityModified = true;
			return isEntityModified;
		}
	}

	/**
	 * Must list the same entity kinds as isSupportedEditableExtensionEntityManagerForUpgrade
	 * below, one by collection type and one by manager class.
	 */
	private boolean isSupportedEditableExtensionEntityForUpgrade(BrilabexRelationshipTypes entityCollectionTypeToCheck) {
		return ((entityCollectionTypeToCheck.equals(BrilabexRelationshipTypes.StyleDefinitions)) ||
				(entityCollectionTypeToCheck.equals(BrilabexRelationshipTypes.MediaEntities))   ||
				(entityCollectionTypeToCheck.equals(BrilabexRelationshipTypes.Mashups)));
	}

	private boolean isSupportedEditableExtensionEntityManagerForUpgrade(BaseManager entityManagerToCheck) {
		return ((entityManagerToCheck instanceof MashupManager) ||
				(entityManagerToCheck instanceof StyleDefinitionManager)   ||
				(entityManagerToCheck instanceof MediaEntityManager));
	}

    /**
     * Used for updating api mappings on the IntegrationSubsystem.
     * Since import only does overwrites, we need to manually add new entries to the table
     * while preserving existing ones.
     *
     * @param existing  existing api mapping store
     * @param imported  imported api mapping store
     * @return InfoTable  updated api mapping store
     */
    private InfoTable existingIntegrationSubsystemOverwrite(InfoTable existing, InfoTable imported) {
        Map<String, ValueCollection> valueCollectionMap = new HashMap<>();
        for (ValueCollection row : existing.getRows()) {
            valueCollectionMap.put(row.getStringValue("MappingId"), row);
        }
        for (ValueCollection row : imported.getRows()) {
            valueCollectionMap.put(row.getStringValue("MappingId"), row);
        }
        InfoTable updatedApiMaps = new InfoTable();
        for (Map.Entry<String, ValueCollection> entry : valueCollectionMap.entrySet()) {
            updatedApiMaps.addRow(entry.getValue());
        }
        return updatedApiMaps;
    }

    /*
     * for a thing being rolled back, queue up writes of the saved persistent property values
     */
    private void queuePersistentPropertiesForRollback(Thing thing) {
        Map<String, VTQ> persistentProperties = data.savedThingPersistentPropertyValues.get(thing.getName());
        if (persistentProperties != null) {
            for (Entry<String, VTQ> entry : persistentProperties.entrySet()) {
                PropertyDefinition propertyDefinition = thing.getInstancePropertyDefinition(entry.getKey());
                if (propertyDefinition != null) {
                    PersistentPropertyEntry writeEntry = new PersistentPropertyEntry(thing.getName(), thing.getID(),
                            propertyDefinition, entry.getValue(), true);
                    PersistentPropertyStreamEntryMessage message = new PersistentPropertyStreamEntryMessage(writeEntry, PersistentPropertyStreamEntryMessage.OperationType.UPDATE);
                    ThingManager.getInstance().getPersistentPropertyDataProcessor().queueEntry(message);
                }
            }
        }
    }

}

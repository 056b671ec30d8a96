/*
 * Boots, runs and tears down the platform process as a lazily created singleton. Startup enters
 * through initializePlatform, which prepares logging, cache and persistence and then picks a mode.
 * Clustered mode uses a shared startup mutex plus a many-permit semaphore to decide whether this
 * node joins running peers or starts the cluster. HA mode loads the model only when a leadership
 * coordinator reports this node as leader, and standalone mode loads it at once. Every path ends
 * in loadModel, which under _modelLock creates or upgrades the stored schema and then runs
 * initialize and start to bring managers, subsystems and things up in a fixed order. serverMode
 * must be set by one of the do* methods before any mode query, and shutDownPlatform runs at most
 * once per JVM, does the graceful sequence only for exit code zero, and finishes with System.exit.
 */
package com.brilabex.system;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.brilabex.cache.CacheProviderBootstrapper;
import com.brilabex.common.utils.ResourceLoader;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.contentmanagement.DataImportProcessor;
import com.brilabex.contentmanagement.Import;
import com.brilabex.contentmanagement.ImportProcessor;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.contentmanagement.XmlEntityUnmarshaller;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.extensibility.utils.ExtensionPackageUtilities;
import com.brilabex.handlers.RealTimeStreamProcessingMessageHandler;
import com.brilabex.locking.Lock;
import com.brilabex.locking.LockHelper;
import com.brilabex.logging.LogType;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metrics.MetricsPersistenceProcessor;
import com.brilabex.metrics.reporter.MetricsCacheReporter;
import com.brilabex.migration.Version;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.provider.IModelProviderFactory;
import com.brilabex.persistence.provider.IPersistenceConnection;
import com.brilabex.persistence.provider.IPersistenceProviderPackage;
import com.brilabex.persistence.provider.ISystemInformationModelProvider;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.PersistenceProviderManager;
import com.brilabex.persistence.provider.PersistenceProviderPackageManager;
import com.brilabex.persistence.sync.ISyncLogProvider;
import com.brilabex.platform.listeners.PlatformStartedListener;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.reporting.PropertyWriteReport;
import com.brilabex.security.authentication.AuthenticationUtilities;
import com.brilabex.security.authentication.Authenticator;
import com.brilabex.security.authentication.AuthenticatorManager;
import com.brilabex.security.authentication.SecurityClaimsAuthenticator;
import com.brilabex.security.authentication.BrilabexAppKeyAuthenticator;
import com.brilabex.security.authentication.BrilabexMetricsAuthenticator;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.AuthorizationManager;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.sso.ISSOContext;
import com.brilabex.security.sso.SSOException;
import com.brilabex.security.users.User;
import com.brilabex.security.utils.ESAPIUtilities;
import com.brilabex.store.IStoreCache;
import com.brilabex.store.StoreInitializationHelper;
import com.brilabex.store.subscription.ISubscriptionStore;
import com.brilabex.store.subscription.ISubscriptionStoreCache;
import com.brilabex.store.subscription.ISubscriptionStoreFactory;
import com.brilabex.store.subscription.impl.SubscriptionStore;
import com.brilabex.system.clustering.ClusteredModeCoordinator;
import com.brilabex.system.clustering.IClusteredModeCoordinatorListener;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.ha.HALeadershipCoordinator;
import com.brilabex.system.ha.IHALeadershipCoordinatorListener;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.DashboardManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ExtensionPackageManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.LogManager;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.system.managers.MediaEntityManager;
import com.brilabex.system.managers.MenuManager;
import com.brilabex.system.managers.StateDefinitionManager;
import com.brilabex.system.managers.StyleDefinitionManager;
import com.brilabex.system.managers.StyleThemeManager;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingPackageManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.eventprocessing.EventProcessingSubsystem;
import com.brilabex.system.subsystems.eventprocessing.EventRouter;
import com.brilabex.system.subsystems.filetransfer.FileTransferSubsystem;
import com.brilabex.system.subsystems.filetransfer.engine.TransferServiceFactory;
import com.brilabex.system.subsystems.licensing.LicenseFeatureSummary;
import com.brilabex.system.subsystems.licensing.LicenseID;
import com.brilabex.system.subsystems.licensing.LicenseManager;
import com.brilabex.system.subsystems.licensing.LicensingStateMachine;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.scim.SCIMSubsystem;
import com.brilabex.system.subsystems.support.SupportSubsystem;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.system.subsystems.utilization.UtilizationSubsystem;
import com.brilabex.things.cache.PropertyValueCache;
import com.brilabex.things.cache.PropertyValueCacheFactory;
import com.brilabex.things.events.EntityEventProcessor;
import com.brilabex.things.scheduler.Scheduler;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.utils.InheritableForkJoinPoolManager;
import com.brilabex.webservices.context.ThreadLocalContext;
import com.typesafe.config.Config;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is partially responsible for starting up the BrilaBex server,
 * which includes creating and storing server level entities
 */
public final class BrilaBexServer {

	/**
	 * Names of legacy templates, packages and a thing that cleanupLegacyObjects deletes during
	 * each initialize when they still exist; DEPRECATED is passed along with every one of those
	 * deleteEntity calls.
	 */
	private static final String WS_EDGE = "WSEdge";
	private static final String FEDERATED_SERVER = "FederatedServer";
	private static final String WS_EDGE_THING = "WSEdgeThing";
	private static final String FEDERATED_SERVER_THING = "FederatedServerThing";
	private static final String REMOTE_STREAM_THING = "RemoteStreamThing";
	private static final String REMOTE_DATA_TABLE_THING = "RemoteDataTableThing";
	private static final String RESET_AUDIT_PERFORMANCE_METRICS_SCHEDULER = "ResetAuditPerformanceMetricsScheduler";
	private static final String DEPRECATED = "Deprecated";

	/**
	 * _logger reports startup and shutdown progress, while _seclogger records authenticator
	 * enablement changes and SSO bootstrap failures.
	 */
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BrilaBexServer.class);
	private static Logger _seclogger = LogUtilities.getInstance().getSecurityLogger(BrilaBexServer.class);

	/**
	 * Fully qualified class name that createSSOBootstrapper loads by reflection when SSO is
	 * enabled, so the class is resolved only at runtime through a class loader.
	 */
	private static final String SSOBOOTSTRAPPER_CANONICAL_NAME = "com.brilabex.security.authentication.sso.SSOBootstrapper";
	
	/**
	 * Equals Integer.MAX_VALUE.
	 */
	public static final int MAX_NUMBER_OF_SERVERS = 2147483647;

	/**
	 * LOAD_MODEL_MUTEX names the mutex that lets one node at a time make the join-or-start
	 * decision. LOAD_MODEL_SEMAPHORE is appended to the simple class name, giving
	 * "BrilaBexServerloadModelSemaphore", which names the membership semaphore each running
	 * clustered node holds a permit of.
	 */
	public static final String LOAD_MODEL_MUTEX = "loadModelMutex";
	public static final String LOAD_MODEL_SEMAPHORE = "loadModelSemaphore";
	
	/**
	 * _isRunning becomes true at the end of a successful loadModel and false in stopPlatformCore.
	 * shutdownInitiated guards shutDownPlatform. _isReady is set after service discovery
	 * registration and cleared before deregistration.
	 */
	private Boolean _isRunning = false;
	private boolean shutdownInitiated = false;
	private Boolean _isReady = false;
	/**
	 * Assigned only when SSO is enabled, by initializeSSO; shutdownSSO throws SSOException if SSO
	 * is enabled and this is still null.
	 */
	private IBrilabexServletContextListener _BrilabexSSOBootStrapper;
		
	/**
	 * Semaphore obtained during clustered startup, with one permit held for the node's life;
	 * shutDownPlatform releases the permit and then checks isLocked to learn whether other nodes
	 * remain.
	 */
	private Lock clusterMembershipMultiEntryLock = null;

	/**
	 * Peer list cache: getPeers reuses peerCoordinatorIDs while fewer than 60000 ms have passed
	 * since lastModifiedPeerCoordinatorIDs. Because that timestamp starts at 0, the first call
	 * always queries the coordinator.
	 */
	private static final long ZOOKEEPER_NEXT_CALL_THRESHOLD_MILLIS = 60000;
	private long lastModifiedPeerCoordinatorIDs;
	private List<String> peerCoordinatorIDs;
	/**
	 * Set to true at the end of createSystemEntities, so the next initialize calls
	 * reInitializeCollections on the collections just built instead of initializeCollections.
	 */
	private boolean reinitializeCollections;
		
	/**
	 * volatile is required by the double-checked locking in getInstance; without it another thread
	 * could see the reference before the constructor has finished.
	 */
	private static volatile BrilaBexServer INSTANCE;

	public static BrilaBexServer getInstance() {
		// The first check avoids the lock once the instance exists; the second check, inside the
		// class lock, keeps two threads that both saw null from each creating an instance.
		if (INSTANCE == null) {
			synchronized (BrilaBexServer.class) {
				if (INSTANCE == null) {
					INSTANCE = new BrilaBexServer();
				}
			}
		}
		return INSTANCE;
	}

	private static final void terminateJVM(int systemExitCode) {
		// Prints to standard output because shutDownPlatform has already stopped the logback
		// context before calling this.
		System.out.println(">>>>>>>> CALLING SYSTEM EXIT <<<<<<<<<<");
		System.exit(systemExitCode);
	}

	/**
	 * Listeners added by addPlatformStartedListener and called in registration order by
	 * sendPostStartNotifications near the end of start.
	 */
	private List<PlatformStartedListener> _platformStarted = new ArrayList<PlatformStartedListener>();

	/**
	 * _systemOwnershipId is filled only in HA mode, from takeSystemOwnership during loadModel.
	 * _modelLock serializes loadModel and unloadModel, and _modelLoaded makes each a no-op when
	 * the model is already in the state it would produce.
	 */
	private Object _systemOwnershipId = null;
	private Object _modelLock = new Object();

	private boolean _modelLoaded = false;
	/**
	 * True when the stored system information was not initialized or had no schemaVersion;
	 * createSystemEntities then builds empty collections instead of loading stored ones.
	 */
	private boolean _firstTimeStart = false;

	/**
	 * True only while createSystemEntities runs on the upgrade path with pre-PPB password
	 * migration; volatile so threads reading it through the getter see the change without locking.
	 */
	private volatile boolean isMigratingPrePPBPasswordsWithinConfigurationTables = false;
	private MetricsCacheReporter metricsCacheReporter;
	/**
	 * clusteredModeCoordinator is created lazily by doSingletonServerSelection,
	 * _haLeadershipCoordinator by doHA; stop closes and nulls both, so a later selection creates a
	 * new coordinator.
	 */
	private ClusteredModeCoordinator clusteredModeCoordinator;
	private HALeadershipCoordinator _haLeadershipCoordinator;

	private BrilaBexServer() {
		super();
	}
	
	public boolean setShutdownInitiated() {
		// Test-and-set under the instance lock: the first caller gets true and proceeds with
		// shutdown, and every later caller gets false, so two triggers racing into
		// shutDownPlatform run the sequence only once.
		synchronized (this) {
			if (!shutdownInitiated) {
				shutdownInitiated = true;
				return true;
			} else {
				//if shutdown is already initiated, we do not proceed any further and return false to indicate that
				return false;
			}
		}
	}

	public boolean isFirstTimeStart() {
		return _firstTimeStart;
	}
	
	public void setFirstTimeStart(boolean firstTimeStart) {
		_firstTimeStart = firstTimeStart;
	}
	
	/**
	 * @return systemOwnershipId The takeSystemOwnershipId function returns a
	 *         token for this system to use in the future when scheduling jobs
	 */
	public final Object getSystemOwnershipId() {
		return this._systemOwnershipId;
	}
	
	public final boolean isMigratingPrePPBPasswordsWithinConfigurationTables() {
		return isMigratingPrePPBPasswordsWithinConfigurationTables;
	}
	
	//STAND-ALONE SERVER
	
	public void doStandalone() throws Exception {
		// The mode must be recorded before loadModel, because initialize and start call isHA and
		// isClusteredMode, which throw IllegalStateException while serverMode is null.
		_logger.info("Server Mode is STANDALONE");
		serverMode = ServerMode.STAND_ALONE;
		
		LicenseID.initialize();
		
		loadModel(ContextType.NONE);
	}

	
	//CLUSTERED SERVER
	
	public void doSingletonServerSelectionAndLoadModel() throws Exception {
		// The mode is recorded first for the same reason as in standalone startup. The startup
		// mutex then lets only one node at a time inspect the membership semaphore below and
		// decide whether to join or start.
		_logger.info("Server Mode is CLUSTERED");
		serverMode = ServerMode.CLUSTERED;
		
		//we start by obtaining a startup lock to enter multi-platform model load critical section.
		Lock startupLock = LockHelper.getMutex(LOAD_MODEL_MUTEX);
		startupLock.lock();

		//in all cases we need to make sure we have an initialized LicenseID. This is the **PLATFORM IDENTITY**.
		LicenseID.initialize();
				
		//task1: singleton server selection
		try {
			// Coordinator threads start before the model loads. If selection fails, the startup
			// mutex is released so other nodes are not blocked, and the exception propagates to
			// the caller.
			doSingletonServerSelection();
		} catch (Exception ex) {
			_logger.error("!!!!! Error doing singleton server selection");
			try {
				startupLock.unlock();
			} catch(Exception unlockEx) {
				_logger.error("!!!!! Error releasing startup lock", unlockEx);
			}
			throw ex;
		}

		//task2: obtain a reference to the initialize lock
		try {
			//task2: obtain a multimutex that will allow more than one platform to pass through the lock
			clusterMembershipMultiEntryLock = LockHelper.getSemaphore(getClass().getSimpleName() + LOAD_MODEL_SEMAPHORE, Integer.MAX_VALUE);
		} catch (Exception ex) {
			_logger.error("!!!!! Error getting initializeLock");
			try {
				startupLock.unlock();
			} catch(Exception unlockEx) {
				_logger.error("!!!!! Error releasing startup lock", unlockEx);
			}
			throw ex;
		}
			
		//task3: decide whether other platforms already hold the membership lock.
		try {
			// A held semaphore means at least one other node is already running. With
			// Integer.MAX_VALUE permits every node can hold one at the same time, so the semaphore
			// counts members rather than excluding them.
			if (clusterMembershipMultiEntryLock.isLocked()) {
				//other platforms are already running; join them with the STARTUP context
				clusterMembershipMultiEntryLock.lock();
				// A joining node takes its permit and releases the startup mutex before loading
				// with STARTUP context, so further nodes can make their own decision while this
				// one loads.
				startupLock.unlock();
				loadModel(ContextType.STARTUP);
			} else {
				//no other platform is running: this is the first platform or the cluster is restarting
				clusterMembershipMultiEntryLock.lock();
				
				//if the system information is initialized, the cluster has started before
				if (getISystemInformationModelProvider().isInitialized()) {
					// Initialized shared system information means the cluster ran before; after
					// the load, this first node back calls reprocessAllThings.
					_logger.info(">>>>>>>>>> Restarting cluster");
					
					loadModel(ContextType.NONE);
					
					ThingManager.getInstance().reprocessAllThings();
				} else {
					_logger.info(">>>>>>>>>> Starting cluster for the first time");
					
					//this is not an unload/load cycle, therefore the context is NONE
					loadModel(ContextType.NONE);
				}
			}
		} catch (Exception ex) {
			// After a load failure the membership permit is returned so this node is not counted
			// as running. The finally block calls unlock on the startup mutex on every path and
			// logs any error it raises.
			_logger.error("!!!!! Error loading model");
			try {
				clusterMembershipMultiEntryLock.unlock();
			} catch(Exception unlockEx) {
				_logger.error("!!!!! Error releasing initialize lock", unlockEx);
			}
			throw ex;
		} finally {
			try {
				startupLock.unlock();
			} catch(Exception unlockEx) {
				_logger.error("!!!!! Error releasing startup lock", unlockEx);
			}
		}
	}
	
	public void doSingletonServerSelection() {
		// The coordinator is created once and its four role callbacks are wired to the
		// handleSingletonServerRole methods. Later calls, from standDown or
		// connectToLeaderElection, reuse it and only call start again until stop nulls it.
		PlatformSettings.ClusteredModeSettings haSettings = 
				PlatformSettings.getInstance().getClusteredModeSettings();

		if(clusteredModeCoordinator == null) {
			clusteredModeCoordinator = ClusteredModeCoordinator.getInstance(haSettings, new IClusteredModeCoordinatorListener() {
				@Override
				public void singletonRoleAcquired() {
					handleSingletonServerRoleAcquired();
				}

				@Override
				public void singletonRoleLost() {
					handleSingletonServerRoleLost();					
				}

				@Override
				public void singletonRoleResumed() {
					handleSingletonServerRoleResumed();					
				}

				@Override
				public void singletonRoleSuspended() {
					handleSingletonServerRoleSuspended();					
				}
			});
			_logger.info("clusteredModeCoordinator created");
		}
		//IT IS IMPORTANT TO RUN MEMBERSHIP and SERVER SELECTION THREADS BEFORE WE LOAD THE MODEL 
		clusteredModeCoordinator.start();
		
		_logger.info("clusteredModeCoordinator started");
	}
	
	private ISystemInformationModelProvider getISystemInformationModelProvider() throws Exception {
		// Looked up on every call from the platform subsystem's model provider factory.
		IModelProviderFactory modelProviderFactory = PlatformSubsystem.getModelProvider();
		return modelProviderFactory.getSystemInformationModelProvider();
	}

	
	//HIGH AVAILABILITY SERVER
	
	public void doHA() throws Exception {
		// HA startup only registers with the leadership coordinator; the model loads later in
		// handleHALeadershipAcquired. If setup fails, a created coordinator is closed and
		// shutDownPlatform(1) is requested, which skips the graceful sequence.
		_logger.info("Server Mode is HA (active-passive)");
		serverMode = ServerMode.HA;
		try {
			PlatformSettings.HASettings haSettings = PlatformSettings.getInstance().getHASettings();
			_haLeadershipCoordinator = HALeadershipCoordinator.getInstance(haSettings, new IHALeadershipCoordinatorListener() {
				
				@Override
				public void leadershipAcquired() {
					handleHALeadershipAcquired();
				}
				@Override
				public void leadershipLost() {
					handleHALeadershipLost();					
				}
				@Override
				public void leadershipResumed() {
					handleHALeadershipResumed();					
				}
				@Override
				public void leadershipSuspended() {
					handleHALeadershipSuspended();					
				}
			});
			_haLeadershipCoordinator.start();
		} catch (Exception e) {
			String msg = "Failed initializing/starting HA mode: " + e.getMessage();
			_logger.error(msg);
			if (null != _haLeadershipCoordinator) {
				_haLeadershipCoordinator.close();
			}
			shutDownPlatform(1);
		}
		_logger.info("HA mode started.");
	}
	
	
	//INIT, START, LOAD, UNLOAD, CLEANUP

	/**
	 * Initializes collections, then load the entities in those collections.
	 * 
	 * @throws Exception
	 *             if a problem occurs while initializing
	 */
	private void initialize(boolean migratePrePPBPasswords, ContextType contextType) throws Exception {
		// HA followers return at once, so only the leader builds stores, collections and entities;
		// a follower does this work when it gains leadership and loadModel runs.
		if (isHA() && !isHALeader()) {
			//this is an HA follower
			return;
		}
		
		// STEP 1. initialize stores
		initializeStores();

		// STEP 2. Initialize collections
		if (reinitializeCollections) {
			// reinitializeCollections is true once createSystemEntities has run in this process,
			// which has already built the collections.
			_logger.info("Re-Initializing required Collections...");
			BrilaBexEntityManager.getInstance().reInitializeCollections(migratePrePPBPasswords);
		}
		else {
			_logger.info("Initializing Collections...");
			BrilaBexEntityManager.getInstance().initializeCollections(migratePrePPBPasswords);
		}
		
		// Only the scheduler instance is obtained here; start starts it after all entities exist.
		_logger.info("Initializing Scheduler Engine...");
		// prepare the scheduler while we are here
		Scheduler.getInstance();

		// STEP 3. Initialize Platform Entities. Call initializeAllEntities to
		// properly initialize entities that have been loaded in collections.
		_logger.info("Initializing Entities...");
		// Managers are visited in the order getOrderedManagers returns. A failure in one manager
		// is printed and logged, and the loop continues with the next manager, so initialize does
		// not abort.
		BrilaBexEntityManager.getInstance().getOrderedManagers().stream().forEach(entityManager -> {
			try {
				entityManager.initializeAllEntities(contextType);
			} catch (Throwable ex) {
				ex.printStackTrace();
				_logger.error("Unable To Initialize Entities for manager" + entityManager.getEntityType() + ": " + ex.getMessage());
			}
		});
		
		_logger.info("Cleaning up legacy entities...");
		cleanupLegacyObjects();
		
		// checkDefaultPermissions runs on every initialize, not only on first install, so the
		// ComposerUsers read grants are restored on each start.
		_logger.info("Checking default permissions...");
		//Authorization manager permissions should never be lost, otherwise the platform is inaccessible.
		//If the permissions are set to "deny all", they are re-initialized in the check below.
		if (!AuthorizationManager.getInstance().isInitialized()) {
			AuthorizationManager.getInstance().initializeAuthorizationManagerPersistence();
		}
		//ensure common resources are default permissions
		checkDefaultPermissions(contextType);

		// Thing shapes, packages, templates and then things are initialized in that order after
		// the generic per-manager pass.
		_logger.info("Initializing Thing Shapes...");
		ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
		thingShapeManager.initializeAllThingShapes(contextType);
		
		_logger.info("Initializing Thing Packages...");
		ThingPackageManager thingPackageManager = ThingPackageManager.getInstance();
		thingPackageManager.initializeAllThingPackages(contextType);
		
		_logger.info("Initializing Thing Templates...");
		ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
		thingTemplateManager.initializeAllThingTemplates(contextType);

		ThingManager thingManager = ThingManager.getInstance();
		_logger.info("Initializing Things...");
		thingManager.initializeAllThings(contextType);
		
		// Dependency, implementation and project relationships are computed only after every
		// entity type has been initialized.
		BrilaBexEntityManager.getInstance().initializeDependencyRelationships();
		BrilaBexEntityManager.getInstance().initializeImplementationRelationships();
		BrilaBexEntityManager.getInstance().initializeProjectRelationships();
		
		// SSO enablement is applied after the authenticators have been loaded and initialized with
		// the other entities.
		initializeEnterpriseSSO();
		
		_logger.info("Initializing shared changelog state...");
		// Only clustered mode does any work here; the other modes return without touching the
		// shared cache.
		initializeChangeLogState();
	}
	
	private void initializeChangeLogState() {
		// Clustered only: ephemeral thing data and dynamic subscriptions are pulled from the
		// shared cache so this node starts from the state other nodes wrote. The cast relies on
		// the store cache holding the SubscriptionStore class that initializeStores names.
		if (isClusteredMode()) {
			// prepare ephemeral pp data updates at startup
			// only for CLUSTER endpoints which require a
			// conflict free index
			ThingManager.getInstance().populateEphemeralThingsFromSharedCache();
			
			// prepare the current state of the subscribers to avoid
			// key clashing between endpoints
			((SubscriptionStore) (IStoreCache
					.getInstance(ISubscriptionStoreCache.class))
					.getStore()).populateDynamicSubscriptionsFromSharedCache();
		}
	}
	
	private void initializeEnterpriseSSO() throws Exception {
		// With SSO on, every authenticator is visited: the one named BrilabexSSOAuthenticator
		// (matched case-insensitively) and metrics authenticators are enabled, security-claims
		// ones keep their state, app-key ones follow the SSO context's app-key setting, and every
		// other one is disabled. With SSO off, only the SSO and metrics authenticators are
		// disabled and the rest keep their state.
		boolean ssoEnabled = PlatformSettings.getInstance().isSSOEnabled();
		AuthenticatorManager authMgr = AuthenticatorManager.getInstance();
		if (ssoEnabled) {
			// enable the appkeys and metrics and lock out everything but the sso authenticator
			ISSOContext ssoContext = ThreadLocalContext.getSSOContext();
			_logger.info("Configuring Enterprise SSO...");
			RootEntityCollection rootEntityCol = authMgr.getEntityCollection();
			for (RootEntity rootEntity : rootEntityCol.values()) {
				Authenticator authenticator = (Authenticator) rootEntity;
				if (authenticator.getName().equalsIgnoreCase("BrilabexSSOAuthenticator")) {
					authenticator.setEnabled(true);
					_seclogger.info(authenticator.getName() + " enabled");
				} else if (authenticator instanceof BrilabexMetricsAuthenticator) {
					authenticator.setEnabled(true);
					_seclogger.info(authenticator.getName() + " enabled");
				} else if (authenticator instanceof SecurityClaimsAuthenticator) {
					// we will not change the security claims authenticator
					_seclogger.info(authenticator.getName() + " enablement not changed");
				} else if (authenticator instanceof BrilabexAppKeyAuthenticator) {
					// we will enable or disable based on sso setting
					authenticator.setEnabled(ssoContext.isSSOAppKeysEnabled());
				} else {
					authenticator.setEnabled(false);
					_seclogger.info(authenticator.getName() + " disabled");
				}
			}
		} else {
			Authenticator authenticator = authMgr.getEntityDirect("BrilabexSSOAuthenticator");
			authenticator.setEnabled(false);
			_seclogger.info(authenticator.getName() + " disabled");
			
			authenticator = authMgr.getEntityDirect(BrilabexMetricsAuthenticator.class.getSimpleName());
			authenticator.setEnabled(false);
			_seclogger.info(authenticator.getName() + " disabled");
		}
	}

	/**
	 * Initialize internal stores
	 * 
	 * @throws Exception
	 */
	private void initializeStores() throws Exception {
		// Registers the subscription store factory, store and cache interfaces with default
		// implementations given by class name.
		StoreInitializationHelper.initialize(ISubscriptionStoreFactory.class, ISubscriptionStore.class, ISubscriptionStoreCache.class,
				"com.brilabex.store.subscription.impl.SubscriptionStoreFactoryDefault", "com.brilabex.store.subscription.impl.SubscriptionStore", "com.brilabex.store.subscription.impl.SubscriptionStoreCacheImmutable");
		_logger.info("Subscriptions Store initialized.");
	}
	
	/**
	 * Removes outdated objects created for legacy WSEdge and Federated Server things.
	 */
	private void cleanupLegacyObjects() {
		// Each legacy entity is deleted only if present, so a repeated start finds nothing to
		// delete. Any exception stops the remaining deletions and is swallowed, so cleanup never
		// blocks startup.
		try {
			ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
			if (thingTemplateManager.getEntityDirect(WS_EDGE) != null) {
				thingTemplateManager.deleteEntity(WS_EDGE, DEPRECATED, false);
			}
			if (thingTemplateManager.getEntityDirect(FEDERATED_SERVER) != null) {
				thingTemplateManager.deleteEntity(FEDERATED_SERVER, DEPRECATED, false);
			}
			
			ThingPackageManager thingPackageManager = ThingPackageManager.getInstance();
			if (thingPackageManager.getEntityDirect(WS_EDGE_THING) != null) {
				thingPackageManager.deleteEntity(WS_EDGE_THING, DEPRECATED, false);
			}
			if (thingPackageManager.getEntityDirect(FEDERATED_SERVER_THING) != null) {
				thingPackageManager.deleteEntity(FEDERATED_SERVER_THING, DEPRECATED, false);
			}
			if (thingPackageManager.getEntityDirect(REMOTE_STREAM_THING) != null) {
				thingPackageManager.deleteEntity(REMOTE_STREAM_THING, DEPRECATED, false);
			}
			if (thingPackageManager.getEntityDirect(REMOTE_DATA_TABLE_THING) != null) {
				thingPackageManager.deleteEntity(REMOTE_DATA_TABLE_THING, DEPRECATED, false);
			}
			
			ThingManager thingManager = ThingManager.getInstance();
			if (thingManager.getEntityDirect(RESET_AUDIT_PERFORMANCE_METRICS_SCHEDULER) != null) {
				thingManager.deleteEntity(RESET_AUDIT_PERFORMANCE_METRICS_SCHEDULER, DEPRECATED, false);
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Start the server, but only if initialization occurred previously.
	 * 
	 * @throws Exception
	 *             A problem starting the server occurred.
	 */
	private void start(ContextType contextType) throws Exception {
		// HA followers skip startup entirely, matching initialize.
		if (isHA() && !isHALeader()) {
			//this is an HA follower
			return;
		}
		// prepare the scheduler while we are here
		_logger.info("Starting Scheduler Engine...");
		try {
			// A scheduler start failure is only logged; startup continues without it.
			Scheduler.getInstance().start();
		} catch (Exception ex) {
			_logger.error("Error Attempting To Start Scheduler: " + ex.getMessage());
		}

		_logger.info("Starting Platform Subsystems");
		// Licensing starts first and alone because the license check right after it reads the
		// cluster feature from that subsystem; the loop below skips it so it is not started twice.
		startSubsystem(LicensingSubsystem.getSubsystemInstance(), contextType);
		
		//Server should not start if current currentInstanceUsageCount is larger than allowedInstanceCount. 
		checkIfLicensePermitsStartingInstance();
		
		// The other subsystems start in collection order. logSubsystemSettings runs for every
		// subsystem, licensing included, and logs only those that are running.
		for (RootEntity subsystem : SubsystemManager.getInstance().getEntityCollection().values()) {
			if(!(subsystem instanceof LicensingSubsystem)) {
				startSubsystem((Subsystem)subsystem, contextType);
			}
			logSubsystemSettings((Subsystem)subsystem);
		}
		
		ThingManager thingManager = ThingManager.getInstance();
		
		thingManager.startPersistentPropertyDataProcessor();
		
		_logger.info("Install extensions from upgrade queue...");
		
		// Queued extension packages are installed before UI resources are registered and things
		// start; a registration failure is only logged.
		ExtensionPackageUtilities.installExtensionPackagesFromUpgradeQueue();
		
		try {
			ExtensionPackageUtilities.registerAllUIResources( ExtensionPackageManager.getInstance().getEntityCollection());
		}
		catch (Exception ex) {
			_logger.error ("Unable To Register All UI Resources : " + ex.getMessage ());
		}
		
		// Things start before property bindings are activated.
		_logger.info("Starting All Things...");
		thingManager.startAllThings(contextType);

		_logger.info("Activating Property Bindings...");
		thingManager.activateAllPropertyBindings();
		
		// Per-thing post-start notifications are skipped for secondary-operation contexts, while
		// the platform listeners below are notified in every context.
		if(!contextType.isSecondaryOperation()) {
			_logger.info("Sending Post Start Notifications...");
			thingManager.sendPostStartNotifications();
		}
		
		sendPostStartNotifications();
		
		//start metrics cache reporter only in cluster mode
		if(isClusteredMode()) {
			// The metrics cache reporter is created only in clustered mode, and stop uses the same
			// condition to stop it.
			_logger.info("Starting MetricsCacheReporter");
			startMetricsCacheReporter();
		}
	}
	
	void checkIfLicensePermitsStartingInstance() throws Exception {
		/**
		 * If given allowedInstanceCount allows platform startup, then continue.
		 * If given allowedInstanceCount does not allow platform startup, then
		 * check if allowedInstanceCount is enforced or non-enforced. 
		 * If allowedInstanceCount is enforced, then shutdown the platform. 
		 * If allowedInstanceCount is not enforced, then continue. */
		if (PlatformSettings.getInstance().isClusteredModeEnabled()) {
			// Only in clustered mode: if the license does not permit another instance,
			// shutDownPlatform(1) is requested, which skips the graceful sequence.
			if (!isStartingNewServerAllowed()) {
				shutDownPlatform(1);
			}
		}
	}
	
	private boolean isStartingNewServerAllowed() throws Exception {
		// Reads the first row of the twx_cluster license feature. No row means clustered mode is
		// not licensed and startup is refused. A TotalFeatureCount of "uncounted" allows any
		// number of instances.
		ValueCollection twxClusterFeature = LicensingSubsystem.getSubsystemInstance().
						GetCurrentLicenseFeatureInfo("twx_cluster").getFirstRow();
		if (twxClusterFeature == null) {
			_logger.error("License does not support clustered mode.");
			return false;
		}
		
		String twxClusterValue = twxClusterFeature.getValue("TotalFeatureCount").toString();
		if ("uncounted".equals(twxClusterValue)) {
			return true; //clustered mode uncounted?
		}
		
		// Peers are counted with force=true to bypass the cache, plus one for this node. Example:
		// a count of "2" with two peers gives 3 > 2; with IsEnforced true the result is false,
		// otherwise the overage is only logged and true is returned. A non-numeric count makes
		// Integer.valueOf throw.
		int allowedInstanceCount = Integer.valueOf(twxClusterValue);
		int currentInstanceUsageCount = getPeers(true).size() + 1; // current instance included
		if (allowedInstanceCount < currentInstanceUsageCount) {
			_logger.error("Max. allowedInstanceCount reached: " + allowedInstanceCount);
			boolean isEnforced = Boolean.valueOf(twxClusterFeature.getValue("IsEnforced").toString()); 
			if (isEnforced) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Initialize, then start the server.
	 * @param contextType 
	 * 
	 * @throws Exception
	 *             If a problem occurs during initialization or starting the
	 *             BrilaBex server
	 */
	public void loadModel(ContextType contextType) throws Exception {
		// The whole load runs under _modelLock and only while _modelLoaded is false, so concurrent
		// or repeated callers do not load twice; unloadModel clears the flag so a later call can
		// load again.
		synchronized (_modelLock) {
			_logger.info(">>>>>>>>>> Start loading model in: " + PlatformSettings.getInstance().getPlatformId());
			if (!_modelLoaded) {
				_modelLoaded = true;
				// Startup work on this thread runs with a super-user security context.
				ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
				IModelProviderFactory modelProviderFactory = PlatformSubsystem.getModelProvider();
				PersistenceProvider mpp = PlatformSubsystem.getModelPersistenceProvider();
				IPersistenceConnection mpc = mpp.getPersistenceConnection();
				// Whether the model store supports parallel processing decides whether a fork-join
				// pool is created below and cleared in the finally block.
				boolean supportsParallelProcessing = mpc.supportsParallelProcessing();
				ISystemInformationModelProvider info = null;
				boolean errorOccurredDuringDatabaseInitialization = false;
				try {
					ChangeWatcher.getInstance().initialize();
					
					TransactionFactory.beginTransactionRequired();
					// In clustered mode the sync log applies a snapshot lock on the model
					// transaction's connection before any schema or entity work; the transaction
					// object is cast to java.sql.Connection for this.
					if (PlatformSettings.getInstance().isClusteredModeEnabled()) {
						ITransactionState tx = TransactionFactory.getModelProviderTransaction();
						ISyncLogProvider syncLogProvider = tx.getSyncLogProvider();
						Connection connection = (Connection) tx.getTransactionObject();
						syncLogProvider.applySnapshotLock(connection);
					}
					
					// Ensure everything is loaded
					BrilaBexEntityManager.getInstance();
					_logger.info("Managers...INITIALIZED");

					//make sure that SupportSubsystem has been initalized for this process, since we're about to spin up collections
					SupportSubsystem.enableWatchdogInStartup(contextType);

					// Check and update the database if for upgrade if
					// necessary
					info = modelProviderFactory.getSystemInformationModelProvider();
					_logger.info("Database initialization started...");
					info.beginInitialization();

					// acquire system ownership if needed
					if (PlatformSettings.getInstance().isHAEnabled()) {
						// Only HA nodes take system ownership; the returned token is exposed
						// through getSystemOwnershipId.
						_logger.info("System ownership locking started...");
						_systemOwnershipId = info.takeSystemOwnership();
						_logger.info("System ownership locking complete");
					} 

					boolean isInPlaceMigrationNeededForDataAndProperties = false;
					boolean migratePrePPBPasswords = false;

					// Three cases: an uninitialized store means a first start, where the version
					// is written and entities are created from scratch; a missing or different
					// schemaVersion takes the upgrade path; a schemaVersion of 1130 creates
					// nothing here, and collections load later in initialize.
					if (!info.isInitialized()) {
						// Creates meta-data tables
						this._firstTimeStart = true;
						
						//create the version entry
						setVersionInfo(info);
						
						// On a fresh store migratePrePPBPasswords stays false.
						createSystemEntities(info, migratePrePPBPasswords);
					} else {
						ValueCollection systemInfo = info.getSystemInformation();

						IntegerPrimitive version = (IntegerPrimitive) systemInfo.get("schemaVersion");
						try {
							// A false result from isProtectedPasswordBasetypeSupported means
							// stored passwords need migrating, so the flag becomes true.
							migratePrePPBPasswords = !Version.isProtectedPasswordBasetypeSupported(systemInfo);
						} catch (IllegalArgumentException ignore) {
							// Ok to ignore the exception. This exception will be raised only when
							// the incoming version is greater than what is supported in this
							// platform.
						}

						// Example: a stored schemaVersion of 1120 takes this branch, sets
						// isInPlaceMigrationNeededForDataAndProperties and reruns
						// createSystemEntities; after start the in-place migration runs and
						// setVersionInfo writes 1130. A null version also marks a first-time
						// start, so createSystemEntities builds empty collections.
						if (version == null || version.getValue().intValue() != 1130) {
							if (version == null) {
								this._firstTimeStart = true;
							}
							
							isInPlaceMigrationNeededForDataAndProperties = true;
							// The flag reads true through its getter only while
							// createSystemEntities runs on this path.
							this.isMigratingPrePPBPasswordsWithinConfigurationTables = migratePrePPBPasswords;
							
							// Upgrade if necessary
							createSystemEntities(info, migratePrePPBPasswords);
							
							this.isMigratingPrePPBPasswordsWithinConfigurationTables = false;
							
						}
					}
					
					// Runs on every load path, after the system entities exist.
					createMetricsUserIfNeeded();
					
					//commit all schema changes made for entities during the loading of the model
					TransactionFactory.endTransactionRequired();
					//begin a transaction so that all old schema values are cleared from upon commit 
					TransactionFactory.beginTransactionRequired();
					// The pool exists only for the initialize and start phase below; the finally
					// block clears it.
					if (supportsParallelProcessing) {
						InheritableForkJoinPoolManager.createForkJoinPool();
					}
					_logger.info("Database initialization complete");
					
					_logger.info("Load model with ContextType: {}", contextType);
					// Initialize
					_logger.info("Initialize...");
					// Initialize and start run inside the second transaction opened above, which
					// the finally block ends.
					initialize(migratePrePPBPasswords, contextType);
					
					// The data persistence provider package is set up and stored after initialize
					// has populated the managers.
					BrilaBexPersistenceHandler brilaBexPersistenceHandler = BrilaBexPersistenceHandler.getInstance();
					brilaBexPersistenceHandler.initializeDataPersistenceProviderPackage();
					brilaBexPersistenceHandler.storeDataPersistenceProviderPackage();

					if (!contextType.isSecondaryOperation()) {
						// Populate the initial property values in the cache.
						// NOTE: This need not be invoked for any secondary operation.
						PropertyValueCache propertyValueCache = PropertyValueCacheFactory.getPropertyValueCache();
						PlatformSubsystem.getDefaultPropertyProvider().insertAllPropertiesVTQIntoCache(propertyValueCache);
						PlatformSubsystem.getModelProvider().getThingModelProvider().insertAllBuiltInPropertiesVTQIntoCache(propertyValueCache);
					}

					// Start
					_logger.info("Start...");
					start(contextType);
					
					_logger.info("Starting change watcher...");
					// The change watcher initialized at the start of the load is started only
					// after the model is running.
					ChangeWatcher.getInstance().startWatcher();
					
					// Platform subsystem migration runs on every load, with the system information
					// as it stands before the upgrade path's setVersionInfo below.
					PlatformSubsystem.getSubsystemInstance().migrate(info.getSystemInformation());

					// Data and property migration runs when the schema version changed or
					// passwords need migrating. The version is written only after it succeeds, so
					// a failure leaves the old version stored and the migration runs again on the
					// next start.
					if (isInPlaceMigrationNeededForDataAndProperties || migratePrePPBPasswords) {
						
						runInPlaceMigrationForDataAndProperties(info);

						if(migratePrePPBPasswords) {
							
							persistMigratedPrePPBPasswords();
						}
					
						setVersionInfo(info);
					}
					
					_logger.info("Starting entity state change processor...");
					EntityEventProcessor.getInstance();
					_logger.info("Brilabex Server Application...ON");
				} catch (Exception e) {
					// Marks the error so the finally block skips endInitialization, marks the
					// transaction failed, and rethrows with the message only; the caught exception
					// is logged just before.
					errorOccurredDuringDatabaseInitialization = true;
					LogUtilities.logExceptionDetails(this.getClass(), e);
					TransactionFactory.failure();
					throw new Exception("Unable to initialize and start system: " + e.getMessage());
				} finally {
					// Applies the correct log level after system startup based
					// on the value loaded in the config file.
					try {
						// Each log type's configured level is applied separately so a failure on
						// one does not stop the others; these replace the INFO levels pinned
						// during initializePlatform.
						LogManager logManager = LogManager.getInstance();
						try {
							logManager.getEntityDirect(LogType.ApplicationLog.name()).applyLogLevel();
						} catch (Exception ignore) {}
						try {
							logManager.getEntityDirect(LogType.ScriptLog.name()).applyLogLevel();
						} catch (Exception ignore) {}
						try {
							logManager.getEntityDirect(LogType.SecurityLog.name()).applyLogLevel();
						} catch (Exception ignore) {}
					} catch (Exception ignore) {}
					
					//clear all IDs to force creation of new fork join pool after initialization is complete
					if (supportsParallelProcessing) {
						InheritableForkJoinPoolManager.clearForkJoinPool();
					}
					
					// endInitialization runs only when no error occurred; if it fails the
					// transaction is marked failed and the exception propagates, and the
					// transaction is ended in every case.
					try {
						if (!errorOccurredDuringDatabaseInitialization) {
							info.endInitialization();
						}
					} catch (Exception e) {
						TransactionFactory.failure();
						throw (e);
					} finally {
						TransactionFactory.endTransactionRequired();
					}
				}
				// Reached only when the body completed, since the catch above always rethrows.
				setRunning(true);
				_logger.info("WebApp started ...");
			}
			_logger.info(">>>>>>>>>> End loading model in: " + PlatformSettings.getInstance().getPlatformId());
		}
	}
	
	private void createMetricsUserIfNeeded() throws Exception {
		//check if we have the platform setting
		char[] initialMetricsUserPassword = PlatformSettings.getInstance().getInitialMetricsUserPassword();
		// No MetricsUser is created without the setting. In HA mode only the leader creates it;
		// standalone and clustered nodes always may.
		if (initialMetricsUserPassword != null) {
			//make sure we are allowed to do this
			if (getInstance().isHA()) {
				if (!getInstance().isHALeader()) {
					return;
				}
			}
			
			UserManager.getInstance().initializeCollection(false);
			
			//create the metrics user if it does not exist yet
			UserCreator.createDefaultUserIfAbsent("MetricsUser", initialMetricsUserPassword, true);
		} else {
			_logger.info("Initial MetricsUser password was not found in the Platform Settings, skipping user creation.");
		}
	}

	private void startMetricsCacheReporter(){
		// Both time units are milliseconds, the reporting period comes from the metrics cache
		// frequency setting, and only metrics accepted by the cacheable filter are reported.
		metricsCacheReporter = new MetricsCacheReporter(MetricsCacheReporter.createFilterForCacheableMetrics(), TimeUnit.MILLISECONDS, TimeUnit.MILLISECONDS);
		metricsCacheReporter.start(PlatformSettings.getInstance().getMetricsCacheFrequency(), TimeUnit.MILLISECONDS);
	}

	private void stopMetricsCacheReporter(){
		// Called from stop only in clustered mode, the same condition under which start created
		// the reporter.
		metricsCacheReporter.stop();
	}
	
	
	private void persistMigratedPrePPBPasswords() {
		
		//Migrate and write passwords and security keys to each manager that needs it
		ArrayList<BaseManager> alManagers = BrilaBexEntityManager.getInstance().getOrderedManagers();
		// Each manager, in ordered-manager order, writes its migrated entities back to
		// persistence; loadModel calls this only after the in-place migration.
		for (BaseManager manager : alManagers)
		{
			manager.persistMigratedEntitiesInCollection();
		}
	}
	
	private void runInPlaceMigrationForDataAndProperties(ISystemInformationModelProvider systemInformationModelProvider) throws Exception{
		
		// The same system information is passed to seven migrations in a fixed order: users,
		// application keys, user management, subsystems, things, media entities and SCIM.
		ValueCollection systemInformation = systemInformationModelProvider.getSystemInformation();

		//Migrate the table containing primary/subscribed properties
		//these are isProtectedSecretType and isPBToProtectedPasswordMigrationNeeded driven.	
		
		UserManager.getInstance().migrate(systemInformation, true);
		ApplicationKeyManager.getInstance().migrate(systemInformation, true);
		UserManagementSubsystem.getSubsystemInstance().migrate(systemInformation, true);
		SubsystemManager.getInstance().migrate(systemInformation, true);
		ThingManager.getInstance().migrate(systemInformation, true);
		MediaEntityManager.getInstance().migrate(systemInformation, true);
		SCIMSubsystem.getSubsystemInstance().migrate(systemInformation, true);
	}

	/**
	 * Stop and uninitialize the server.
	 * 
	 * @throws Exception
	 *             If a problem while occured while unloading the model
	 */
	public void unloadModel(ContextType contextType) throws Exception {
		synchronized (_modelLock) {
			// Works only when a model is loaded; clearing _modelLoaded first lets a later
			// loadModel run again. All the work happens inside one model transaction.
			if (_modelLoaded) {
				_modelLoaded = false;
				ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
				// As part of shutdown we need to properly stop the scheduler.
				TransactionFactory.createModelTransaction(() -> {
					try {
						Scheduler.getInstance().stop();
					} catch (Exception ex) {
						_logger.error("Error Attempting To Stop Scheduler: " + ex.getMessage());
					}
					
					_logger.info("========================================");
					_logger.info("Stopping Platform Subsystems");
					_logger.info("========================================");
					// A failure stopping one subsystem is printed and the loop continues with the
					// next.
					for (RootEntity subsystem : SubsystemManager.getInstance().getEntityCollection().values()) {
						try {
							stopSubsystem((Subsystem) subsystem);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					ThingManager thingManager = ThingManager.getInstance();
					thingManager.stopAllThings(contextType);
					
					// Every manager cleans up its entities and then empties its collection, so the
					// next loadModel starts from empty collections.
					for (BaseManager entityManager : BrilaBexEntityManager.getInstance().getEntityManagers().values()) {
						entityManager.cleanupAllEntities(contextType);
						entityManager.getEntityCollection().clear();
					}
				});
			}
		}
	}

	final void stop(ContextType contextType) throws Exception {
		
		// Coordinators are closed and nulled first; the rest follows in order: scheduler,
		// utilization report, metrics reporter, subsystems, property bindings, things.
		if (null != clusteredModeCoordinator) {
			_logger.info("Stopping cluster coordinator");
			clusteredModeCoordinator.close();
			clusteredModeCoordinator = null;
		}
		
		if (null != _haLeadershipCoordinator) {
			_logger.info("Stopping HA leader coordinator");
			_haLeadershipCoordinator.close();
			_haLeadershipCoordinator = null;
		}
		
		// As part of shutdown we need to properly stop the scheduler.
		try {
			_logger.info("Stopping scheduler");
			Scheduler.getInstance().stop();
		} catch (Exception ex) {
			_logger.error("Error Attempting To Stop Scheduler: " + ex.getMessage());
		}

		UtilizationSubsystem utilizationSubsystem = (UtilizationSubsystem) SubsystemManager.getInstance().getEntityDirect(UtilizationSubsystem.getSubsystemName());
		// The utilization report is written only when the subsystem exists and statistics are
		// enabled.
		if(utilizationSubsystem != null && utilizationSubsystem.getStatisticsEnabled()) {
			_logger.info("Writing utilization report");
			utilizationSubsystem.WriteStatisticsReport("twx.stats", "csv", null, null, false);
		}
		
		if(isClusteredMode()) {
			_logger.info("Stopping MetricsToCacheReporter");
			stopMetricsCacheReporter();
		}
		
		_logger.info("Stopping subsystems");
		// Unlike unloadModel, this loop does not catch per subsystem; stopSubsystem itself catches
		// any Throwable from stopInternal.
		for (RootEntity subsystem : SubsystemManager.getInstance().getEntityCollection().values()) {
			stopSubsystem((Subsystem) subsystem);
		}
		
		ThingManager thingManager = ThingManager.getInstance();
		_logger.info("Deactivate property bindings");
		thingManager.deactivateAllPropertyBindings();
		_logger.info("Stop all things");
		thingManager.stopAllThings(contextType);
	}

	public void Cleanup(ContextType contextType) throws Exception {
		// Cleans up entities in every manager without clearing the collections; stopPlatformCore
		// calls it after stop.
		_logger.info("Cleanup all entities");
		
		for (BaseManager entityManager : BrilaBexEntityManager.getInstance().getEntityManagers().values()) {
			entityManager.cleanupAllEntities(contextType);
		}
	}
	
	private void checkDefaultPermissions(ContextType contextType) throws Exception {
		// The group is looked up once and granted Read on eight collection types, including style
		// themes, which the first-install list in assignDefaultPermissions does not include.
		Group composerUsersGroup = GroupManager.getInstance().getEntityDirect("ComposerUsers");

		//Dashboards
		DashboardManager.getInstance().getEntityCollection().addDesignTimePermission(PermissionTypes.Read, new Permission(new EntityReference(composerUsersGroup), true), contextType);

		//Data Shapes
		DataShapeManager.getInstance().getEntityCollection().addDesignTimePermission(PermissionTypes.Read, new Permission(new EntityReference(composerUsersGroup), true), contextType);

		//Style Definitions
		StyleDefinitionManager.getInstance().getEntityCollection().addDesignTimePermission(PermissionTypes.Read, new Permission(new EntityReference(composerUsersGroup), true), contextType);

		//State Definitions
		StateDefinitionManager.getInstance().getEntityCollection().addDesignTimePermission(PermissionTypes.Read, new Permission(new EntityReference(composerUsersGroup), true), contextType);

		//Mashups
		MashupManager.getInstance().getEntityCollection().addDesignTimePermission(PermissionTypes.Read, new Permission(new EntityReference(composerUsersGroup), true), contextType);

		// Menus
		MenuManager.getInstance().getEntityCollection().addDesignTimePermission(PermissionTypes.Read, new Permission(new EntityReference(composerUsersGroup), true), contextType);

		//Media Entities
		MediaEntityManager.getInstance().getEntityCollection().addDesignTimePermission(PermissionTypes.Read, new Permission(new EntityReference(composerUsersGroup), true), contextType);

		//Style Themes
		StyleThemeManager.getInstance().getEntityCollection().addDesignTimePermission(PermissionTypes.Read, new Permission(new EntityReference(composerUsersGroup), true), contextType);

	}

	public Boolean isRunning() {
		return _isRunning;
	}

	public void setRunning(Boolean value) {
		_isRunning = value;
	}

	public Boolean isReady() {
		return _isReady;
	}

	public void setReady(Boolean value) {
		_isReady = value;
	}

	public void addPlatformStartedListener(PlatformStartedListener fh) {
		// Null listeners are ignored; a listener added twice is notified twice.
		if (null != fh) {
			_platformStarted.add(fh);
		}
	}

	public void sendPostStartNotifications() {
		// A listener that throws is logged and the remaining listeners are still notified.
		for (PlatformStartedListener ps : _platformStarted) {
			try {
				ps.onStarted();
			} catch (Exception e) {
				LogUtilities.logExceptionDetails(this.getClass(), e, e.getMessage(), true);
			}
		}
	}

	//SUBSYSTEM HANDLING
	
	private void startSubsystem(Subsystem subsystem, ContextType contextType) {
		String name = subsystem.getName();
		// Starts only when enabled and auto-start, and then only if the subsystem's state is not
		// yet in the cache or isRunning is true; one whose state is cached and that is not running
		// is skipped. A start failure is logged without aborting startup.
		if (subsystem.isEnabled()) {
			if (subsystem.isAutoStart()) {
				if (!subsystem.isSubsystemStateInitializedInCache()|| subsystem.isRunning()) {
					try {
						_logger.info("Subsystem {} is starting", name);
						subsystem.startInternal(true, contextType);
						_logger.info("Subsystem {} is started", name);
					} catch (Exception e) {
						_logger.error("Subsystem {} failed to start: {}", new Object[] { subsystem.getName(), e.getMessage(), e });
					}
				}
			} else
				_logger.info("Subsystem {} autostart is off", name);
		} else
			_logger.info("Subsystem {} is disabled", name);
	}

	private void stopSubsystem(Subsystem subsystem) {
		String name = subsystem.getName();
		// Subsystems that are not running are only logged. stopInternal always gets NONE whatever
		// the shutdown context, and any Throwable is logged.
		if (subsystem.isRunning()) {
			try {
				_logger.info("Subsystem {} is stopping", name);
				subsystem.stopInternal(false, ContextType.NONE);
				_logger.info("Subsystem {} is stopped", name);
			} catch (Throwable e) {
				LogUtilities.logExceptionDetails(this.getClass(), e);
			}
		} else
			_logger.info("Subsystem {} is not running", name);
	}
	
	private void logSubsystemSettings(Subsystem subsystem) {
		if (subsystem.isRunning()) {
			subsystem.logSubsystemSettings();
		}
	}

	
	//SERVER MODES, ROLES
	
	/** Set of server operating modes. */
	public static enum ServerMode {
		HA,
		CLUSTERED,
		STAND_ALONE
	}
	private ServerMode serverMode = null;
	
	/**
	 * Every is*Mode query calls this. serverMode is set only by doStandalone,
	 * doSingletonServerSelectionAndLoadModel and doHA, so a query before one of them runs throws
	 * IllegalStateException.
	 */
	private void checkInitialized() {
		// the only place where we can set server mode is when we create the model
		if (this.serverMode == null) {
			throw new IllegalStateException();
		}
	}
	
	public boolean isStandAloneMode() {
		checkInitialized();
		return ServerMode.STAND_ALONE == serverMode;
	}
	
	public boolean isClusteredMode() {
		checkInitialized();
		return ServerMode.CLUSTERED == serverMode;
	}
	
	public String getClusterSingletonServer() {
		// Null outside clustered mode.
		return isClusteredMode() ?
				this.clusteredModeCoordinator.getClusterSingletonServerCoordinatorID() : null;
	}
	
	public ServerMode getServerMode() {
		return serverMode;
	}
	
	public boolean isSingletonServer() {
		//ALL CLUSTERED ENTITIES USE THIS ASSESSMENT FOR DECISION MAKING
		ClusteredModeCoordinator coordinator = clusteredModeCoordinator;
		// The field is read once into a local, so a concurrent stop that nulls it between the null
		// check and the call cannot cause a null dereference.
		return isClusteredMode() && coordinator != null && coordinator.isSingletonServer();
	}
	
	public boolean isHA() {
		checkInitialized();
		return ServerMode.HA == serverMode;
	}
	
	public String getHALeader() {
		return isHA() ?
				this._haLeadershipCoordinator.getLeaderCoordinatorID() : null;
	}
	
	public boolean isHALeader() {
		// False in every non-HA mode; in HA mode the coordinator decides.
		return isHA() && this._haLeadershipCoordinator.isLeader();
	}
	
	/**
	 * Whether this server serves requests as the active one: in HA mode only the leader does, while
	 * standalone and clustered servers all do.
	 */
	public boolean isLeader() {
		return !isHA() || isHALeader();
	}
	
	/**
	 * The coordinator IDs of the other servers, from the cache while it is fresh.
	 */
	public List<String> getPeers() {
		return getPeers(false);
	}
	
	public List<String> getPeers (boolean force) {
		/* Below we compare the time stamps of current time vs when the coordinator IDs were lastModified.
		 * If they are located within a threshold difference (in millis), we return the cached coordinator IDs;
		 * otherwise we call getPeersFromZookeeper() to get updated coordinator IDs. This 'nextCallThreshold'
		 * mechanism aims at limiting the number of getPeersFromZookeeper() invocations within the threshold */
		if (!force && (DateTime.now().getMillis() - lastModifiedPeerCoordinatorIDs) < 
				ZOOKEEPER_NEXT_CALL_THRESHOLD_MILLIS) {
			// Example: peers fetched at time T; a call at T+30000 ms returns this cached list,
			// while a call at T+61000 ms, or any call with force=true, queries the coordinator
			// again.
			return peerCoordinatorIDs;
		} 
		
		return getPeersFromZookeeper();
	}
	
	private List<String> getPeersFromZookeeper() {
		List<String> peerCoordinatorIDs;
		// Clustered and HA modes ask their coordinator, and standalone gets an empty list. The
		// timestamp and the list are replaced together under the instance lock.
		if (isClusteredMode()) {
			peerCoordinatorIDs =  
					this.clusteredModeCoordinator.getPeerCoordinatorIDs();
		} else if (isHA()) {
			peerCoordinatorIDs = 
					this._haLeadershipCoordinator.getPeerCoordinatorIDs();
		} else {
			peerCoordinatorIDs = new ArrayList<>();
		}
		
		synchronized (this) {
			this.lastModifiedPeerCoordinatorIDs = DateTime.now().getMillis();
			this.peerCoordinatorIDs = peerCoordinatorIDs;
		}
		return peerCoordinatorIDs;
	}
		
	public void standDown() throws Exception {
		// Clustered only: stops the singleton selector and restarts selection on the same
		// coordinator; any failure requests shutdown with code 1.
		if (isClusteredMode()) {
			try {
				clusteredModeCoordinator.shutdownSingletonServerSelector();
				doSingletonServerSelection();
			} catch (Exception ex) {
				_logger.error("Error standing down. Shutting platform down.");
				shutDownPlatform(1);
			}
		}
	}
	
	private void handleHALeadershipAcquired() {
		_logger.info(">>>>>>>>>> HA Leadership Acquired.");
		// Becoming leader is what loads the model in HA mode, since initialize and start skip
		// their work unless isHALeader reports true. Any failure requests shutdown with code 1.
		try {
			//in all cases we need to make sure we have an initialized LicenseID. This is the **PLATFORM IDENTITY**.
			LicenseID.initialize();
			
			loadModel(ContextType.NONE);
		} catch(Exception consume) {
			consume.printStackTrace();
			LogUtilities.logExceptionDetails(this.getClass(), consume);
			shutDownPlatform(1);
		}
	}
		
	private void handleHALeadershipLost() {
		// Losing leadership requests shutdown with code 1, which skips the graceful sequence.
		_logger.error("<<<<<<<<<< HA Leadership Lost.");		
		shutDownPlatform(1);
	}
		
	private void handleHALeadershipResumed() {
		_logger.warn(">>>>>>>>>> HA Leadership Resumed.");
		// Resume and suspend only start or stop the event router and leave the model loaded; each
		// checks isRunning first, so a repeated callback changes nothing.
		try {
			EventRouter eventRouter = 
					EventProcessingSubsystem.getSubsystemInstance().getEventRouter();
			if(!eventRouter.isRunning()) {
				_logger.warn("Gained Leadership. Starting EventRouter");
				eventRouter.start();
			}
		} catch(Exception ex) {
			_logger.error("Failed to start EventRouter when leadership was acquired");
		}
	}
		
	private void handleHALeadershipSuspended() {
		_logger.warn("<<<<<<<<<< HA Leadership (temporarily?) Suspended.");					
		try {
			EventRouter eventRouter = 
					EventProcessingSubsystem.getSubsystemInstance().getEventRouter();
			if(eventRouter.isRunning()) {
				_logger.warn("Lost Leadership. Shutting down EventRouter");
				eventRouter.shutdown();
			}
		} catch(Exception ex) {
			_logger.error("Failed to stop EventRouter when leadership was lost");					
		}
	}
	
	private void handleSingletonServerRoleAcquired() {
		// The singleton role callbacks only log; role decisions go through isSingletonServer,
		// which asks the coordinator on each call.
		_logger.info(">>>>>>>>>> Singleton Server Role Acquired.");
	}
		
	private void handleSingletonServerRoleLost() {
		_logger.error("<<<<<<<<<< Singleton Server Role Lost.");
		//do we stand down and purge models?
	}
		
	private void handleSingletonServerRoleResumed() {
		_logger.warn(">>>>>>>>>> Singleton Server Role Resumed.");
		//do we re-initialize everything?
	}
		
	private void handleSingletonServerRoleSuspended() {
		_logger.warn("<<<<<<<<<< Singleton Server Role Suspended.");		
		//do we shutdown everything and then purge models?
	}
	
	
	
	//INSTALLATION, MANAGERS AND ENTITIES

	/**
	 * We store the version information in the database.
	 * 
	 * @param info
	 *            - The interface to the persistence layer
	 */
	private void setVersionInfo(ISystemInformationModelProvider info) throws Exception {
		// Writes the name, type code, schema and product version fields. schemaVersion 1130 is the
		// value loadModel compares against, so once it is written the next start skips the upgrade
		// path. logVersionInformation prints the same values.
		ValueCollection vc = new ValueCollection();
		vc.setValue("name", new StringPrimitive(BrilabexRelationshipTypes.Server.name()));
		vc.setValue("type", new IntegerPrimitive(BrilabexRelationshipTypes.Server.code()));
		
		vc.setValue("schemaVersion", new IntegerPrimitive(1130));
		vc.setValue("majorVersion", new StringPrimitive("9"));
		vc.setValue("minorVersion", new StringPrimitive("3"));
		vc.setValue("revision", new StringPrimitive("0"));
		vc.setValue("build", new StringPrimitive("b20"));
		info.setSystemInformation(vc);
	}

	/**
	 * loads entities (e.g. RootEntities, SerializableComplexTypes) of the registered entity handlers from the persistent store into the appropriate entity collection
	 */
	private void createSystemEntities(ISystemInformationModelProvider information, boolean migratePrePPBCollections) throws Exception {
		// Create all of the collections that we know about.

		List<BrilabexRelationshipTypes> relTypes = new ArrayList<>();
		// Only relationship types marked as top-level entity collections get a stored collection.
		for (BrilabexRelationshipTypes relType : BrilabexRelationshipTypes.values()) {
			if (relType.isTopLevelEntityCollection()) {
				relTypes.add(relType);
			}
		}
		information.initializeRootEntityCollection(relTypes, SecurityContext.createSuperUserContext());

		// A first start builds empty in-memory collections; the upgrade path loads the stored
		// ones, migrating pre-PPB passwords when requested.
		if (isFirstTimeStart()) {
			// Initialize all of the in memory collections Only.
			BrilaBexEntityManager.getInstance().initializeEmptyCollections();
		} else {
			_logger.info("Initializing Collections...");
			BrilaBexEntityManager.getInstance().initializeCollections(migratePrePPBCollections);
		}

		// Pre-initialize all of the persistent objects so that
		// it's safe
		// to populate relationships for dependencies, etc.
		for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
			RootEntityCollection entityCollection = manager.getEntityCollection();
			for (Object entity : entityCollection.values()) {
				((RootEntity) entity).preInitializeEntity();
			}
		}

		// SuperUser and System are created with no password and false as the last argument, unlike
		// Administrator later, which gets the configured initial password and true.
		UserCreator.createDefaultUserIfAbsent("SuperUser", null, false);
		
		UserCreator.createDefaultUserIfAbsent("System", null, false);
		
		// Ensure that the model persistence provider package is installed and
		// available
		BrilaBexPersistenceHandler brilaBexPersistenceHandler = BrilaBexPersistenceHandler.getInstance();

		PersistenceProviderPackageManager persistenceProviderPackageManager = PersistenceProviderPackageManager.getInstance();
		// The model persistence provider package and provider are stored only if absent; an
		// existing provider entry in the collection is replaced with the provider object held by
		// the handler.
		if (persistenceProviderPackageManager.getEntityDirect(brilaBexPersistenceHandler.getModelPersistenceProviderPackageName()) == null) {
			brilaBexPersistenceHandler.storeModelPersistenceProviderPackage();
		}
		// Ensure that the model persistence provider instance is
		// installed and
		// available
		PersistenceProviderManager persistenceProviderManager = PersistenceProviderManager.getInstance();
		if (persistenceProviderManager.getEntityDirect(brilaBexPersistenceHandler.getModelPersistenceProviderName()) == null) {
			brilaBexPersistenceHandler.storeModelPersistenceProvider();
		} else {
			PersistenceProviderManager.getInstance().getEntityCollection().put(brilaBexPersistenceHandler.getModelPersistenceProviderName(),
					brilaBexPersistenceHandler.getModelPersistenceProvider());
		}
		// Initialize the authorization manager now that we have
		// collections
		AuthorizationManager.getInstance().initializeAuthorizationManagerPersistence();

		// Default entities are imported after authorization persistence is initialized and before
		// the Administrator user, application keys and default permissions are created.
		importDefaultEntities();

		// Create system persistence provider packages
		brilaBexPersistenceHandler.storeDataPersistenceProviderPackage();

		UserCreator.createDefaultUserIfAbsent("Administrator", PlatformSettings.getInstance().getInitialAdministratorPassword(), true);

		ApplicationKeyCreator.createApplicationKeys();

		assignDefaultPermissions();
		// Initialize the count of system entities
		BrilaBexEntityManager.getInstance().initializeSystemEntitiesCount();
		// Set last, so the initialize that follows in loadModel re-initializes the collections
		// built here.
		reinitializeCollections = true;
	}

	/**
	 * Imports the default entities this package can possibly have
	 */
	private void importDefaultEntities() throws Exception {
		_logger.info("Import default entities");
		
		// The base default-entity document is always parsed. The three optional resources below
		// are merged into the same collection only when their stream is non-null, so without them
		// just the base set is imported.
		XmlEntityUnmarshaller xmlUnmarshaller = new XmlEntityUnmarshaller(this, "/com/brilabex/system/initialization/resources/DefaultEntities.xml");
		// Import-active is set before parsing and cleared after processImport returns.
		ThreadLocalContext.setImportActive(true);
		ImportedEntityCollection importedEntityCollections = Import.parseImportDocument(xmlUnmarshaller);

		try (InputStream ppSpecificDefaultEntitiesStream = ResourceLoader.loadResourceAsStream(this, "/com/brilabex/persistence/resources/CustomDefaultEntities.xml");) {
			if (ppSpecificDefaultEntitiesStream != null ) { 
				XmlEntityUnmarshaller ppSpecificxmlUnmarshaller = new XmlEntityUnmarshaller(ppSpecificDefaultEntitiesStream);
				Import.parseImportDocument(ppSpecificxmlUnmarshaller, importedEntityCollections);
			}
		}
		
		try (InputStream analyticsDefaultEntitiesStream = ResourceLoader.loadResourceAsStream(this, "/com/brilabex/analytics/resources/AnalyticsDefaultEntities.xml");) {
			if (analyticsDefaultEntitiesStream != null ) { 
				XmlEntityUnmarshaller analyticsSpecificXmlUnmarshaller = new XmlEntityUnmarshaller(analyticsDefaultEntitiesStream);
				Import.parseImportDocument(analyticsSpecificXmlUnmarshaller, importedEntityCollections);
			}
		}
		
		try (InputStream uiUxDefaultEntitiesStream = ResourceLoader.loadResourceAsStream(this, "/com/brilabex/system/initialization/resources/UiUxDefaultEntities.xml");) {
			if (uiUxDefaultEntitiesStream != null) { 
				XmlEntityUnmarshaller uiUxSpecificXmlUnmarshaller = new XmlEntityUnmarshaller(uiUxDefaultEntitiesStream);
				Import.parseImportDocument(uiUxSpecificXmlUnmarshaller, importedEntityCollections);
			}
		}
		
		// Options start from the base document's own serialization options and add collection
		// permissions, subsystems, init mode and property value overwrite, in IMPORT mode.
		Set<SerializationOption> options = new HashSet<SerializationOption>();
		options.addAll(xmlUnmarshaller.getSerializationOptions().getOptions());
		options.add(SerializationOptions.ImportOption.IMPORT_ENTITY_COLLECTION_PERMISSIONS);
		options.add(SerializationOptions.ImportOption.INCLUDE_SUBSYSTEMS);
		options.add(SerializationOptions.ImportOption.IS_INIT);
		options.add(SerializationOptions.ImportOption.OVERWRITE_PROPERTY_VALUES);
		options.add(SerializationOptions.ModeOption.IMPORT);

		SerializationOptions importOptions = new SerializationOptions(options.toArray(new SerializationOption[0]));
		new ImportProcessor().processImport(importedEntityCollections, importOptions);
		ThreadLocalContext.setImportActive(false);

		// A failure importing the default data is logged and startup continues.
		try (InputStream reader = ResourceLoader.loadResourceAsStream(this, "/com/brilabex/system/initialization/resources/DefaultData.json")) {
			new DataImportProcessor().processDataImport(reader, "json");
		} catch (Exception e) {
			_logger.error("Unable to import default entities: " + e.getMessage(), e);
		}
	}
	
    /**
     * checks if the Platform version is equal or higher than the given version parameters 
     * @param systemInfo
     *            - The platform system information
     * 
     * @param major major version to be checked for
     * @param minor minor version to be checked for
     * @param revision revision version to be checked for 
     */
    public static boolean isPlatformVersionGreaterOrEqualTo(ValueCollection systemInfo, int major, int minor, int revision) throws Exception {
    	boolean versionXXXOrHigher = false;
    	// Both majorVersion and minorVersion keys are required, otherwise the result is false.
    	// Parsing stops at the first failure and later fields stay 0, so a bad minor gives (major,
    	// 0, 0). Example: stored 9.3.0 against 9.2.5 is true because minor 3 > 2; against 9.3.1 it
    	// is false because revision 0 < 1.
    	if (systemInfo != null && systemInfo.containsKey("majorVersion") && systemInfo.containsKey("minorVersion")) {
    		int majorVersion = 0;
    		int minorVersion = 0;
    		int revisionVersion = 0;
    		
    		try {
    			majorVersion = Integer.parseInt(systemInfo.get("majorVersion").getStringValue());
    			minorVersion = Integer.parseInt(systemInfo.get("minorVersion").getStringValue());
    			revisionVersion = Integer.parseInt(systemInfo.get("revision").getStringValue());
    		} catch (Exception ignore) {
    			_logger.debug("Exception parsing version {}", ignore.getMessage());
    		}
    		
    		_logger.debug("Platform Version [{}:{}]", majorVersion, minorVersion);
    		
    		versionXXXOrHigher = (majorVersion > major) || //major version is higher
    				(majorVersion == major) && ((minorVersion > minor) || (minorVersion == minor) && (revisionVersion >= revision));
    	}
    	
    	return versionXXXOrHigher;
    }
    
    public static Version toVersion (ValueCollection systemInformation) {
    	// Unlike the comparison above, any parse failure yields Version(-1, -1, -1), because the
    	// Version is built only after all three fields parse.
    	Version version = new Version(-1, -1, -1);
		if (systemInformation != null && systemInformation.containsKey("majorVersion") && systemInformation.containsKey("minorVersion")) {
    		try {
				int majorVersion = Integer.parseInt(systemInformation.get("majorVersion").getStringValue());
                int minorVersion = Integer.parseInt(systemInformation.get("minorVersion").getStringValue());
                int revisionVersion = Integer.parseInt(systemInformation.get("revision").getStringValue());
                version = new Version (majorVersion, minorVersion, revisionVersion);
            } catch (Exception ignore) {
                _logger.debug("Exception parsing version {}", ignore.getMessage());
            }
		}
		return version;
    }

	private void assignDefaultPermissions() {
		// Any exception aborts all remaining grants and is only logged.
		try {
			User administrator = UserUtilities.findUserDirect("Administrator");
			Group administratorsGroup = GroupManager.getInstance().getEntityDirect("Administrators");
			Group securityAdministratorsGroup = GroupManager.getInstance().getEntityDirect("SecurityAdministrators");
			Group developersGroup = GroupManager.getInstance().getEntityDirect("Developers");
			Group usersGroup = GroupManager.getInstance().getEntityDirect("Users");
			Group composerUsersGroup = GroupManager.getInstance().getEntityDirect("ComposerUsers");

			// Users joins ComposerUsers, so every user gets the ComposerUsers read permissions. (Users can hold
			// no member group: its members are always every user.)
			composerUsersGroup.addGroupMember(new EntityReference(usersGroup));

			administrator.addGroup(administratorsGroup);
			administrator.addGroup(securityAdministratorsGroup);
			administrator.addGroup(developersGroup);
			// Assign design time permission for all collections.
			HashMap<String, BaseManager> entityManagers = BrilaBexEntityManager.getInstance().getEntityManagers();
			for (BaseManager manager : entityManagers.values()) {
				IDesignTimeSecurable collectionDesignTimePermissions = manager.getEntityCollection();

				// Administrators get Create, Read, Update and Delete design-time permission on
				// every manager's collection, while the ComposerUsers read grant applies to seven
				// collection types.
				collectionDesignTimePermissions.addDesignTimePermission(PermissionTypes.Create, new Permission(new EntityReference(administratorsGroup), true));
				collectionDesignTimePermissions.addDesignTimePermission(PermissionTypes.Read, new Permission(new EntityReference(administratorsGroup), true));

				/* for BrilaBex Composer */ 
				if (manager.getCollectionType() == BrilabexRelationshipTypes.Dashboards ||
						manager.getCollectionType() == BrilabexRelationshipTypes.StyleDefinitions ||
						manager.getCollectionType() == BrilabexRelationshipTypes.StateDefinitions ||
						manager.getCollectionType() == BrilabexRelationshipTypes.MediaEntities ||
						manager.getCollectionType() == BrilabexRelationshipTypes.Menus ||
						manager.getCollectionType() == BrilabexRelationshipTypes.Mashups ||						
						manager.getCollectionType() == BrilabexRelationshipTypes.DataShapes) {
					collectionDesignTimePermissions.addDesignTimePermission(PermissionTypes.Read, new Permission(new EntityReference(composerUsersGroup), true));
				}

				collectionDesignTimePermissions.addDesignTimePermission(PermissionTypes.Update, new Permission(new EntityReference(administratorsGroup), true));
				collectionDesignTimePermissions.addDesignTimePermission(PermissionTypes.Delete, new Permission(new EntityReference(administratorsGroup), true));  
			}
		} catch (Exception ePermissions) {
			_logger.error("Unable to assign default permissions: " + ePermissions.getMessage());
		}
	}
	
	
	//CLUSTER TOPOLOGY
		
	public void doClusterRecovery() {
		_logger.debug("Initiating cluster recovery...");
		try {
			// Reprocesses all things; failures are logged, not thrown.
			ThingManager.getInstance().reprocessAllThings();
		} catch (Exception e) {
			_logger.error("Exception while atempting to recover cluster", e);
		}
	}
	

	
	//SHUTDOWN METHODS
	
	private void outputShutdownError(String msg, Exception e) {
		// Falls back to standard streams when the logger is null and swallows its own errors, so a
		// logging problem never stops a shutdown step.
		try {
			if (_logger != null) {
				if (e != null) {
					_logger.error(msg, e);
				} else {
					_logger.error(msg);
				}
			} else {
				System.err.println(msg);
				if (e != null) {
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			// unlikely to occur
		}
	}

	private void outputShutdownInfo(String msg) {
		try {
			if (_logger != null) {
				_logger.info(msg);
			} else {
				System.out.println(msg);
			}
		} catch (Exception ex) {
			// unlikely to occur
		}
	}
	
	private void prepareShutdown() {
		// Logging levels are reset and the thread switched to super user before any other shutdown
		// step; each failure is reported and shutdown goes on.
		try {
			enableLogging();
		} catch (Exception e) {
			outputShutdownError("Error enabling logging in shutdown", e);
		}
		try {
			// ensure super user context for later cleanup
			ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
		} catch (Exception e) {
			outputShutdownError("Error setting super user context in shutdown", e);
		}
	}
	
	private void disconnectFromLeaderElection() {
		// Only clustered nodes take part in singleton selection; the selector is stopped here but
		// the coordinator is not closed.
		try {
			if (isClusteredMode()) {
				outputShutdownInfo(">>>>>>>>>>>>>>>Disconnecting from leader election<<<<<<<<<<<<<<<<<<");
				
				if (this.clusteredModeCoordinator != null) {
					this.clusteredModeCoordinator.shutdownSingletonServerSelector();
				}
			}
		} catch (Exception e) {
			outputShutdownError("Error disconnecting from leader election", e);
		}
	}
	
	private void connectToLeaderElection() throws Exception {
		if (isClusteredMode()) {
			_logger.info(">>>>>>>>>>>>>>>Connecting to leader election<<<<<<<<<<<<<<<<<<");

			doSingletonServerSelection();
		}
	}
	
	private void disconnectFromServiceDiscovery() {
		try {
			outputShutdownInfo("Deregistering platform from service discovery");
			// Ready is cleared before deregistration, so the node reports not ready even if
			// deregistration fails.
			setReady(false);
			ServiceDiscovery.deregisterApplication();
		} catch (Exception e) {
			outputShutdownError("Error deregistering platform from service discovery in shutdown", e);
		}
	}
	
	private void connectToServiceDiscovery() throws Exception {
		// Registration comes before marking ready; if it throws, ready keeps its previous value.
		_logger.info("Registering platform with service discovery");
		ServiceDiscovery.registerApplication();
		setReady(true);
	}
	
	private void disconnectFromChangePropagation() {
		try {
			outputShutdownInfo("Stopping change watcher");
			ChangeWatcher.getInstance().shutdown();
		} catch (Exception e) {
			outputShutdownError("Error stopping change watcher in shutdown", e);
		}
	}
	
	public void disconnectPlatform(boolean fully) {
		// Leader election and service discovery are always dropped; change propagation is stopped
		// only when fully is true, as graceful shutdown requests.
		disconnectFromLeaderElection();
		disconnectFromServiceDiscovery();
		if (fully) {
			disconnectFromChangePropagation();
		}
	}
	
	public void connectPlatform() {
		// The reverse of disconnectPlatform, without change propagation; any failure requests
		// shutdown with code 1.
		try {
			connectToLeaderElection();
			connectToServiceDiscovery();
		} catch (Exception e) {
			//if anything happens during connect, shut the platform down
			shutDownPlatform(1);
		}
	}
		
	private void drain() {
		// Waits for persistence provider queues, bounded by a maximum wait and by how many times
		// the queue size may stay the same; giving up is only logged.
		boolean drained = PersistenceProviderManager.getInstance().drain(
				PlatformSettings.getInstance().getPersistenceProviderQueueDrainMaxWait(),
				PlatformSettings.getInstance().getPersistenceProviderQueueDrainMaxTimesQueueSizeSame());
		if (!drained) {
			outputShutdownInfo("We gave up waiting for persistence provider queues to be drained");
		}
	}
	
	private void shutPropertyWriteReport() {
		try {
			outputShutdownInfo("Stopping property write report");
			PropertyWriteReport.shutdownJob();
		} catch (Exception e) {
			outputShutdownError("Error stopping property reporter in shutdown", e);
		}
	}
	
	private void shutMetricsPersistenceProcessor() {
		try {
			outputShutdownInfo("Stopping metrics persistence processor");
			MetricsPersistenceProcessor.getInstance().shutdown();
		} catch (Exception e) {
			outputShutdownError("Error stopping metrics persistence processor in shutdown", e);
		}
	}
	
	private void shutTransferServiceFactory() {
		try {
			outputShutdownInfo("Stopping transfer job offline queue service");
			TransferServiceFactory.getTransferJobOfflineQueueService().shutdown();
		} catch (Exception e) {
			outputShutdownError("Error stopping transfer job offline queue service in shutdown", e);
		}
	}
	
	private void shutEntityEventProcessor() {
		try {
			outputShutdownInfo("Stopping entity state change processor");
			EntityEventProcessor.getInstance().shutDown();
		} catch (Exception e) {
			outputShutdownError("Error stopping entity state change processor in shutdown", e);
		}
	}
	
	private void shutdown(ServletContextEvent sce, ContextType contextType) {
		// Background processors stop first. The core, cache client, SSO, drivers and threads are
		// handled only when the application context was initialized, and SSO only when a servlet
		// event was given.
		shutPropertyWriteReport();
		shutMetricsPersistenceProcessor();
		shutTransferServiceFactory();
		shutEntityEventProcessor();
		
		outputShutdownInfo("WebApp stopping: ");
		if (ApplicationContext.isInitialized()) {
			outputApplicationStateError();
			stopPlatformCore(contextType);
			stopCacheClient();
			if (null != sce) {
				shutdownSSO(sce);
			}
			deregisterDrivers();
			stopThreads();
		}
	}

	private void outputApplicationStateError() {
		try {
			// Only warns when the application state is ERROR; shutdown proceeds either way.
			ApplicationContext webappContext = ApplicationContext.getInstance();
			if (webappContext.getApplicationState() == ApplicationContext.ApplicationStateEnum.ERROR) {
				outputShutdownError("BrilaBex Web Application STATE is in ERROR, so normal shutdown logic may fail!", null);
			}
		} catch (Exception e) {
			outputShutdownError("Unexpected error", e);
		}
	}

	private void stopPlatformCore(ContextType contextType) {
		try {
			// stop runs inside a transaction that is ended even on failure; entity cleanup,
			// marking not running and model provider cleanup follow regardless of errors in stop
			// or Cleanup.
			TransactionFactory.beginTransactionRequired();
			outputShutdownInfo("========================================");
			getInstance().stop(contextType);
			outputShutdownInfo("Brilabex Server Application...OFF");
		} catch (Exception ex) {
			outputShutdownError("Error shutting down BrilaBex core: ", ex);
		} finally {
			try {
				TransactionFactory.endTransactionRequired();
			} catch (Exception e) {
				outputShutdownError("Error ending transaction: ", e);
			}
		}

		// Cleanup all entities
		try {
			getInstance().Cleanup(contextType);
			outputShutdownInfo("Brilabex Server Application...Cleaned up");
		} catch (Exception e) {
			outputShutdownError("Error cleaning up BrilaBex Server: ", e);
		}

		// Now clean up the model provider
		PersistenceProvider pp = PlatformSubsystem.getModelPersistenceProvider();
		
		getInstance().setRunning(false);
		// Shutdown any connection thread pool.
		// This step should be the last thing we do.
		try {
			pp.cleanupEntity(contextType);
		} catch (Exception ignore) {
			outputShutdownError("Error shutting down model persistence provider", ignore);
		}
	}

	private void stopCacheClient() {
		// Clears the cache provider; an error is reported and shutdown continues.
		try{
			outputShutdownInfo("Stopping cache provider");
			CacheProviderBootstrapper.clear();
		} catch(Exception e){
			outputShutdownError("Error stopping cache client", e);
		}
	}
	
	private void deregisterDrivers() {
		try {
			// Deregisters each driver returned by DriverManager.getDrivers; a failure on one
			// driver is logged and the loop moves on.
			Enumeration<Driver> drivers = DriverManager.getDrivers();
			Driver d = null;
			while (drivers.hasMoreElements()) {
				try {
					d = drivers.nextElement();
					DriverManager.deregisterDriver(d);
					outputShutdownInfo(String.format("Driver %s deregistered", d));
				} catch (SQLException ex) {
					outputShutdownError(String.format("Error deregistering driver %s", d), ex);
				}
			}
		} catch (Exception eCleanup) {
			outputShutdownError("Shutdown exception occurred during driver cleanup: {}", eCleanup);
		}
	}

	private void stopThreads() {
		try {
			// Takes a snapshot of live threads and stops only those whose name contains the given
			// text.
			Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
			Thread[] threadArray = threadSet.toArray(new Thread[0]);
			for (Thread t : threadArray) {
				if (t.getName().contains("Abandoned connection cleanup thread")) {
					synchronized (t) {
						outputShutdownInfo(String.format("Cleaning up thread %s", t.getName()));
						t.stop();
					}
				}
			}
		} catch (Exception eCleanup) {
			outputShutdownError("Shutdown exception occurred during thread cleanup: {}", eCleanup);
		}
	}

	private void gracefulShutdown(ServletContextEvent sce, ContextType contextType) {
		// Order: prepare logging and context, disconnect fully, drain queues, then shut components
		// down; the thread-local context is cleared even if a step throws.
		try {
			prepareShutdown();
			disconnectPlatform(true);
			drain();
			shutdown(sce, contextType);
			// Monitoring system may not work in this instance after this is done
		} finally {
			ThreadLocalContext.cleanupContext();
		}
	}
	
	/*
	 * This is the wrapper shutdown method that deals with cluster membership, proper handling of shutdown contexts, etc.
	 * This only needs to be used when the process is running and needs to terminate. We need to make sure that graceful
	 * shutdown code is not run twice because of running the process outside a container or in context that does not 
	 * implement servlet context listener (i.e. running the Application main method). 
	 */
	public final void shutDownPlatform(int systemExitCode) {
		// Passes no servlet event, so graceful shutdown skips shutdownSSO.
		_logger.error("Shutting down server..");
		shutDownPlatform(systemExitCode, null);
	}
	
	public final void shutDownPlatform(int systemExitCode, ServletContextEvent sce) {
		// make sure we only do graceful shutdown once per JVM
		if (!setShutdownInitiated()) {
			return;
		}
		//by default we start shutting down the platform with "NONE" context
		ContextType contextType = ContextType.NONE;
		// Clustered nodes release their membership permit first. If the semaphore is still held,
		// other nodes are running and this node shuts down with SHUTDOWN context; otherwise it is
		// the last node and NONE is kept. An unlock failure also keeps NONE.
		if (serverMode == ServerMode.CLUSTERED) {
			try {
				//it is important that we unlock on shutdown initialization so that all platforms can acquire read locks
				clusterMembershipMultiEntryLock.unlock();
				
				//if the lock is no longer held, we are the last platform and do the cleanup at this point
				if (clusterMembershipMultiEntryLock.isLocked()) {
					//other platforms still hold the lock, so we continue with SHUTDOWN context
					contextType = ContextType.SHUTDOWN;
				} else {
					//since I am the last platform standing, I need to know I am the last platform
					outputShutdownInfo(">>>>>>> SHUTTING DOWN THE LAST PLATFORM <<<<<<<<<");
				}
			} catch (Exception e) {
				_logger.error("Error unlocking initializeLock. Continuing shutdown with ContextType: {}", contextType);
			}
		}
		
		outputShutdownInfo(">>>>>>> PLATFORM SHUTDOWN START <<<<<<<<<");
				
		// only a zero exit code runs the graceful shutdown
		if (systemExitCode == 0) {
			outputShutdownInfo("GRACEFUL SHUTDOWN");
			gracefulShutdown(sce, contextType);
		}

		// Logback is stopped before exit on both the graceful and the non-graceful path.
		try {
			LoggerContext loggerContext = 
					(LoggerContext)org.slf4j.LoggerFactory.getILoggerFactory();
			loggerContext.stop();
		} catch (Exception e) {
			outputShutdownError("Error stopping the logback context", e);
		}
		System.out.println(">>>>>>>> TERMINATING JVM <<<<<<<<<<");
		// Every call that passes the once-only guard ends in System.exit with the given code.
		terminateJVM(systemExitCode);
	}

	private void shutdownSSO(ServletContextEvent sce) {
		try {
			// With SSO on, a null bootstrapper is an error. The server info is read from the
			// servlet event, so this needs a non-null event, which shutdown checks before calling.
			if (PlatformSettings.getInstance().isSSOEnabled()) {
				if (_BrilabexSSOBootStrapper == null) {
					throw new SSOException("Failed to de-bootstrap SSO");
				}
				_BrilabexSSOBootStrapper.contextDestroyed(sce);
				outputShutdownInfo("Shutting down sso success " + sce.getServletContext().getServerInfo());
			}
			outputShutdownInfo("WebApp OFF [server = " + sce.getServletContext().getServerInfo() + "]");
		} catch (Exception ex) {
			outputShutdownError("Shutting down sso error: " + ex.getMessage(), ex);
		}
	}

	
	//PLATFORM STARTUP METHODS
	
	public void initializePlatform(ServletContextEvent sce) throws Exception {
		try {
			// Settings and ESAPI request limits come first, then logging and the environment dump,
			// the cache provider, and the model persistence package and provider; only then is a
			// server mode chosen.
			PlatformSettings platformSettings = PlatformSettings.getInstance();
			ESAPIUtilities.initialize(
					platformSettings.getESAPILocation(),
					platformSettings.getHTTPRequestParameterMaxLength(),
					platformSettings.getHTTPRequestHeaderMaxLength()
			);

			enableLogging();
			logVersionInformation();
			logSystemEnvironment();

			_logger.info("WebApp starting...");
			String fileEncoding = System.getProperty("file.encoding");
			if ((fileEncoding == null) || !fileEncoding.equals("UTF-8"))
				_logger.warn("Please note.  Default character is set to " + fileEncoding + ".  It should be [UTF-8]. Please use the VM argument [-Dfile.encoding=UTF-8] in your application server startup script");

			ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());

			// The three log types are pinned to INFO during startup; loadModel's finally block
			// later applies the configured levels.
			LogUtilities.getInstance().getNamedLogger(LogType.ApplicationLog, "").setLevel(Level.INFO);
			LogUtilities.getInstance().getNamedLogger(LogType.ScriptLog, "").setLevel(Level.INFO);
			LogUtilities.getInstance().getNamedLogger(LogType.SecurityLog, "").setLevel(Level.INFO);

			Config config = platformSettings.getTypesafeConfig();
			CacheProviderBootstrapper.init(config);

			BrilaBexPersistenceHandler.getInstance().initializePersistenceProviderPackage();
			BrilaBexPersistenceHandler.getInstance().initializePersistenceProvider();
			_logger.info("Datastore database...INITIALIZED");
			
			//clustering check
			try {
				IPersistenceProviderPackage ppp = BrilaBexPersistenceHandler.getInstance().getModelPersistenceProviderPackage();
				// HA or clustering on a persistence package without clustering support requests
				// shutdown with code 1. An exception while checking is only logged, and mode
				// selection below still follows the settings.
				if ((platformSettings.isHAEnabled() || platformSettings.isClusteredModeEnabled()) && 
						!ppp.isClusteringSupported()) {
					_logger.error("Clustering is enabled but not supported by "
							+ ppp.getPersistenceProviderPackageName() + 
							". Please disable clustering or change persistence provider to the one that supports clustering.");
					getInstance().shutDownPlatform(1);
				}
			} catch (Exception ex) {
				_logger.info("Can not read clustering configuration settings. Defaulting to stand alone mode.");
			}
			
			// SSO is bootstrapped before the model loads.
			initializeSSO(sce);

			// Clustered mode takes precedence when both clustered and HA are enabled.
			if(platformSettings.isClusteredModeEnabled()) {
				getInstance().doSingletonServerSelectionAndLoadModel();				
			} else if (platformSettings.isHAEnabled()) {
				getInstance().doHA();
			} else {
				getInstance().doStandalone();
			}
			// Metrics, the property write report job and service discovery registration start only
			// after the mode's startup returns; ready is set last.
			MetricsPersistenceProcessor.getInstance().initializeMetrics();
			PropertyWriteReport.scheduleJob();
			ServiceDiscovery.registerApplication();
			setReady(true);
		} finally {
			// in all cases we want to remove the temporarily bootstrapped thread local providers
			// if they have not been successfully initialized in the course of platform start
			BrilaBexPersistenceHandler.getInstance().cleanupBootstrappedModelPersistenceProviderAndPackage();
		}
	}
	
	private void initializeSSO(ServletContextEvent sce) throws Exception {
		// No-op unless SSO is enabled; the bootstrapper is kept in _BrilabexSSOBootStrapper so
		// shutdownSSO can call contextDestroyed on it.
		if (PlatformSettings.getInstance().isSSOEnabled()) {
			_BrilabexSSOBootStrapper = createSSOBootstrapper();
			if (_BrilabexSSOBootStrapper == null) {
				throw new SSOException("Failed to bootstrap SSO");
			}
			_BrilabexSSOBootStrapper.contextInitialized(sce);
		}
	}

	private IBrilabexServletContextListener createSSOBootstrapper() throws SSOException {
		// Prefers the thread's context class loader and falls back to the loader of
		// AuthenticationUtilities when none is set; any loading or instantiation failure becomes
		// SSOException.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader == null) {
			classLoader = AuthenticationUtilities.class.getClassLoader();
		}

		IBrilabexServletContextListener result = null;
		try {
			Class<?> clazz = classLoader.loadClass(SSOBOOTSTRAPPER_CANONICAL_NAME);
			Object retObj = clazz.newInstance();
			// A loaded class that does not implement IBrilabexServletContextListener gives null,
			// and initializeSSO turns that into SSOException.
			if (retObj instanceof IBrilabexServletContextListener) {
				result = (IBrilabexServletContextListener) retObj;
			}
		} catch (Exception e) {
			String msg = "Failed to retrieve SSOBootstrapper";
			_seclogger.error(msg);
			throw new SSOException(msg, e);
		}

		return result;
	}
	
	public void enableLogging() throws Exception {
		// Single place to controls all application logging
		LogUtilities.setLoggerLevel(this.getClass().getName(), Level.INFO);
		// Because the class is final, this.getClass() and BrilaBexServer.class name the same
		// logger, so the first two calls set the same level.
		LogUtilities.setLoggerLevel(BrilaBexServer.class.getName(), Level.INFO);
		LogUtilities.setLoggerLevel(LicensingSubsystem.class.getName(), Level.INFO);
		LogUtilities.setLoggerLevel(LicensingStateMachine.class.getName(), Level.INFO);
		LogUtilities.setLoggerLevel(LicenseFeatureSummary.class.getName(), Level.INFO);
		LogUtilities.setLoggerLevel(LicenseManager.class.getName(), Level.INFO);
		LogUtilities.setLoggerLevel(FileTransferSubsystem.class.getName(), Level.INFO);
		LogUtilities.setLoggerLevel(ChangeWatcher.class.getName(), Level.INFO);
		LogUtilities.setLoggerLevel(RealTimeStreamProcessingMessageHandler.class.getName(), Level.INFO);
	}

	private static void logVersionInformation() {
		// The values printed here match what setVersionInfo stores.
		_logger.info("========================================");
		_logger.info("BrilaBex Version Information");
		_logger.info("========================================");
		_logger.info("majorVersion = 9");
		_logger.info("minorVersion = 3");
		_logger.info("revision = 0");
		_logger.info("build = b20");
		_logger.info("schemaVersion = 1130");
		_logger.info("========================================");
	}
	
	private static void logSystemEnvironment() {
		try {
			// Max memory is shown in whole megabytes by integer division, so 4294967296 bytes /
			// 1048576 gives 4096. Any failure is ignored so the environment dump cannot block
			// startup.
			int MB = 1024*1024;
			Runtime javaRuntime = Runtime.getRuntime();
			Properties javaProperties = System.getProperties();
			
			_logger.info("========================================");
			_logger.info("BrilaBex System Environment Settings");
			_logger.info("========================================");
			_logger.info("OS: {}", javaProperties.getProperty("os.name"));
			_logger.info("OS arch: {}", javaProperties.getProperty("os.arch"));
			_logger.info("OS version: {}", javaProperties.getProperty("os.version"));
			_logger.info("Total Processors: {}", javaRuntime.availableProcessors());
			_logger.info("Default encoding: {}", Charset.defaultCharset());
			_logger.info("JAVA vendor: {}", javaProperties.getProperty("java.vendor"));
			_logger.info("JAVA version: {}", javaProperties.getProperty("java.version"));
			_logger.info("JAVA install location: {}", javaProperties.getProperty("java.home"));
			_logger.info("JVM Max Memory: {} (MB)", (javaRuntime.maxMemory() / MB));
			_logger.info("========================================");
			
		} catch (Exception ex) {
			// log exception here - but otherwise ignore...
		}
	}

}

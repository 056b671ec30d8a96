package com.brilabex.system.managers;

import com.brilabex.collaboration.blogs.BlogThing;
import com.brilabex.collaboration.wikis.WikiThing;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StreamUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datastorage.DataThing;
import com.brilabex.datatables.DataTableThing;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceNameMap;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.logging.ConfigurationChange;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IPersistenceConnection;
import com.brilabex.persistence.provider.IRootEntityCollectionModelProvider;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.projects.Project;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.AuthorizationManager;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.security.permissions.IVisibilitySecurable;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.streams.StreamThing;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditCategory;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.system.subsystems.federation.FederationSubsystem;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.utils.InheritableForkJoinPoolManager;
import com.brilabex.valuestreams.ValueStreamThing;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang.NotImplementedException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/******************************************************************************
 * This class contains all the core management functions and holds onto the
 * entity collection of one entity type.
 ******************************************************************************/
@SuppressWarnings({"rawtypes"})
public abstract class BaseManager {

    /**
     * The type name for {@link EntityDescriptor}s.
     */
    private static final String TYPE_ENTITYDESCRIPTOR = "EntityDescriptor";

    // Caps how many incoming dependencies are logged before a delete is refused.
    private static final int MAX_DEPENDENCIES_TO_LOG = 100;
    protected static final String CREATE_ENTITY_AUDIT_KEY = "audit.EntityLifecycle.Create";
    protected static final String UPDATE_ENTITY_AUDIT_KEY = "audit.EntityLifecycle.Update";
    protected static final String DELETE_ENTITY_AUDIT_KEY = "audit.EntityLifecycle.Delete";
    protected static final String AUDIT_ENTITY_OWNERSHIP_CHANGE_KEY = "audit.entity.ownership.change";


    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BaseManager.class);
    private static Logger _loggerSecurity = LogUtilities.getInstance().getSecurityLogger(BaseManager.class);

    protected RootEntityCollection _entityCollection = new RootEntityCollection(BrilabexRelationshipTypes.Unknown);
    protected BrilabexRelationshipTypes _collectionType = BrilabexRelationshipTypes.Unknown;
    protected BrilabexRelationshipTypes _entityType = BrilabexRelationshipTypes.Unknown;
    // Counts both system and editable system entities. It is recomputed from the whole collection
    // by initializeSystemEntitiesCount.
    protected int _systemObjectCount;

    // No limit applies unless a subclass lowers this value.
    protected int _maxObjectCount = Integer.MAX_VALUE;

    /**
     *
     * Retrieve the collection type from the derived class
     */
    public BrilabexRelationshipTypes getCollectionType() {
        return _collectionType;
    }

    /**
     *
     * Retrieve the entity type from the derived class
     */
    public BrilabexRelationshipTypes getEntityType() {
        return _entityType;
    }

    public RootEntity getSkeletonInstance() throws Exception {
        return null;
    }

    /**
     * Create a skeleton RootEntity JSON for a given type, suitable for submitting to an entity manager
     * for creating new entities
     * @return a JSONObject containing the skeleton entity
     * @throws Exception
     */
    public JSONObject getSkeletonEntityAsJSON() throws Exception
    {
        // getSkeletonInstance returns null unless overridden, so any manager that serves skeleton
        // JSON must override it before this is called.
        RootEntity entity = this.getSkeletonInstance();
        entity.initializeEntity(ContextType.NONE);

        // Without a model provider the entity is still initialized, but an empty JSON object is
        // returned.
        if (this.getModelProvider() != null) {
            SerializationOptions options = new SerializationOptions();
            // Waits at most 30 of SerializationUtilities.DEFAULT_UNIT for serialization. If the
            // future has not completed by then, get throws a TimeoutException.
            return entity.toJSON(options).get(30L,
                SerializationUtilities.DEFAULT_UNIT);
        } else {
            return JSONUtilities.createJSON();
        }
    }

    public CompletableFuture<? extends RootEntity> fromJSON(final JSONObject jsonObject,
                                                            final SerializationOptions options) {
        // Managers that accept JSON import must override this. The base always throws.
        throw new NotImplementedException("BaseManager FromJSON");
    }

    public CompletableFuture<? extends RootEntity> fromXML(final Element element,
                                                           final SerializationOptions options) {
        throw new NotImplementedException("BaseManager FromXML");
    }

    /*********************************************************
     * Get the total number of entities in this category
     *********************************************************/
    public int getTotalCount() {
        return _entityCollection.size();
    }

    /*********************************************************
     * Get the number of system entities in this category
     *********************************************************/
    public int getSystemCount() {
        return _systemObjectCount;
    }

    /*********************************************************
     * Get the number of application entities in this category
     *********************************************************/
    public int getApplicationCount() {
        // System entities include editable system ones. For example, 120 entities with 20 system
        // ones give 100.
        return _entityCollection.size() - _systemObjectCount;
    }

    /*********************************************************
     * Get the maximum allowed number of entities in this
     * category
     *********************************************************/
    public int getMaxCount() {
        return _maxObjectCount;
    }

    public void initializeCollection(boolean migratePrePPBPasswords) {
        _logger.info("Initializing {} collection. ", _collectionType);
        try {
            IRootEntityCollectionModelProvider rootEntityCollectionModelProvider = PlatformSubsystem.getModelProvider()
                .getRootEntityCollectionModelProvider(getCollectionType(), getEntityType());
            // A load failure is logged rather than thrown. The collection then keeps its previous
            // value, and the system count is not recomputed.
            if (migratePrePPBPasswords) {
                _entityCollection = rootEntityCollectionModelProvider.fromStorageForMigration(getCollectionType());
            } else {
                _entityCollection = rootEntityCollectionModelProvider.fromStorage(getCollectionType());
            }
            this.initializeSystemEntitiesCount();
        } catch (Exception eStart) {
            eStart.printStackTrace();
            _logger.error("Unable to load collection [" + getCollectionType().name() + "] : " +
                    eStart.getMessage(), eStart);
        }
    }

    public void initializeEmptyCollection() {
        try {
            IRootEntityCollectionModelProvider rootEntityCollectionModelProvider = PlatformSubsystem.getModelProvider()
                .getRootEntityCollectionModelProvider(getCollectionType(), getEntityType());
            // Loads the collection without its entities. The system count is not recomputed here.
            _entityCollection = rootEntityCollectionModelProvider.fromStorageWithoutEntities(getCollectionType());
        } catch (Exception eStart) {
            eStart.printStackTrace();
            _logger.error("Unable to load collection [" + getCollectionType().name() + "] : " + eStart.getMessage(), eStart);
        }
    }

    // Recounts from scratch, so it can be called again after the collection is replaced.
    public void initializeSystemEntitiesCount() {
        _systemObjectCount = 0;
        for (RootEntity curEntity : _entityCollection.values()) {
            if (curEntity.isSystemObject() || curEntity.isEditableSystemObject())
                _systemObjectCount++;
        }
    }

    public boolean isCollectionReinitializationRequired() {
        return false;
    }

    public void persistMigratedEntitiesInCollection() {
        try {
            IRootEntityModelProvider provider = getModelProvider();
            for (RootEntity curEntity : _entityCollection.values()) {
                // The current avatar is set as the imported avatar before each write, so the
                // avatar is stored with the entity. The first failure ends the loop, and the
                // entities after it are not written.
                curEntity.setImportedAvatar(curEntity.getAvatarContent());
                provider.toStorage(curEntity);
            }
        } catch (Exception eStart) {
            eStart.printStackTrace();
            _logger.error("Unable to persisted migrated passwords in collection [" + getCollectionType().name() + "] : " + eStart.getMessage(), eStart);
        }
    }

    private byte[] _defaultAvatar = new byte[0];

    public void initializeAvatar() {
        try {
            // Any failure reading the type-specific image falls back to Unknown.png, then to an
            // empty array, so the avatar is never left null.
            _defaultAvatar = StreamUtilities.readStreamToByteArray(this.getClass().getResourceAsStream("/com/brilabex/images/" + this.getEntityType().name() + "Avatar.png"));
        } catch (Exception ex) {
            try {
                _defaultAvatar = StreamUtilities.readStreamToByteArray(this.getClass().getResourceAsStream("/com/brilabex/images/Unknown.png"));
            } catch (Exception exDefault) {
                _defaultAvatar = new byte[0];
            }
        }
    }

    public byte[] getAvatarContent() {
        return (_defaultAvatar);
    }

    public RootEntityCollection getEntityCollection() {
        return _entityCollection;
    }

    public void initializeAllEntities(ContextType contextType) throws Exception {
        _logger.info("Initializing {} contextType: {}...", getCollectionType().name(), contextType);

        final PersistenceProvider mpp = PlatformSubsystem.getModelPersistenceProvider();
        final IPersistenceConnection mpc = mpp.getPersistenceConnection();
        final boolean supportsParallelProcessing = mpc.supportsParallelProcessing();

        // Entities are initialized in parallel only when the persistence connection reports that
        // it supports it. Otherwise they are initialized one after another.
        if(supportsParallelProcessing) {
            // The parallel stream is started from inside a task of this pool, so its work runs on
            // that pool and not on the common pool. get() blocks until every entity has been
            // handled. The task does not fail on a bad entity, because the per-entity helper
            // catches everything.
            InheritableForkJoinPoolManager.getForkJoinPool().submit(() -> {
                this.getEntityCollection()
                    .values()
                    .parallelStream()
                    .forEach( entity -> initializeAllEntities(entity, contextType));
            }).get();
        } else {
            this.getEntityCollection()
                .values()
                .stream()
                .forEach( entity -> initializeAllEntities(entity, contextType));
        }
    }

    private void initializeAllEntities(final RootEntity rootEntity, final ContextType contextType) {
        _logger.debug("Initializing {}", rootEntity.getName());
        try {
            // Throwable is caught so that one entity failing, even with an Error, does not stop
            // initialization of the rest of the stream.
            rootEntity.initializeEntity(contextType);
        } catch (Throwable ex) {
            _logger.error("Unable To Initialize Entity {} in {}: {}", rootEntity.getName(), getCollectionType().name(), ex.getMessage(), ex);
        }
    }

    public void cleanupAllEntities(ContextType contextType) {
        for (Object entity : this.getEntityCollection().values()) {
            RootEntity rootEntity = (RootEntity) entity;
            try {
                rootEntity.cleanupEntity(contextType);
            } catch (Exception ex) {
                // A cleanup failure is logged without the exception, and cleanup continues with
                // the next entity.
                _logger.error("Unable To Cleanup Entity " + rootEntity.getName() + " in " + getCollectionType().name());
            }
        }
    }


    /**
     * Hook method that allows sub-classes to handle create entity operations.
     *
     * @param entity the entity to add to the manager.
     */
    protected void handleCreateEntity(RootEntity entity) throws Exception
    {

    }

    /**
     * Hook method that allows sub-classes to handle create entity  rollback. Being executed only if entity
     * was successfully initialized(created) earlier in calling method.
     *
     * @param entityName the entity name to rollback the creation of.
     */
    protected void handleCreateEntityRollback(String entityName) throws Exception
    {

    }

    /**
     * Hook method that allows sub-classes to handle delete entity operations.
     *
     * @param entityName the name of the entity to remove from the manager.
     */
    protected void handleDeleteOrPatchRemoveEntity(final String entityName, final ContextType contextType) throws Exception
    {
        RootEntity entity = this.getEntityCollection().get(entityName);
        // A missing entity, or one left in the collection because the storage delete failed, is
        // reported to the caller. Other failures in this method are logged and swallowed.
        if(entity == null) {
            throw new Exception(this.getEntityType()+" "+entityName+" Does Not Exist - Cannot Delete");
        }

        // When deleteFromStorage throws, the entity stays in the collection, relationships and
        // metrics are left alone, and the failure is logged as a warning and thrown to the
        // caller. Secondary operations skip storage and only drop the in-memory state.
        try {
            if (!contextType.isSecondaryOperation()) {
                this.getModelProvider().deleteFromStorage(entity);
            }
            this.getEntityCollection().remove(entityName);
            RelationshipSubsystem.clearRelationshipsForEntity(entity);
            entity.unregisterMetrics();
        } catch (Exception ex) {
            _logger.warn("Unable to delete " + this.getEntityType() + ": [" + entityName + "] " + ex.getMessage());
            if (this.getEntityCollection().containsKey(entityName)) {
                throw ex;
            }
        }
    }

    /**
     * Hook method that allows sub-classes to handle update entity operations.
     *
     * @param entity the entity containing the updates.
     */
    protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception
    {

    }

    /**
     * Hook method that allows sub-classes to handle update entity rollback. Being executed only if entity
     * was successfully updated earlier in calling method.
     *
     * @param originalEntity entity that was updated and needs to be rolled back to original
     */
    protected void handleUpdateEntityRollback(RootEntity originalEntity) throws Exception
    {

    }

    public void createEntity(final RootEntity entity, final String reason, final boolean isProgrammatic) throws Exception
    {
        createEntity(entity, reason, isProgrammatic, false);
    }

    public void createEntity(final RootEntity entity, final SerializationOptions importOptions) throws Exception
    {
        createEntity(entity, importOptions.getReason(), importOptions.isProgrammatic(), importOptions.isSkipPermissionWrites());
    }

    private void createEntity(final RootEntity entity, final String reason, final boolean isProgrammatic,
                              final boolean skipPermissionWrites) throws Exception
    {
        boolean isProjectInCollection = false;
        if (ThreadLocalContext.getImportContextItem("ImportedProjectsList") != null) {
            // Holds the names of the projects being imported, so entities belonging to them can be
            // recognized.
            HashSet<String> importedProjectsList = (HashSet<String>) ThreadLocalContext.getImportContextItem("ImportedProjectsList");
            isProjectInCollection = importedProjectsList.contains(entity.getProjectName());
        }
        boolean isImported = ThreadLocalContext.isImportActive();

        EntityUtilities.validateEntityName(entity.getName(), entity.getEntityType());
        this.checkCreatePermission(entity, isProgrammatic);

        //
        // A non-super-user cannot create an entity that exists
        // with the wrong case
        //

        if (_entityCollection.containsName(entity)) {
            // containsName has matched, so this decides between an exact duplicate and a name
            // differing only in case. An exact duplicate is always rejected. A case-only variant
            // is rejected for everyone except the super user.
            if (_entityCollection.containsKey(entity.getName())) {
                throw new Exception(entity.getEntityTypeAsString() + " [" + entity.getName() +  "] Already Exists");
            }
            else if (!ThreadLocalContext.getSecurityContext().isSuperUserContext()) {
                throw new Exception(entity.getEntityTypeAsString() + " [" + entity.getName() + "] Already Exists, With Different Case");
            }
        }
        // The change is attached to the entity before creation, but it is logged and audited only
        // after creation succeeds.
        ConfigurationChange change = new ConfigurationChange(entity, reason);

        change.setConfigurationChangeAction(ConfigurationChangeAction.CREATE);
        entity.addConfigurationChange(change);

        // check-out from the licensing subsystem
        this.checkOutLicense(entity);

        try {
        	this.handleCreateEntity(entity);
            // we notify the project of this change - initial version of the project should not be updated
            if (!isProjectInCollection || !isImported) {
                entity.notifyProjectChange(false);
            }

            if (!skipPermissionWrites) {
                entity.persistLocalPermissions(true);
            }
        } catch (final Throwable throwable) {
            _logger.error("Error thrown creating entity = " + entity.getName() + ": " + throwable.getMessage());

            // we should check-in from the licensing subsystem
            this.checkInLicense(entity);

            throw throwable;
        }

        LogUtilities.getInstance().logConfigurationChange(change);
        auditEntityLifecycleChange(entity, CREATE_ENTITY_AUDIT_KEY);
    }

    /**
     * This method handles the following:
     * - Calls subclass rollback
     * - Removes the entity with supplied name from collection
     * - Checks the entity back into the licensing subsystem
     * - Removes the entity from cached permissions
     *
     * @param entityName Name of the entity to roll back.
     * @throws Exception If something strange happened.
     */
    public final void createEntityRollback(final String entityName) throws Exception
    {
        // The first exception is kept and thrown at the end, and later ones are attached as
        // suppressed. This way the rollback hook failing does not stop the collection, license and
        // permission cache cleanup.
        Exception exception = null;
        try {
            this.handleCreateEntityRollback(entityName);
        } catch (Exception e) {
            // Delay the throw in finish the cleanup in order to get all exceptions
            exception = e;
        }

        if (!Objects.isNull(entityName)) {
            try {
                RootEntityCollection rootEntityCollection = this.getEntityCollection();
                RootEntity entity = rootEntityCollection.get(entityName);
                // An entity that never reached the collection is not checked in. This relies on
                // the license having been returned already in createEntity's own catch block.
                if (null != entity) {
                    rootEntityCollection.remove(entityName);

                    this.checkInLicense(entity);
                    AuthorizationManager.getInstance().removeEntityPermissionsFromCache(entity.getEntityReference());
                }
            } catch (Exception e) {
                if (null == exception) {
                    exception = e;
                } else {
                    exception.addSuppressed(e);
                }
            }
        }

        // If there was a problem during cleanup, throw that exception now
        if (null != exception) {
            throw exception;
        }
    }

    public void deleteEntity(final String entityName, final String reason, final boolean isProgrammatic) throws Exception
    {
        final RootEntity existingEntity = this.checkExists(entityName);
        this.checkDeletePermission(existingEntity, isProgrammatic);

        // system entities and extension entities may only be deleted by the super user
        final BrilabexRelationshipTypes entityType = this.getEntityType();

        // System, editable system and extension entities need the super user to be deleted. The
        // check comes after the ordinary delete permission check, so both must pass.
        if (existingEntity.isSystemObject() || existingEntity.isEditableSystemObject() || existingEntity.isExtensionObject()) {
            SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
            if (!securityContext.isSuperUserContext()) {
                throw new InvalidRequestException("System Entities and Extension Entities Cannot be Deleted [" + entityType.name() + "][" + entityName + "]", StatusCode.STATUS_NOT_ACCEPTABLE);
            }
        }

        // Check the dependencies
        if (!existingEntity.isExtensionObject()) {
            final EntityReferenceTypeMap dependencies = EntityUtilities.getIncomingDependencies(existingEntity);
            final int dependencyCount = dependencies.getDependencyCount();

            if (dependencyCount > 0) {
                boolean isInfoLevelLog = _logger.isInfoEnabled();
                // A delete is refused unless there is no dependency or the only one is the entity
                // itself. For example, a count of 1 that is a self reference is allowed, while a
                // count of 1 from any other entity, or a count of 2 that includes the self
                // reference, is refused with 403.
                if ((1 != dependencyCount) || !dependencies.containsMember(new EntityReference(existingEntity))) {
                    if (isInfoLevelLog) {
                        _logger.info(entityName + " of type " + existingEntity.getEntityTypeAsString() + " has the following incoming "
                                + "dependencies (maximum displayed = " + MAX_DEPENDENCIES_TO_LOG + ") :");
                        int nLoggedItems = 0;
                        for (final BrilabexRelationshipTypes type : dependencies.keySet()) {
                            final EntityReferenceNameMap entities = dependencies.get(type);
                            for (final String name : entities) {
                                nLoggedItems++;
                                _logger.info(nLoggedItems + ": " + type.name() + "/" + name);
                                // Logging stops once the counter passes the limit. The outer loop
                                // repeats the test so the remaining types are skipped too.
                                if (nLoggedItems > MAX_DEPENDENCIES_TO_LOG) {
                                    break;
                                }
                            }

                            if (nLoggedItems > MAX_DEPENDENCIES_TO_LOG) {
                                break;
                            }
                        }
                    }

                    throw new InvalidRequestException("Cannot Delete This Entity - It Is Referenced By " + dependencyCount + " Other Entities", StatusCode.STATUS_FORBIDDEN);
                }
                if (isInfoLevelLog) {
                    _logger.info(entityName + " of type " + existingEntity.getEntityTypeAsString() + " has only self dependency, allowed to delete");
                }
            }
        }

        // Store temporary reference to the entity for cleanup purposes
        final RootEntity temp = _entityCollection.get(entityName);
        // The project is notified while the entity is still in the collection.
        existingEntity.notifyProjectChange(false);
        this.handleDeleteOrPatchRemoveEntity(entityName, ContextType.NONE);
        temp.cleanupEntity(ContextType.NONE);

        // Cleanup any relationships this entity has with other entities
        final EntityReference entityReference = new EntityReference(entityName, entityType);
        BrilaBexEntityManager.getInstance().removeAllRelationships(entityReference, ContextType.NONE);

        AuthorizationManager.getInstance().removeEntityPermissionsFromCache(entityReference);

        // check-in from the licensing subsystem
        this.checkInLicense(existingEntity);

        // Record the deletion by the entity reference
        ConfigurationChange change = new ConfigurationChange();
        change.setEntityReference(entityReference);
        if (reason != null) {
            change.setReason(reason);
        }
        change.setConfigurationChangeAction(ConfigurationChangeAction.DELETE);
        LogUtilities.getInstance().logConfigurationChange(change);
        auditEntityLifecycleChange(existingEntity, DELETE_ENTITY_AUDIT_KEY);
    }

    /******************************
     * This method will handle removing entities from the collection which will enable sync up process
     * without need to delete from the persistence.
     ******************************/
    public void patchRemoveEntity(final String entityName, final ContextType contextType) throws Exception {

        // checkExists goes through getEntity, so an entity invisible to the caller is reported as
        // not existing. Unlike deleteEntity, no permission, dependency, license or audit step is
        // taken here.
        final RootEntity existingEntity = this.checkExists(entityName);

        // don't attempt cleanup for remote things
        if (!(existingEntity instanceof RemoteThing)) {
            existingEntity.cleanupEntity(contextType);
        }

        // Removes the entity from the collection; persistence is left untouched for secondary operations
        this.handleDeleteOrPatchRemoveEntity(entityName, contextType);

        final EntityReference entityReference = new EntityReference(entityName, this.getEntityType());
        BrilaBexEntityManager.getInstance().removeAllRelationships(entityReference, contextType);
    }

    /******************************************************************************************
     * Perform a standard updateEntity() on the manager based on the given entity.  This method
     * checks to make sure that the entity exists and does some permissioning first
     ******************************************************************************************/
    public void updateEntity(final RootEntity entity, final SerializationOptions importOptions) throws Exception
    {
        updateEntity(entity, importOptions.getReason(), importOptions.isProgrammatic(), importOptions.forceUpdate(),
                     importOptions.isSkipPermissionWrites());
    }

    public void updateEntity(final RootEntity entity, final String reason, final boolean isProgrammatic) throws Exception
    {
        updateEntity(entity, reason, isProgrammatic, false, false);
    }

    private void updateEntity(final RootEntity entity, final String reason, final boolean isProgrammatic,
                              final boolean isForceUpdate, final boolean skipPermissionWrites) throws Exception
    {
        final RootEntity existingEntity = this.checkExists(entity.getName());

        boolean versionChanged = false;
        String oldProjectName = existingEntity.getProjectName();
        String newProjectName = entity.getProjectName();

        if ((existingEntity.getEntityType() != null && entity.getEntityType() != null) &&
            (existingEntity.getEntityType().equals(BrilabexRelationshipTypes.Project) &&
             entity.getEntityType().equals(BrilabexRelationshipTypes.Project))) {

            Project existingProject = (Project) existingEntity;
            Project newProject = (Project) entity;

            // GroupId and ArtifactId cannot be overwritten once set
            // A project made without a package version (PUT /Projects) compares as version "".
            String existingVersion = (existingProject.getEntityVersion() == null) ? "" : existingProject.GetVersion();
            String newVersion = (newProject.getEntityVersion() == null) ? "" : newProject.GetVersion();
            if (!existingVersion.equals(newVersion)) {
                versionChanged = true;
            }

            // GroupId and ArtifactId may be set while the existing value is blank, but once set
            // they can no longer change.
            if (!existingProject.getGroupId().equals(newProject.getGroupId()) && StringUtilities.isNotBlank(existingProject.getGroupId())) {
                throw new Exception("GroupId of the project cannot be overwritten.");
            }
            if (!existingProject.getArtifactId().equals(newProject.getArtifactId()) && StringUtilities.isNotBlank(existingProject.getArtifactId())) {
                throw new Exception("ArtifactId of the project cannot be overwritten.");
            }
        }

        // When an entity moves between projects, the existing entity notifies its old project
        // before anything else is updated. An entity that had no project triggers no notification.
        if ( (! StringUtilities.isNullOrEmpty(oldProjectName)) && (!oldProjectName.equals(newProjectName))) {
            existingEntity.notifyProjectChange(versionChanged);
        }

        boolean isProjectInCollection = false;
        // if we are importing and this project is already in the collection, skip the project update
        if(ThreadLocalContext.getImportContextItem("ImportedProjectsList")!=null) {
            HashSet<String> importedProjectsList = (HashSet<String>) ThreadLocalContext.getImportContextItem("ImportedProjectsList");
            isProjectInCollection = importedProjectsList.contains(entity.getProjectName());
        }
        boolean isImported = ThreadLocalContext.isImportActive();

        this.checkUpdatePermission(entity, isProgrammatic);

        // system entities and non-editable extension entities may only be updated by the super user,
        // or by an administrative account in internal development mode
        if ((!ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE || !ThreadLocalContext.getSecurityContext().isAdministrativeAccount()) &&
                (existingEntity.isSystemObject() || (existingEntity.isExtensionObject() && !existingEntity.isEditableExtensionObject()))) {
            // Allow only super user to force update entities
            SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
            if (!securityContext.isSuperUserContext()) {
                throw new InvalidRequestException("System Entities and Extension Entities Cannot be Updated [" + this.getEntityType().name() + "][" + entity.getName() + "]", StatusCode.STATUS_NOT_ACCEPTABLE);
            }
        }

        // update the editor in the entity
        entity.assignEditor(existingEntity);
        // Existing permissions are merged into the incoming entity only during import. Other
        // updates replace them with what the caller sent.
        if (ThreadLocalContext.isImportActive()) {
            entity.mergePermissions(existingEntity);
        }

        boolean hasEntityChanged = false;
        // hasEntityChanged compares against the instance still in the collection, so it must run
        // before handleUpdateEntity, which may put the new entity in its place. Run afterwards,
        // the comparison could see the entity against itself and report no change.
        if (this.hasEntityChanged(entity) || isForceUpdate) {
            hasEntityChanged = true;
            // if we are updating, there has been a change to the repository so we need to track it
            ConfigurationChange change = new ConfigurationChange(entity, reason);

            change.setConfigurationChangeAction(ConfigurationChangeAction.MODIFY);
            entity.addConfigurationChange(change);
            LogUtilities.getInstance().logConfigurationChange(change);
            auditEntityLifecycleChange(entity, UPDATE_ENTITY_AUDIT_KEY);
        }

        // Captured before handleUpdateEntity runs, so the permission branch below reflects whether
        // the entity had an ID when the update arrived. An entity without one, which isEphemeral
        // treats as not persisted, only gets its local permissions written.
        final boolean hasID = entity.hasID();

        // Do after standard checks in case a sub-class needs
        // to handle the update before the entity is actually updated
        this.handleUpdateEntity(existingEntity, entity);

        // With an ID, all permissions are written. Without one, only the local permissions are
        // written. skipPermissionWrites bypasses both.
        if (!skipPermissionWrites) {
            if (hasID) {
                entity.persistAllPermissions();
            } else {
                entity.persistLocalPermissions(false);
            }
        }

        // we notify the project of this change - initial version of the project should not be updated

        if (!isProjectInCollection || !isImported) {
            // The project is notified only when the entity actually changed or the update was
            // forced. As in create, this is skipped while the entity's own project is being
            // imported.
            if (hasEntityChanged) {
                entity.notifyProjectChange(versionChanged);
            }
        }
    }

    /**
     * This method handles the following:
     * - Call subclass rollback
     * - Replace the entity with the supplied original
     *
     * @param originalEntity The entity to re-insert into the collection.
     * @throws Exception
     */
    public final void updateEntityRollback(RootEntity originalEntity) throws Exception
    {
        // Same error handling as createEntityRollback. The hook runs first, and the original is
        // put back even if the hook failed.
        Exception exception = null;
        try {
            this.handleUpdateEntityRollback(originalEntity);
        } catch (Exception e) {
            // Delay throwing check to complete cleanup first
            exception = e;
        }

        if (null != originalEntity) {
            try {
                String entityName = originalEntity.getName();
                RootEntityCollection rootEntityCollection = this.getEntityCollection();
                // put replaces whatever instance is stored under the name, so the original becomes
                // the live entity again.
                rootEntityCollection.put(entityName, originalEntity);
            } catch (Exception e) {
                if (null == exception) {
                    exception = e;
                } else {
                    exception.addSuppressed(e);
                }
            }
        }

        // If there was a problem during cleanup, throw that exception now
        if (null != exception) {
            throw exception;
        }
    }

    private void auditEntityLifecycleChange(final RootEntity entity, final String messageKey)
    {
        // Data things are audited under their item data type rather than as Thing, so the audit
        // category follows the data type.
        BrilabexRelationshipTypes entityType = getRootEntityType(entity);
        String categoryKey = AuditCategory.forEntityType(entityType);

        if (AuditSubsystem.isAuditEntryAllowed(categoryKey, messageKey)) {
            ValueCollection messageArgs = new ValueCollection();
            messageArgs.put("name", new StringPrimitive(entity.getName()));
            messageArgs.put("type", new StringPrimitive(entityType.name()));
            // Only creation records the owner. Update and delete entries carry just the name and
            // type.
            if (CREATE_ENTITY_AUDIT_KEY.equals(messageKey)) {
                messageArgs.put("owner", new StringPrimitive(entity.getOwner().getName()));
            }

            AuditEntry auditEntry = new AuditEntry(categoryKey, messageKey, messageArgs);
            auditEntry.setEntityReference(new EntityReference(entity));
            AuditSubsystem.getSubsystemInstance().insertAudit(auditEntry);
        }
    }

    private boolean hasEntityChanged(RootEntity entity) {
        final RootEntity existingEntity = this.getEntity(entity.getName());
        DifferenceCollection differences = existingEntity.getDifferences(entity);
        // The reverse comparison is made only when the first direction finds nothing, so a
        // difference seen from either side counts as a change. With no change, no configuration
        // change or audit entry is written, but the update still goes through.
        if (differences.isEmpty()) {
            differences = entity.getDifferences(existingEntity);
        }

        // check if the entity has changed at all - if not, then we will treat the modify like a no-op - we will only
        // run the validation, permission checks and updates, but none of the configuration change tracking. This
        // should help prevent spurious configuration change written to the configuration table when there is no actual change.
        boolean hasChanged = !differences.isEmpty();
        if (_logger.isDebugEnabled()) {
            _logger.debug("has entity changed: ? " + hasChanged);
        }

        return hasChanged;
    }

    /**
     * This returns true if the entity exists and is not persisted
     */
    public boolean isEphemeral(String name) throws Exception
    {
        RootEntity entity = this.getEntityDirect(name);
        // The lookup includes invisible entities, but a missing entity is an error here rather
        // than a false result.
        if (entity == null) {
            throw new InvalidRequestException(this.getEntityType().name() + " "+name+" Does Not Exist", StatusCode.STATUS_NOT_FOUND);
        }
        return !entity.hasID();
    }

    /**
     * This returns true if the entity is visible to the current user.
     */
    public boolean isVisible(String name)
    {
        RootEntity entity = this.getEntityDirect(name);
        if(entity == null) {
            // A missing entity is reported as not visible instead of as an error.
            return false;
        }

        return entity.isVisible();
    }

    /**
     * This is a utility method to abstract a common entity check (entity exists)
     */
    public RootEntity checkExists(String entityName) throws Exception
    {
        final RootEntity existingEntity = this.getEntity(entityName);

        if(existingEntity == null)
            throw new InvalidRequestException(this.getEntityType().name() + " " + entityName + " Does Not Exist", StatusCode.STATUS_NOT_FOUND);

        return existingEntity;
    }

    /********************************************************
     * Does the entity exist?
     ********************************************************/
    public boolean hasEntity(String entityName) {
        return getEntityCollection().containsKey(entityName);
    }

    /********************************************************
     * Get the entity
     * If the entity exists but is not visible to the
     * requesting user, return null.
     ********************************************************/
    public RootEntity getEntity(String name) {
        RootEntity entity = this.getEntityCollection().get(name);
        // An entity the caller may not see is reported the same way as a missing one.
        if(entity != null && !entity.isVisible()) {
            return null;
        }
        return entity;
    }

    /********************************************************
     * Get the entity directly, even if it is invisible.
     * You should generally use this method to get entities.
     * getEntity() should only be used when visibility of 
     * entity is of specific concern. Otherwise, invisible
     * entities will still be removed from lists of entities.
     * 
     ********************************************************/
    public RootEntity getEntityDirect(String name) {
    	
    	return this.getEntityCollection().get(name);
    }

    /********************************************************
     * Validates permission and gets the entity
     *
     * READ operations are specifically handled here for Security Entity Permissions
     ********************************************************/
    public RootEntity readEntity(String entityName, boolean isProgrammatic) throws Exception
    {
        this.checkExists(entityName);
        // Subclasses can change how the entity is fetched. The read permission is checked on
        // whatever handleReadEntity returns.
        RootEntity entity = this.handleReadEntity(entityName);
        this.checkReadPermission(entity, isProgrammatic);
        return entity;
    }

    /*****************************
     * Retrieves an entity and applies some post-processing filtering
     ******************************/
    public RootEntity readEntityFiltered(String entityName, boolean isProgrammatic, HttpExecutionContext context) throws Exception
    {
        // In the base class the context plays no part, and the result is the same as readEntity.
        return this.readEntity(entityName, isProgrammatic);
    }
    public RootEntity readEntityDirect(String entityName, boolean isProgrammatic) throws Exception {
    	
    	// Unlike readEntity, this does not call checkReadPermission.
    	this.checkExists(entityName);
        return this.handleReadEntity(entityName);
    }
    /*****************************
     * Pulls the entity from the entity collection
     ******************************/
    public RootEntity handleReadEntity(String entityName) throws Exception
    {
        return this.getEntity(entityName);
    }

    /*****************************
     * Retrieves the current (non-transactional) model provider
     ******************************/
    public IRootEntityModelProvider getModelProvider() throws Exception
    {
        // Subclasses that persist entities must override this. getSkeletonEntityAsJSON treats null
        // as "no provider".
        return null;
    }

    /*****************************
     * Shortcut to perform common permission checks for design time operations
     ******************************/
    public void checkDesignTimePermission(final PermissionTypes permission, final IDesignTimeSecurable entity,
                                          final boolean isProgrammatic) throws Exception
    {
        final SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        // Every exception, including the one thrown by generateSecurityException inside this
        // block, is caught and replaced by the same 401. Callers therefore see only "Not
        // authorized", and the cause is logged at trace level on the security logger.
        try {
            if (entity != null) {
                if (!entity.checkDesignTimePermissions(permission, securityContext, isProgrammatic)) {
                    generateSecurityException(permission);
                }
            } else {
                // Check the Entity List permissions
                final RootEntityCollection collection = this.getEntityCollection();
                if (!collection.checkDesignTimePermissions(permission, securityContext, isProgrammatic)) {
                    generateSecurityException(permission);
                }
            }
        } catch (Exception ex) {
            _loggerSecurity.trace("Design time permission check failed due to Exception: {}", ex.getMessage());
            generateSecurityException(permission);
        }
    }

    /**
     * Shortcut to perform common permission checks for visibility operations
     */
    public void checkVisibilityPermission(final PermissionTypes permission, final IVisibilitySecurable entity,
                                          final boolean isProgrammatic) throws Exception
    {
        final SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        try {
            if (entity != null) {
                EntityReference entityReference = (entity instanceof RootEntity) ? ((RootEntity)entity).getEntityReference() : null;
                // Either an entity-level grant or a collection-level grant is enough. The
                // collection is asked only when the entity check fails. A securable that is not a
                // RootEntity is checked with a null entity reference.
                if (!VisibilityPermissionCollection.checkEntityPermissions(
                        entityReference,
                        entity, permission,
                        securityContext,
                        isProgrammatic)
                        && !VisibilityPermissionCollection.checkCollectionPermissions(
                        this.getEntityCollection().getCollectionType(),
                        entity,
                        permission,
                        securityContext,
                        isProgrammatic)) {
                    generateSecurityException(permission);
                }
            } else {
                if (!VisibilityPermissionCollection.checkCollectionPermissions(this.getEntityCollection().getCollectionType(),
                        this.getEntityCollection(),
                        permission,
                        securityContext,
                        isProgrammatic)) {
                    generateSecurityException(permission);
                }
            }
        } catch (Exception ex) {
            _loggerSecurity.trace("Visibility permission check failed due to Exception: {}", ex.getMessage());
            generateSecurityException(permission);
        }
    }

    /**
     * Shortcut to generate common permission exceptions.
     */
    private void generateSecurityException(final PermissionTypes permission) throws Exception {
        // Always throws, with status 401 and the permission name in the message.
        throw new InvalidRequestException("Not authorized for " + permission.name(), StatusCode.STATUS_UNAUTHORIZED);
    }

    /**
     * Default security checks, to be overridden when necessary
     */
    public void checkCreatePermission(final IDesignTimeSecurable entity, final boolean isProgrammatic) throws Exception {
        this.checkDesignTimePermission(PermissionTypes.Create, entity, isProgrammatic);
    }
    public void checkReadPermission(final IDesignTimeSecurable entity, final boolean isProgrammatic) throws Exception {
        this.checkDesignTimePermission(PermissionTypes.Read, entity, isProgrammatic);
    }
    // Allows everything unless a subclass overrides it.
    public void checkMetadataPermission(final IDesignTimeSecurable entity, final boolean isProgrammatic) throws Exception { /* Default no implementation. */ }
    public void checkUpdatePermission(final IDesignTimeSecurable entity, final boolean isProgrammatic) throws Exception {
        this.checkDesignTimePermission(PermissionTypes.Update, entity, isProgrammatic);
    }
    public void checkDeletePermission(final IDesignTimeSecurable entity, final boolean isProgrammatic) throws Exception {
        this.checkDesignTimePermission(PermissionTypes.Delete, entity, isProgrammatic);
    }

    /**
     * Return the entity manager based on the entity collection name
     */
    public static BaseManager getManagerFromCollectionType(String type)
    {
    	return BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(type);
    }

    /**
     * Return the entity manager based on the entity collection type
     */
    public static BaseManager getManagerFromCollectionType(BrilabexRelationshipTypes type)
    {
        return BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(type);
    }

    /**
     * Return the entity manager based on the entity type name
     */
    public static BaseManager getManagerFromEntityType(String type)
    {
    	return BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(type);
    }

    /**
     * Return the entity manager based on the BrilaBex entity type
     */
    public static BaseManager getManagerFromBrilabexEntityType(BrilabexEntityTypes type) {
        return BrilaBexEntityManager.getInstance().getEntityManagerByBrilabexEntityType(type);
    }

    /**
     * This method gets the entity descriptors for a particular entity manager.
     */
    public InfoTable getEntityDescriptors(int maxItems, Timespan timespan) throws Exception
    {
        InfoTable modelEntries = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYDESCRIPTOR);

        int nItems = 0;

        // iterate through the thing collection and return infotables
        // with the entity descriptor information
        for (Object entityObject : this.getEntityCollection().values()) {
            final RootEntity entity = (RootEntity) entityObject;
            // A null timespan includes every entity.
            if (timespan != null && !timespan.containsInstant(entity.getLastModifiedDate())) {
                continue;
            }
            EntityDescriptor entityDescriptor = new EntityDescriptor(entity);
            ValueCollection values = entityDescriptor.toValueCollection();
            modelEntries.addRow(values);
            // The row is added before the count is tested, so with maxItems 10 the loop stops
            // after the 11th row. Rows are taken in collection order and only sorted by name
            // afterwards, so the rows kept are not the first names alphabetically.
            if (++nItems > maxItems) {
                break;
            }
        }

        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true, false));
        modelEntries.sortRows(sorts);

        return modelEntries;
    }

    /*********************************************************
     * Iterate over each entity of this type
     * with the provided filter and operation
     *********************************************************/
    public void operateOnEntities(Predicate<RootEntity> filter, Consumer<RootEntity> operation) {
        // Runs sequentially in collection order, on the calling thread.
        this.getEntityCollection().values().stream().filter(filter).forEach(operation);
    }

    /***************************************************************************
     * Used to check-out a license for the entity being created.  if not within
     * the license limit, an exception is thrown to roll back the create call
     ***************************************************************************/
    public boolean checkOutLicense(RootEntity entity) throws Exception {

        //get a reference to the licensing subsystem
        LicensingSubsystem licenseSubsystem = LicensingSubsystem.getSubsystemInstance();

        // no licensing is done for system entities
        if (!entity.isSystemObject() && !entity.isEditableSystemObject()) {

            // Before the server is running, a missing licensing subsystem lets every entity
            // through. Once it is running, the same condition fails the create. System and
            // editable system entities are never licensed.
            if (licenseSubsystem == null) {

                //if the BrilaBex server is running, return an error
                if (BrilaBexServer.getInstance().isRunning()) {
                    String result = "Brilabex Platform failed to load License Subsystem!";
                    throw new Exception(result);
                } else {
                    //the system is booting up, allow all entites to be created
                    return true;
                }
            }

            //get the feature name for this entity
            String featureName = licenseSubsystem.getFeatureNameFromEntity(entity);

            // if there is a license feature for the entity, call checkout in order to verify that a new
            // instance is allowed for this entity by the current license
            if (!StringUtilities.isNullOrEmpty(featureName)) {

                //check out from the licensing subsystem
                boolean status = licenseSubsystem.checkOutLicense(featureName, entity.getName());

                // if the check out fails, throw an exception because we are not allowed to
                // create the new entity. This will cause the entity creation to be rolled back
                if (!status) {
                    String result = "The allowable limit for licensed feature "
                            + entity.getEntityType()
                            + " has been reached. Your license does not allow you to create any additional "
                            + entity.getEntityType() + "s.";
                    throw new Exception(result);
                }

            }

        }

        // Returns true or throws. A refused checkout is reported only through the exception.
        return true;

    }

    /***************************************************************************
     * Used to check-in a license
     ***************************************************************************/
    public boolean checkInLicense(RootEntity entity) throws Exception {

        //get a reference to the licensing subsystem
        if (LicensingSubsystem.getSubsystemInstance() != null) {

            //get the feature name for this entity
            String featureName = LicensingSubsystem.getSubsystemInstance()
                    .getFeatureNameFromEntity(entity);

            //if there is a license feature for the entity, check it back in
            if (featureName != null) {
                //check in from the licensing subsystem
                LicensingSubsystem.getSubsystemInstance().checkInLicense(featureName, entity.getName());
            }

        }

        return true;

    }

    private BrilabexRelationshipTypes getRootEntityType(RootEntity entity)
    {
        BrilabexRelationshipTypes entityType = entity.getEntityType();

        if (entityType == BrilabexRelationshipTypes.Thing && entity instanceof DataThing) {
            entityType = this.getDataThingEntityType(entity);
        }

        return entityType;
    }

    private BrilabexRelationshipTypes getDataThingEntityType(RootEntity entity)
    {
        BrilabexRelationshipTypes entityType = null;

        // Item types outside these five leave the result null.
        switch (((DataThing)entity).getItemEntityType()) {
            case BlogEntry:
                entityType = ((BlogThing) entity).getDataType();
                break;
            case WikiPage:
                entityType = ((WikiThing) entity).getDataType();
                break;
            case DataTableEntry:
                entityType = ((DataTableThing) entity).getDataType();
                break;
            case StreamEntry:
                entityType = ((StreamThing) entity).getDataType();
                break;
            case ValueStreamEntry:
                entityType = ((ValueStreamThing) entity).getDataType();
                break;
            default:
                break;
        }

        return entityType;
    }

    /**
     * This method handles the following:
     * - Adds the entity to the collection and initialize it
     *
     * @param entity The entity to add to the collection.
     */
    public final void patchInsertEntity(RootEntity entity) {
        // The entity is placed in the collection before it is initialized, so initialization can
        // find it there. It stays in the collection even if initialization fails. A failure is
        // only logged, and relationships and post-insert handling still run.
        this.getEntityCollection().put(entity.getName(), entity);

        try {
            entity.preInitializeEntity();
            entity.initializeEntity(ContextType.PATCH_CREATE);

            this.handlePrePatchInsertEntity(entity);
        } catch (Exception e) {
            _logger.error("Failed to patch entity: {}", entity.getName(), e);
        }

        // Relationships are initialized even when entity initialization above failed.
        BrilaBexEntityManager.getInstance().initializeAllRelationships(entity, ContextType.PATCH_CREATE);
        RelationshipSubsystem.initializeRelationshipsForEntity(entity);

        this.handlePostPatchInsertEntity(entity, ContextType.PATCH_CREATE);
    }

    protected void handlePrePatchInsertEntity(RootEntity entity) throws Exception {
    	
    }

    /**
     * This method handles the case for when SYNC imports certain objects, so certain post processing needs to happen
     * @param entity - entity that has been imported
     * @param contextType - calling context type
     */
    protected void handlePostPatchInsertEntity(RootEntity entity, final ContextType contextType) {
        if (entity != null && BrilabexRelationshipTypes.Subsystem.equals(entity.getEntityType())) {
            Subsystem newSubsystem = (Subsystem) entity;
            try {
                // A subsystem arriving through sync is started only when it is both enabled and
                // set to auto start. A failure to start is only logged as a warning.
                if (newSubsystem.isEnabled() && newSubsystem.isAutoStart()) {
                    newSubsystem.startInternal(false, contextType);
                }
            } catch (Exception eStart) {
                _logger.warn("*** Unable to start subsystem during SYNC: [{}] ***", newSubsystem.getName());
            }
        }

        if (entity != null && BrilabexRelationshipTypes.Thing.equals(entity.getEntityType())) {
            Thing thing = (Thing) entity;
            try {
                // A published, enabled thing is handed to the federation subsystem only when
                // federation is enabled. Errors are logged and the insert is still complete.
                if (thing.isEnabled() && thing.isPublished()) {
                    FederationSubsystem federationSubsystem = FederationSubsystem.getSubsystemInstance();
                    if (federationSubsystem.isEnabled()) {
                        federationSubsystem.initializePublishedThing(thing);
                    }
                }
            } catch (Exception eStart) {
                _logger.warn("*** Unable to initialize published thing during SYNC: [{}] ***", thing.getName());
            }
        }

    }

    public void auditOwnerShipChange(final RootEntity rootEntity, final EntityReference prevOwner, final EntityReference newOwner)
    {
        // Returns without writing an entry when the owner did not change. The entry always goes to
        // the security configuration category, whatever the entity type.
        if (prevOwner.equals(newOwner)) {
            return;
        }

        final BrilabexRelationshipTypes rootEntityType = this.getRootEntityType(rootEntity);

        final String messageKey = AUDIT_ENTITY_OWNERSHIP_CHANGE_KEY;
        ValueCollection messageArgs = new ValueCollection();
        messageArgs.put("type", new StringPrimitive(rootEntityType.name()));
        messageArgs.put("name", new StringPrimitive(rootEntity.getName()));
        messageArgs.put("newOwner", new StringPrimitive(newOwner.getEntityName()));
        messageArgs.put("previousOwner", new StringPrimitive(prevOwner.getName()));

        if (AuditSubsystem.isAuditEntryAllowed("audit.AuditCategory.SecurityConfiguration", messageKey)) {
            AuditEntry auditEntry = new AuditEntry("audit.AuditCategory.SecurityConfiguration", messageKey, messageArgs);
            auditEntry.setEntityReference(rootEntity.getEntityReference());
            AuditSubsystem.getSubsystemInstance().insertAudit(auditEntry);
        }
    }
}

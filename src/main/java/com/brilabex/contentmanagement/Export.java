/*
 * Walks the platform's entity managers and feeds visible, non-ephemeral entities into an
 * IEntityMarshaller. Each export creates a root node, builds one collection per manager and
 * appends it to the root. Entities are read plainly, or through the request context when a
 * filtered entry point has first set _isFiltered and _context. An entity is kept only if its
 * last-modified date falls in the constructor's start/end range and, for collection exports, if it
 * matches the tags and project. Notification content found along the way is gathered in the shared
 * contents list and written later by exportNotificationContent, so that call must follow the steps
 * that fill the list.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.communications.common.contexts.APIRequestContext;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.handlers.WorkflowServiceHandler;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.notificationdefinitions.NotificationDefinition;
import com.brilabex.projects.Project;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.TagCollection;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.webservices.BaseExportService;
import com.brilabex.webservices.context.HttpExecutionContext;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public final class Export {
    public static final String ROOT_ELEMENT = "Entities";
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Export.class);

    /**
     * The range bounds go into a new Timespan on every export; ExportAll passes null for both.
     */
    private DateTime startDate = null;
    private DateTime endDate = null;

    // prop: whether this export is being invoked from the entity marshalling
    // filters
    private boolean _isFiltered = false;
    /**
     * Request context passed to readEntityFiltered; set only by exportCollectionFiltered and
     * exportEntityFiltered, and read only while _isFiltered is true.
     */
    private HttpExecutionContext _context = null;
    /**
     * References to notification content awaiting export, filled by exportCollectionSubset and
     * export and drained by exportNotificationContent; it accumulates across all calls on this
     * instance.
     */
    private EntityReferenceCollection contents = new EntityReferenceCollection();

    /*
     * Construct the exporter with the given date/time range
     */
    public Export(DateTime start, DateTime end) {
        this.startDate = start;
        this.endDate = end;
    }

    /**
     * Exports every entity collection matching the given tags and project, followed by the
     * collected notification content.
     */
    public IEntityMarshaller exportAllDatabaseObjects(IEntityMarshaller marshaller, TagCollection tags,
            String projectName, Boolean includeDependents,
            BaseExportService.ModelTagsMatchingMode modelTagsMatchingMode) throws Exception {
        // create the root of the appropriate type
        marshaller.createRootNode();
        // export each entity manager in sequence
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getEntityManagers().values()) {
            _logger.info("*** Exporting " + manager.getCollectionType().name());
            // exportCollectionSubset creates and fills the collection node; this loop decides
            // whether that node is attached to the root.
            marshaller = exportCollectionSubset(marshaller, manager, tags, projectName, includeDependents,
                    modelTagsMatchingMode);
            // When tags or a project are given, the collection built for NotificationContents in this
            // loop is left off the root. The root gets the one created at the next step from contents
            // instead, so that collection name appears only once.
            if ((tags == null && projectName == null)
                    || !manager.getCollectionType().equals(RelationshipTypes.BrilabexRelationshipTypes.NotificationContents))
                marshaller.addCollectionToRoot(manager.getCollectionType().name());
        }

        // Only in the tags-or-project case did the subset step divert notification content into
        // contents, so only then is that list written as its own collection.
        if (tags != null || projectName != null)
            marshaller = exportNotificationContent(marshaller);


        return marshaller;
    }

    /**
     * Exports all entities together with the permissions of each collection.
     */
    public IEntityMarshaller exportAllEntities(IEntityMarshaller marshaller) throws Exception {
        // create the root of the appropriate type
        marshaller.createRootNode();
        // export each entity manager in sequence
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getEntityManagers().values()) {
            _logger.info("*** Exporting " + manager.getCollectionType().name());
            // With null tags and project, the subset step adds every matching entity directly and
            // never diverts anything into contents.
            marshaller = exportCollectionSubset(marshaller, manager, null, null, false,
                    BaseExportService.ModelTagsMatchingMode.LOGICAL_AND);
            // The three permission sets are attached after the collection is filled and before it
            // is appended to the root.
            marshaller.addRunTimePermissionsToCollection(manager.getEntityCollection().getRunTimePermissions());
            marshaller.addDesignTimePermissionsToCollection(manager.getEntityCollection().getDesignTimePermissions());
            marshaller.addVisibilityPermissionsToCollection(manager.getEntityCollection()
                    .getVisibilityPermissions());
            marshaller.addCollectionToRoot(manager.getCollectionType().name());
        }
        return marshaller;
    }

    /**
     * Exports the named entity collection.
     */
    public IEntityMarshaller exportCollection(IEntityMarshaller marshaller, String collection, TagCollection tags,
            String projectName, Boolean includeDependents,
            BaseExportService.ModelTagsMatchingMode modelTagsMatchingMode) throws Exception {
        // create the root of the appropriate type
        marshaller.createRootNode();
        // find the manager for the collection passed in
        BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(collection);
        // make sure we got one
        if (manager != null) {
            // export that entity manager
            _logger.info("*** Exporting " + manager.getCollectionType().name());
            // Entities of this collection may also land in contents, and so may anything left from
            // earlier calls on this instance.
            marshaller = exportCollectionSubset(marshaller, manager, tags, projectName, includeDependents,
                    modelTagsMatchingMode);
            // With tags or a project, NotificationContents entities were collected in contents
            // rather than added, so the collection is rebuilt from that list. For example,
            // exportCollection("NotificationContents", tags, ...) writes only the matching
            // contents gathered in the subset step.
            if ((tags != null || projectName != null)
                    && manager.getCollectionType().equals(RelationshipTypes.BrilabexRelationshipTypes.NotificationContents))
                marshaller = exportNotificationContent(marshaller);
            else
                marshaller.addCollectionToRoot(manager.getCollectionType().name());
        } else {
            // An unknown collection name is reported with a not-found status, after the root node
            // was already created.
            throw new InvalidRequestException("Entity Type Not Found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        return marshaller;
    }

    /**
     * This function will filter down the collection of entities returned to those that the calling user
     * is allowed to see.
     */
    public IEntityMarshaller exportCollectionFiltered(IEntityMarshaller marshaller, HttpExecutionContext context)
            throws Exception {
        APIRequestContext apiRequestContext = context.getRequestContext();
        String collection = apiRequestContext.getEntityTypeName();
        final TagCollection tags = context.getSearchTags();
        String projectName = apiRequestContext.getStringParameter("projectName");
        Boolean includeDependents = apiRequestContext.getBooleanParameter("includeDependents", false);
        String exportMatchingModelTags = apiRequestContext.getStringParameter("exportMatchingModelTags");
        // Only the value "false", ignoring case, selects OR matching; a missing parameter or any
        // other value, including "true", gives AND.
        BaseExportService.ModelTagsMatchingMode modelTagsMatchingMode = (null != exportMatchingModelTags && exportMatchingModelTags
                .equalsIgnoreCase("false")) ? BaseExportService.ModelTagsMatchingMode.LOGICAL_OR
                : BaseExportService.ModelTagsMatchingMode.LOGICAL_AND;
        // These must be set before exportCollection runs, because the subset step consults them to
        // choose the filtered read.
        _isFiltered = true;
        _context = context;
        return exportCollection(marshaller, collection, tags, projectName, includeDependents, modelTagsMatchingMode);
    }

    /**
     * This function will export the given entity, including notification content if it is a
     * NotificationDefinition.
     */
    public IEntityMarshaller exportEntity(IEntityMarshaller marshaller, String collection, String entityName)
            throws Exception {
        marshaller.createRootNode();
        // find the manager for the collection passed in
        BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(collection);
        // make sure we got one
        if (manager != null) {
            // The collection must exist before export() adds the entity; if the entity is hidden
            // or ephemeral, the collection is still added but stays empty.
            marshaller.createCollection(manager.getCollectionType().name(), manager.getEntityType().name());

            export(marshaller, manager, entityName);
            marshaller.addCollectionToRoot(manager.getCollectionType().name());
            // For a NotificationDefinition, export() has already queued the contents it
            // references, so they follow as a second collection.
            if (manager.getEntityType().equals(RelationshipTypes.BrilabexRelationshipTypes.NotificationDefinition)) {
                marshaller = exportNotificationContent(marshaller);
            }
        } else {
            throw new InvalidRequestException("Entity Collection " + collection + " Not Found",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        return marshaller;
    }

    /**
     * This will export the given entity if the user has permission to see it, filtering the results as
     * necessary.
     */
    public IEntityMarshaller exportEntityFiltered(IEntityMarshaller marshaller, HttpExecutionContext context)
            throws Exception {
        APIRequestContext apiRequestContext = context.getRequestContext();
        String collection = apiRequestContext.getEntityTypeName();
        String entityName = apiRequestContext.getEntityName();
        _isFiltered = true;
        _context = context;
        return exportEntity(marshaller, collection, entityName);
    }

    /*
     * Export the provided entity collection to the marshaller
     */
    protected IEntityMarshaller exportCollectionSubset(IEntityMarshaller marshaller, BaseManager manager,
            TagCollection tags, String projectName, Boolean includeDependents,
            BaseExportService.ModelTagsMatchingMode modelTagsMatchingMode) throws Exception {
        marshaller.createCollection(manager.getCollectionType().name(), manager.getEntityType().name());
        // Built once per collection and applied to each entity's last-modified date below.
        Timespan timePeriod = new Timespan(this.startDate, this.endDate, "");

        // This only logs a warning; it never stops the export.
        verifyFlowsInCollectionWillExportSafely(manager.getEntityCollection());
        // now loop over all of the entities, slurping them in via readEntity()
        // in order to be sure they're "real"
        for (String entityName : manager.getEntityCollection().keySet()) {
            // Hidden and ephemeral entities are skipped before any read happens.
            if (manager.isVisible(entityName) && !manager.isEphemeral(entityName)) {
                // read the managed entity
                RootEntity directEntity = manager.readEntityDirect(entityName, false);
                // match the tags of the underlying entity
                boolean tagsMatch = modelTagsMatchingMode == BaseExportService.ModelTagsMatchingMode.LOGICAL_AND ? directEntity
                        .getTags().matches(tags) : directEntity.getTags().matchesOR(tags);
                // we have a match; export the entity if it's in the time period
                // specified
                if (tagsMatch && timePeriod.containsInstant(directEntity.getLastModifiedDate())) {
                    // The direct read above is used only for the tag, date and project tests; the
                    // object actually exported is read again below through the plain or filtered
                    // path, and that object is what gets modified and added.
                    RootEntity exportable = null;
                    // Filter during export if this function was invoked from
                    // the entity Marshalling filter
                    if (Project.isProjectMatching(directEntity.getProjectName(), projectName, includeDependents)) {
                        if (_isFiltered) {
                            // A filtered read uses the caller's context and so can differ from the
                            // direct read.
                            exportable = manager.readEntityFiltered(entityName, false, _context);
                        } else {
                            exportable = manager.readEntity(entityName, false);
                        }
                        // The aspect is stripped before the entity reaches the marshaller or the
                        // contents list.
                        optionallyRemoveStreamProcessingAspect(exportable);
                        // check the flag to see if we need to export notification
                        // content
                        if (tags == null && projectName == null) {
                            // Without tags or project, every matching entity is added as is, and
                            // contents is left untouched.
                            marshaller.addEntityToCollection(manager.getEntityType().name(), exportable);
                        } else {
                            // When filtering, NotificationContent entities are held back in
                            // contents. Definitions are added and queue the contents they
                            // reference, so the referenced contents are exported even if they did
                            // not match the tags themselves.
                            RelationshipTypes.BrilabexRelationshipTypes rootEntityType = exportable.getEntityType();
                            if (rootEntityType
                                    .equals(RelationshipTypes.BrilabexRelationshipTypes.NotificationContent)) {
                                contents.add(new EntityReference(exportable));
                            } else {
                                marshaller.addEntityToCollection(manager.getEntityType().name(), exportable);
                                if (rootEntityType
                                        .equals(RelationshipTypes.BrilabexRelationshipTypes.NotificationDefinition)) {
                                    NotificationDefinition root = (NotificationDefinition) exportable;
                                    contents.addAll(root.getNotificationContents());
                                }
                            }
                        }
                    }
                }
            }
        }
        return marshaller;
    }

    /**
     * Applies only to Things, ThingShapes and ThingTemplates. It counts entities whose instance
     * shape contains workflow services or subscriptions across the whole collection, including
     * hidden ones, and logs one warning if any are found while orchestration is disabled.
     */
    private void verifyFlowsInCollectionWillExportSafely(RootEntityCollection collection) {
        final RelationshipTypes.BrilabexRelationshipTypes type = collection.getCollectionType();
        if ((type.equals(RelationshipTypes.BrilabexRelationshipTypes.Things))
                || (type.equals(RelationshipTypes.BrilabexRelationshipTypes.ThingShapes))
                || (type.equals(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates))) {
            final long count = collection.values().stream().map(entity -> {
                if (entity instanceof IShapeProvider) {
                    IShapeProvider provider = (IShapeProvider) entity;
                    return provider.getInstanceShape();
                } else {
                    // A non-provider entity maps to a new ThingShapeInstance, so every stream
                    // element is a shape that doesn't need a null check.
                    return new ThingShapeInstance();
                }
            }).filter(this::doesShapeContainFlows).count();
            if (count > 0 && !PlatformSettings.getInstance().getOrchestrationSettings().isEnabled()) {
                _logger.warn("WARNING: Attempting to export an entity that contains workflows when Platform orchestration functionality "
                        + "is disabled.  Importing the workflows may cause errors when Orchestration functionality is enabled.");
            }
        }
    }

    /**
     * The single-entity variant logs one warning for each flow-bearing entity, instead of one per
     * collection.
     */
    private void verifyFlowsInEntityWillExportSafely(RootEntity entity) {
        if (entity instanceof IShapeProvider) {
            IShapeProvider provider = (IShapeProvider) entity;
            final ThingShapeInstance shape = provider.getInstanceShape();
            if (doesShapeContainFlows(shape)) {
                if (!PlatformSettings.getInstance().getOrchestrationSettings().isEnabled()) {
                    _logger.warn("WARNING: Attempting to export an entity that contains workflows when Platform orchestration functionality "
                            + "is disabled.  Importing the workflows may cause errors when Orchestration functionality is enabled.");
                }
            }
        }
    }

    /**
     * Returns true if either a service implementation passes isWorkflowService or a subscription
     * passes isWorkflowSubscription.
     */
    private boolean doesShapeContainFlows(ThingShapeInstance shape) {
        final boolean implsContainFlows = shape.getServiceImplementations().values().stream()
                .anyMatch(WorkflowServiceHandler::isWorkflowService);
        final boolean subsContainFlows = shape.getSubscriptions().values().stream()
                .anyMatch(WorkflowServiceHandler::isWorkflowSubscription);
        return implsContainFlows || subsContainFlows;
    }

    /*
     * Export the provided entity to the marshaller
     */
    public IEntityMarshaller exportEntityObject(IEntityMarshaller marshaller, String collectionType,
            RootEntity rootEntity) throws Exception {
        // The entity is taken as given: there is no visibility, ephemeral or filtered read, and
        // the stream-processing aspect is not removed.
        Timespan timePeriod = new Timespan(this.startDate, this.endDate, "");
        // create the root of the appropriate type
        marshaller.createRootNode();
        if (rootEntity != null) {
            marshaller.createCollection(collectionType, rootEntity.getEntityType().name());
            _logger.info("*** Exporting " + rootEntity.getName());
            verifyFlowsInEntityWillExportSafely(rootEntity);
            // Outside the date range, the empty collection is still added to the root.
            if (timePeriod.containsInstant(rootEntity.getLastModifiedDate())) {
                marshaller.addEntityToCollection(rootEntity.getEntityType().name(), rootEntity);
            }
            marshaller.addCollectionToRoot(collectionType);
        } else {
            throw new InvalidRequestException("Entity Not Found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        return marshaller;
    }

    /**
     * Writes one collection holding every entity referenced in contents; if the list is empty, an
     * empty collection is still added.
     */
    public IEntityMarshaller exportNotificationContent(IEntityMarshaller marshaller) throws Exception {
        BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(
                RelationshipTypes.BrilabexRelationshipTypes.NotificationContent);
        if (manager != null) {

            String collectionType = manager.getCollectionType().name();
            marshaller.createCollection(collectionType, manager.getEntityType().name());
            // now loop over all selected entities, slurping them in via readEntity()
            // in order to be sure they're "real"
            verifyFlowsInCollectionWillExportSafely(manager.getEntityCollection());
            // Each reference is read again by name through export(), so a filtered read that
            // returns null ends the whole export with not-found.
            for (EntityReference content : contents) {
                String entityName = content.getName();
                this.export(marshaller, manager, entityName);
            }
            marshaller.addCollectionToRoot(collectionType);
        } else {
            throw new InvalidRequestException("Entity Type Not Found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        return marshaller;
    }

    /**
     * Shared single-entity step used by exportEntity and exportNotificationContent; the caller
     * must already have created the collection.
     */
    private IEntityMarshaller export(IEntityMarshaller marshaller, BaseManager manager, String entityName)
            throws Exception {
        Timespan timePeriod = new Timespan(this.startDate, this.endDate, "");
        if (manager.isVisible(entityName) && !manager.isEphemeral(entityName)) {
            RootEntity rootEntity = null;
            if (_isFiltered) {
                rootEntity = manager.readEntityFiltered(entityName, false, _context);
            } else {
                rootEntity = manager.readEntity(entityName, false);
            }
            // A null read from a visible, non-ephemeral name is turned into a not-found error
            // rather than being skipped.
            if (null == rootEntity)
                throw new InvalidRequestException("Entity " + entityName + " Not Found",
                        RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

            optionallyRemoveStreamProcessingAspect(rootEntity);
            _logger.info("*** Exporting " + rootEntity.getName());
            verifyFlowsInEntityWillExportSafely(rootEntity);
            // An out-of-range entity is silently omitted, and the contents it references are not
            // queued either.
            if (timePeriod.containsInstant(rootEntity.getLastModifiedDate())) {
                marshaller.addEntityToCollection(manager.getEntityType().name(), rootEntity);
                // Queuing the referenced contents here lets a later exportNotificationContent call
                // pick them up.
                if (manager.getEntityType().equals(RelationshipTypes.BrilabexRelationshipTypes.NotificationDefinition)) {
                    NotificationDefinition root = (NotificationDefinition) rootEntity;
                    contents.addAll(root.getNotificationContents());
                }
            }
        }
        return marshaller;
    }


    /**
     * Unless that feature is licensed, the isExternallyRouted aspect is removed from each property
     * definition of the entity's instance metadata before serialization. ExportSystemContent and
     * ExportThemeContent call this too.
     */
    public static void optionallyRemoveStreamProcessingAspect(RootEntity rootEntity) throws Exception {
        if (!LicensingSubsystem.getSubsystemInstance().isFeatureLicensed("twx_realtime_data_sub")) {
            PropertyDefinitionCollection pdc = rootEntity.getInstanceMetadata().getPropertyDefinitions();
            pdc.forEach(
                    (name, propDefinition) -> {
                        propDefinition
                        .getAspects()
                        .remove(
                                "isExternallyRouted");
                    });
        }
    }
}
